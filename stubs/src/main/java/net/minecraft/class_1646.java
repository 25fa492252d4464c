package net.minecraft;

import java.util.function.Consumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's villager under its intermediary name (not the real game): a mob with villager data and a brain. */
public class class_1646 extends class_1308 {
    /**
     * Host side: what runs in place of the brain's tick. The mod's villager mixin redirects that call to the overhaul;
     * mixins are not applied here, so the host sets it (see the launcher). Unset, the brain ticks.
     */
    public static Consumer<class_1646> brainTickRedirect;

    private final class_4095<class_1646> brain = new class_4095<>();
    private final class_3850 villagerData = new class_3850(class_3852.NONE, 1);

    public class_1646(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public class_3850 method_7231() {
        return villagerData;
    }

    public class_4095<class_1646> method_18868() {
        return brain;
    }

    @Override
    protected void customServerAiStep() {
        if (brainTickRedirect != null) {
            brainTickRedirect.accept(this);
        } else {
            brain.method_19542((class_3218) level(), this);
        }
    }
}
