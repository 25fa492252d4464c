/*
 * Post-processes the class_3499.process result for placements whose processor list holds a
 * class_3794. It copies block-state properties and NBT from each incoming info onto the processed
 * info at the same world position. Incoming infos are indexed by their transformed world position,
 * and each processed info is then looked up by its own position. Matching properties are copied by
 * name through their string form, and NBT is merged so that processed keys win. The return value
 * is replaced only if at least one info changed.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_3491;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3794;
import net.minecraft.class_5425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3499.class)
public abstract class StructureTemplateJigsawSpawnCopyMixin {
    @Inject(method = "process", at = @At("RETURN"), cancellable = true)
    private static void fbxmoffler$copyJigsawStateAndNbtAtSpawn(
        class_5425 world,
        class_2338 pos,
        class_2338 pivot,
        class_3492 placementData,
        List<class_3499.class_3501> infos,
        CallbackInfoReturnable<List<class_3499.class_3501>> cir
    ) {
        if (!fbxmoffler$isJigsawPlacement(placementData)) {
            return;
        }

        List<class_3499.class_3501> placedInfos = cir.getReturnValue();
        if (placedInfos == null || placedInfos.isEmpty() || infos == null || infos.isEmpty()) {
            return;
        }

        Map<class_2338, class_3499.class_3501> sourceByWorldPos = new HashMap<>(infos.size() * 2);
        for (class_3499.class_3501 source : infos) {
            // method_15171 transforms the template-relative position with placementData, then
            // method_10081 offsets it by pos, so the keys line up with comp_1341 of the returned
            // infos.
            class_2338 worldPos = class_3499.method_15171(placementData, source.comp_1341()).method_10081(pos);
            // When two incoming infos map to the same position, the first one is kept.
            sourceByWorldPos.putIfAbsent(worldPos, source);
        }

        boolean changed = false;
        List<class_3499.class_3501> patchedInfos = new ArrayList<>(placedInfos.size());
        for (class_3499.class_3501 placed : placedInfos) {
            class_3499.class_3501 source = sourceByWorldPos.get(placed.comp_1341());
            // Processed infos with no incoming info at their position pass through untouched.
            if (source == null) {
                patchedInfos.add(placed);
                continue;
            }

            class_2680 patchedState = fbxmoffler$copyCompatibleProperties(source.comp_1342(), placed.comp_1342());
            class_2487 patchedNbt = fbxmoffler$mergeNbt(source.comp_1343(), placed.comp_1343());
            // Identity checks reuse the placed info only when both helpers handed back the placed
            // objects. Any non-null source NBT always yields a fresh compound, so such entries are
            // always rebuilt.
            if (patchedState == placed.comp_1342() && patchedNbt == placed.comp_1343()) {
                patchedInfos.add(placed);
                continue;
            }

            changed = true;
            patchedInfos.add(new class_3499.class_3501(placed.comp_1341(), patchedState, patchedNbt));
        }

        // When nothing changed, the original list stays as the return value instead of an equal
        // copy.
        if (changed) {
            cir.setReturnValue(patchedInfos);
        }
    }

    /**
     * Returns true on the first class_3794 in method_16182; an empty list gives false, so the hook
     * skips the placement.
     */
    private static boolean fbxmoffler$isJigsawPlacement(class_3492 placementData) {
        for (class_3491 processor : placementData.method_16182()) {
            if (processor instanceof class_3794) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null source returns the placed NBT, which may itself be null. A null placed NBT returns a
     * copy of the source. Otherwise the placed NBT is merged over a source copy: source {a:1,b:2}
     * with placed {b:5} gives {a:1,b:5}.
     */
    private static class_2487 fbxmoffler$mergeNbt(class_2487 sourceNbt, class_2487 placedNbt) {
        if (sourceNbt == null) {
            return placedNbt;
        }
        if (placedNbt == null) {
            return sourceNbt.method_10553();
        }

        class_2487 merged = sourceNbt.method_10553();
        merged.method_10543(placedNbt);
        return merged;
    }

    @SuppressWarnings("unchecked")
    private static class_2680 fbxmoffler$copyCompatibleProperties(class_2680 source, class_2680 target) {
        // The state is threaded through each copy, and each step's result feeds the next;
        // identical states return immediately.
        class_2680 out = target;
        if (source == target) {
            return out;
        }

        Map<String, class_2769<?>> sourcePropsByName = new HashMap<>();
        for (class_2769<?> sourceProp : source.method_28501()) {
            // Properties pair up by their method_11899 name, not by object; on duplicate names the
            // first is kept.
            sourcePropsByName.putIfAbsent(sourceProp.method_11899(), sourceProp);
        }

        for (class_2769<?> targetProp : target.method_28501()) {
            class_2769<?> sourceProp = sourcePropsByName.get(targetProp.method_11899());
            if (sourceProp == null) {
                continue;
            }

            out = fbxmoffler$copyOnePropertyByName(out, source, sourceProp, targetProp);
        }

        return out;
    }

    /**
     * Converts through text: method_11901 serializes the source value and the target property's
     * method_11900 parses it. If parsing yields an empty Optional, targetState comes back
     * unchanged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static class_2680 fbxmoffler$copyOnePropertyByName(class_2680 targetState, class_2680 sourceState, class_2769 sourceProp, class_2769 targetProp) {
        Comparable sourceValue = sourceState.method_11654(sourceProp);
        String serialized = sourceProp.method_11901(sourceValue);
        Optional parsed = targetProp.method_11900(serialized);
        if (parsed.isPresent()) {
            return (class_2680) targetState.method_11657(targetProp, (Comparable) parsed.get());
        }

        return targetState;
    }
}
