package net.minecraft;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's mob under its intermediary name (not the real game): a Mojang Mob with its navigation and
 * target; on the server it takes its own step, then walks. Its attack deals 2.
 */
public abstract class class_1308 extends Mob {
    private static final float ATTACK_DAMAGE = 2.0F;

    private final class_1408 navigation = new class_1408(this);
    private class_1309 target;

    protected class_1308(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public class_1408 method_5942() {
        return navigation;
    }

    public void method_5980(class_1309 target) {
        this.target = target;
    }

    public boolean method_6121(class_3218 world, class_1297 target) {
        if (target instanceof class_1309 living && living.method_5805()) {
            living.hurt(this, ATTACK_DAMAGE);
            return true;
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            customServerAiStep();
            navigation.tick();
        }
    }

    /** The mob's own step on the server (none for a mob with no AI). */
    protected void customServerAiStep() {
    }
}
