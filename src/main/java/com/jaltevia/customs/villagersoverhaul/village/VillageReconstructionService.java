/*
 * Resolves queued village repairs by spending stock. Capacity comes from evolution level, an
 * assigned coordinator and logistics lead, and rationing, then is capped by materials at 4 per
 * repair and tools at 2 per repair. Expired repairs are dropped first, and nothing is resolved at
 * RAID alert or above. Resolved repairs raise the safety, materials and stability scores, each
 * clamped at 100.
 */
package com.jaltevia.customs.villagersoverhaul.village;

/**
 * Minimal closed-loop reconstruction service.
 */
public final class VillageReconstructionService {
    public void tickReconstruction(VillageProfile profile, VillageEvolutionSnapshot snapshot, long worldTick) {
        if (profile == null || snapshot == null) {
            return;
        }

        profile.dropExpiredRepairs(worldTick);
        if (profile.getRepairQueue().isEmpty()) {
            return;
        }
        if (profile.getAlertLevel().severity() >= VillageAlertLevel.RAID.severity()) {
            return;
        }

        // Example: level 2 with both leads assigned and rationing on gives 1+2+1+1-1 = 4.
        int baseCapacity = 1 + profile.getEvolutionLevel().level();
        if (profile.hasCoordinatorAssigned()) {
            baseCapacity += 1;
        }
        if (profile.hasLogisticsLeadAssigned()) {
            baseCapacity += 1;
        }
        if (profile.isRationingEnabled()) {
            baseCapacity = Math.max(1, baseCapacity - 1);
        }

        int materialLimitedCapacity = profile.getMaterialsStock() / 4;
        int toolLimitedCapacity = Math.max(0, profile.getToolsStock() / 2);
        // With 10 materials and 7 tools the stock limits are 2 and 3, so a base capacity of 4 is
        // cut to 2.
        int maxRepairs = Math.min(baseCapacity, Math.min(materialLimitedCapacity, toolLimitedCapacity));
        if (maxRepairs <= 0) {
            return;
        }

        // Costs and score boosts below use the returned count rather than maxRepairs.
        int resolved = profile.resolveRepairs(maxRepairs);
        if (resolved <= 0) {
            return;
        }

        profile.setMaterialsStock(profile.getMaterialsStock() - (resolved * 4));
        profile.setToolsStock(profile.getToolsStock() - (resolved * 2));
        profile.setLastRebuildTick(worldTick);
        profile.addReconstructionActions(resolved);

        VillageNeedScores scores = profile.getScores();
        int safetyBoost = Math.min(100, scores.safety() + (resolved * 2));
        int materialsBoost = Math.min(100, scores.materials() + resolved);
        int stabilityBoost = Math.min(100, scores.stability() + (resolved * 2));
        profile.setScores(new VillageNeedScores(scores.food(), safetyBoost, scores.housing(), materialsBoost, stabilityBoost));
    }
}
