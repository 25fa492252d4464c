/*
 * Immutable set of five need scores, each clamped to 0–100 in the compact constructor. Every way
 * of building one, including the with* copies and fromNbt, therefore yields values in range.
 * Scores are written to NBT under five fixed keys and read back under the same keys.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import net.minecraft.class_2487;

public record VillageNeedScores(int food, int safety, int housing, int materials, int stability) {
    /**
     * Clamping here means out-of-range arguments are quietly pulled back to 0 or 100 instead of
     * being rejected.
     */
    public VillageNeedScores {
        food = clamp(food);
        safety = clamp(safety);
        housing = clamp(housing);
        materials = clamp(materials);
        stability = clamp(stability);
    }

    public static VillageNeedScores zero() {
        return new VillageNeedScores(0, 0, 0, 0, 0);
    }

    public VillageNeedScores withFood(int value) {
        return new VillageNeedScores(value, safety, housing, materials, stability);
    }

    public VillageNeedScores withSafety(int value) {
        return new VillageNeedScores(food, value, housing, materials, stability);
    }

    public VillageNeedScores withHousing(int value) {
        return new VillageNeedScores(food, safety, value, materials, stability);
    }

    public VillageNeedScores withMaterials(int value) {
        return new VillageNeedScores(food, safety, housing, value, stability);
    }

    public VillageNeedScores withStability(int value) {
        return new VillageNeedScores(food, safety, housing, materials, value);
    }

    /**
     * Rounded mean of the five scores; for example 50, 50, 50, 50 and 51 give 50.2, which rounds
     * to 50.
     */
    public int overall() {
        return Math.round((food + safety + housing + materials + stability) / 5.0F);
    }

    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("food", food);
        nbt.method_10569("safety", safety);
        nbt.method_10569("housing", housing);
        nbt.method_10569("materials", materials);
        nbt.method_10569("stability", stability);
        return nbt;
    }

    /**
     * A null compound yields all zeros; any values read from it still pass through the
     * constructor's clamp.
     */
    public static VillageNeedScores fromNbt(class_2487 nbt) {
        if (nbt == null) {
            return zero();
        }

        return new VillageNeedScores(
                nbt.method_10550("food"),
                nbt.method_10550("safety"),
                nbt.method_10550("housing"),
                nbt.method_10550("materials"),
                nbt.method_10550("stability"));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
