/*
 * Runs after class_3794.process returns and, when the incoming state matches
 * class_2246.field_16540, rebuilds the result so that keys in the incoming NBT are kept even if
 * the processor's output dropped them. A null result, a non-matching state or null incoming NBT
 * leaves the return value as it was.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3794;
import net.minecraft.class_4538;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3794.class)
public abstract class JigsawReplacementStructureProcessorNbtMixin {
    @Inject(
        method = "process",
        at = @At("RETURN"),
        cancellable = true
    )
    private void fbxmoffler$preserveAllSourceNbtTags(
        class_4538 world,
        class_2338 pos,
        class_2338 pivot,
        class_3499.class_3501 originalInfo,
        class_3499.class_3501 transformedInfo,
        class_3492 placementData,
        CallbackInfoReturnable<class_3499.class_3501> cir
    ) {
        class_3499.class_3501 out = cir.getReturnValue();
        if (out == null) {
            return;
        }

        if (!transformedInfo.comp_1342().method_27852(class_2246.field_16540)) {
            return;
        }

        class_2487 sourceNbt = transformedInfo.comp_1343();
        if (sourceNbt == null) {
            return;
        }

        // Starts from method_10553 of the incoming NBT, not sourceNbt itself, then merges the
        // output's keys over it, so the output wins on shared keys: incoming {a:1,b:2} and output
        // {b:3} give {a:1,b:3}.
        class_2487 merged = sourceNbt.method_10553();
        if (out.comp_1343() != null) {
            merged.method_10543(out.comp_1343());
        }

        // Position and state still come from the processor's output; only the NBT is swapped.
        cir.setReturnValue(new class_3499.class_3501(out.comp_1341(), out.comp_1342(), merged));
    }
}
