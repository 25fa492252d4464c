package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's living entity (not the real game): an entity with health, equipment and the state of its
 * hands (using an item, swinging); sleeping and climbing stay false unless a subclass sets them.
 */
public abstract class LivingEntity extends class_1297 {
    private float health = 20.0F;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected InteractionHand usedItemHand;
    protected float attackAnim;
    protected boolean sleeping;
    protected boolean onClimbable;
    protected boolean fallFlying;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, health);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public boolean onClimbable() {
        return onClimbable;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public boolean isUsingItem() {
        return usedItemHand != null;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand == null ? InteractionHand.MAIN_HAND : usedItemHand;
    }

    /** How far the arm swing has come, 0 (not swinging) to 1. */
    public float getAttackAnim(float partialTick) {
        return attackAnim;
    }
}
