package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's living entity under its intermediary name (not the real game): a Mojang LivingEntity, which
 * mobs and players extend: at most 20 health, the status effects it holds for their ticks, its attacker, its hands.
 */
public abstract class class_1309 extends LivingEntity {
    private static final int SWING_TICKS = 6;

    private final Map<class_6880<class_1291>, Integer> effects = new HashMap<>();
    private class_1309 attacker;
    private int swingTick;

    protected class_1309(Level level, UUID uuid) {
        super(level, uuid);
    }

    protected class_1309(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float method_6032() {
        return getHealth();
    }

    public float method_6063() {
        return 20.0F;
    }

    public void method_6025(float amount) {
        if (method_5805()) {
            setHealth(Math.min(method_6063(), getHealth() + amount));
        }
    }

    public boolean method_6092(class_1293 effect) {
        effects.put(effect.effect(), effect.duration());
        return true;
    }

    public boolean method_6059(class_6880<class_1291> effect) {
        return effects.containsKey(effect);
    }

    /** The living entity that last hurt this one, or null. */
    public class_1309 method_6065() {
        return attacker;
    }

    /** Swings the hand: the arm comes round over the next ticks. */
    public void method_6104(class_1268 hand) {
        swingTick = 1;
    }

    public class_1799 method_6047() {
        return class_1799.of(getMainHandItem());
    }

    public void method_6122(class_1268 hand, class_1799 stack) {
        setItemSlot(EquipmentSlot.MAINHAND, stack);
    }

    public boolean method_6109() {
        return false;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && getHealth() > 0.0F;
    }

    /** Host side: the attacker hurts this entity; at no health it dies and leaves its level. */
    public void hurt(class_1309 by, float amount) {
        attacker = by;
        setHealth(getHealth() - amount);
        if (getHealth() <= 0.0F) {
            method_31472();
        }
    }

    @Override
    public void tick() {
        super.tick();
        effects.replaceAll((effect, ticks) -> ticks - 1);
        effects.values().removeIf(ticks -> ticks <= 0);
        if (swingTick > 0) {
            attackAnim = (float) swingTick / SWING_TICKS;
            swingTick = swingTick < SWING_TICKS ? swingTick + 1 : 0;
        } else {
            attackAnim = 0.0F;
        }
    }
}
