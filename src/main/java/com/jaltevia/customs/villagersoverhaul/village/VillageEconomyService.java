/*
 * Advances village stocks of food, materials, tools and medicine by one economy tick. Empty stocks
 * are first reset to a population-based baseline. Production scales with population, evolution
 * level and assigned leads, and consumption scales with population, rationing, repair backlog and
 * heavy threat. Rationing is then switched with hysteresis based on the new food stock.
 */
package com.jaltevia.customs.villagersoverhaul.village;

/**
 * 村庄经济系统：负责产出、消耗、粮食配给策略。
 */
public final class VillageEconomyService {

    public void tickEconomy(
            VillageProfile profile,
            VillageEvolutionSnapshot snapshot,
            long worldTick) {
        if (profile == null || snapshot == null) {
            return;
        }

        int population = Math.max(1, snapshot.population());
        int evolution = profile.getEvolutionLevel().level();
        int alertSeverity = profile.getAlertLevel().severity();
        boolean underHeavyThreat = alertSeverity >= VillageAlertLevel.RAID.severity();
        boolean logisticsBonus = profile.hasLogisticsLeadAssigned();
        boolean coordinationBonus = profile.hasCoordinatorAssigned();

        // Any stock at or below zero is refilled before the update, so a stock driven negative in
        // one tick is restored on the next.
        ensureBaselineStock(profile, population);

        // Example: 12 villagers at evolution 2 with a logistics lead produce 6+4+2 = 12 food.
        int foodProduction = Math.max(1, (population / 2) + evolution * 2 + (logisticsBonus ? 2 : 0));
        int materialsProduction = Math.max(1, (population / 3) + evolution + (logisticsBonus ? 1 : 0));
        int toolsProduction = Math.max(0, (population / 7) + Math.max(0, evolution - 1) + (coordinationBonus ? 1 : 0));
        int medicineProduction = evolution >= 2
                ? Math.max(0, (population / 10) + (coordinationBonus ? 1 : 0))
                : 0;

        // Rationing halves the base draw; for 12 villagers, that is 24 food without rationing and
        // 12 with it, plus 4 more at RAID or above.
        int foodConsumption = Math.max(1, population * (profile.isRationingEnabled() ? 1 : 2)
                + (underHeavyThreat ? population / 3 : 0));
        int materialsConsumption = Math.max(0, (profile.getRepairQueue().size() / 2) + (underHeavyThreat ? 3 : 0));
        int toolsConsumption = Math.max(0, (profile.getRepairQueue().size() / 4) + (underHeavyThreat ? 1 : 0));
        int medicineConsumption = underHeavyThreat ? Math.max(0, population / 8) : Math.max(0, population / 20);

        profile.setFoodStock(profile.getFoodStock() + foodProduction - foodConsumption);
        profile.setMaterialsStock(profile.getMaterialsStock() + materialsProduction - materialsConsumption);
        profile.setToolsStock(profile.getToolsStock() + toolsProduction - toolsConsumption);
        profile.setMedicineStock(profile.getMedicineStock() + medicineProduction - medicineConsumption);

        // The gap between the on and off thresholds prevents toggling; for example, with 10
        // villagers rationing turns on below 80 food, turns off above 140, and keeps its state in
        // between.
        int rationingOnThreshold = population * 8;
        int rationingOffThreshold = population * 14;
        if (!profile.isRationingEnabled() && profile.getFoodStock() < rationingOnThreshold) {
            profile.setRationingEnabled(true);
        } else if (profile.isRationingEnabled() && profile.getFoodStock() > rationingOffThreshold) {
            profile.setRationingEnabled(false);
        }
    }

    private void ensureBaselineStock(VillageProfile profile, int population) {
        if (profile.getFoodStock() <= 0) {
            profile.setFoodStock(Math.max(32, population * 10));
        }
        if (profile.getMaterialsStock() <= 0) {
            profile.setMaterialsStock(Math.max(24, population * 6));
        }
        if (profile.getToolsStock() <= 0) {
            profile.setToolsStock(Math.max(6, population / 2));
        }
        if (profile.getMedicineStock() <= 0) {
            profile.setMedicineStock(Math.max(1, population / 8));
        }
    }
}
