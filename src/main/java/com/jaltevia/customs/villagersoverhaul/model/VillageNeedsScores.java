/*
 * Four village need scores held in 0..100. The compact constructor clamps each one, and every
 * with-method builds a new record through it, so updated values are clamped too.
 */
package com.jaltevia.customs.villagersoverhaul.model;

public record VillageNeedsScores(
        int foodScore,
        int safetyScore,
        int housingScore,
        int materialsScore
) {
    public static final int MIN_SCORE = 0;
    public static final int MAX_SCORE = 100;

    public VillageNeedsScores {
        foodScore = clampScore(foodScore);
        safetyScore = clampScore(safetyScore);
        housingScore = clampScore(housingScore);
        materialsScore = clampScore(materialsScore);
    }

    /**
     * VillageEvolutionSnapshot also calls this for its score fields.
     */
    public static int clampScore(int score) {
        return Math.max(MIN_SCORE, Math.min(MAX_SCORE, score));
    }

    public VillageNeedsScores withFoodScore(int foodScore) {
        return new VillageNeedsScores(foodScore, safetyScore, housingScore, materialsScore);
    }

    public VillageNeedsScores withSafetyScore(int safetyScore) {
        return new VillageNeedsScores(foodScore, safetyScore, housingScore, materialsScore);
    }

    public VillageNeedsScores withHousingScore(int housingScore) {
        return new VillageNeedsScores(foodScore, safetyScore, housingScore, materialsScore);
    }

    public VillageNeedsScores withMaterialsScore(int materialsScore) {
        return new VillageNeedsScores(foodScore, safetyScore, housingScore, materialsScore);
    }

    public int averageScore() {
        // Integer division truncates: scores 10, 20, 30 and 41 sum to 101 and average to 25.
        return (foodScore + safetyScore + housingScore + materialsScore) / 4;
    }

    /**
     * The threshold is inclusive, so a food score of exactly 25 already counts as critical.
     */
    public boolean isFoodCritical() {
        return foodScore <= 25;
    }

    /**
     * Uses the same inclusive bound of 25 as food.
     */
    public boolean isSafetyCritical() {
        return safetyScore <= 25;
    }
}
