/*
 * Each call maps the world tick to a routine phase and stores it on the profile. It then decides
 * night lockdown from the alert level, directional threat pressure, snapshot hostile pressure,
 * phase and scores. While lockdown is active and food runs low, rationing is switched on; this
 * service never switches it off.
 */
package com.jaltevia.customs.villagersoverhaul.village;

/**
 * Day/night routine and lockdown policy for village populations.
 */
public final class VillageRoutineService {
    public void tickRoutine(VillageProfile profile, VillageEvolutionSnapshot snapshot, long worldTick) {
        if (profile == null) {
            return;
        }

        int routinePhase = phaseFromTime(worldTick);
        // The phase is stored before the lockdown check, so a null snapshot still gets a phase and
        // a lockdown decision.
        profile.updateRoutinePhase(routinePhase, worldTick);

        boolean lockdown = shouldEnableLockdown(profile, snapshot, routinePhase);
        profile.setNightLockdownActive(lockdown);

        // The food threshold is six per villager with a floor of 24, so 3 villagers need 24 and 10
        // need 60.
        if (lockdown && profile.getFoodStock() < Math.max(24, profile.getPopulation() * 6)) {
            profile.setRationingEnabled(true);
        }
    }

    private boolean shouldEnableLockdown(VillageProfile profile, VillageEvolutionSnapshot snapshot, int routinePhase) {
        if (profile.getAlertLevel().severity() >= VillageAlertLevel.DANGER.severity()) {
            return true;
        }
        if (profile.getMaxDirectionalThreatPressure() >= 16) {
            return true;
        }
        // Hostile pressure forces lockdown in every phase except the day.
        if (snapshot != null && snapshot.hostilePressure() > 0 && routinePhase != VillageProfile.ROUTINE_DAY) {
            return true;
        }
        if (routinePhase == VillageProfile.ROUTINE_NIGHT && profile.getEvolutionLevel().level() >= 1) {
            return true;
        }
        if (routinePhase == VillageProfile.ROUTINE_EVENING && (profile.getScores().safety() < 45 || profile.getScores().stability() < 45)) {
            return true;
        }
        return false;
    }

    private int phaseFromTime(long worldTick) {
        // floorMod keeps negative ticks in 0..23999. Tick 25000 gives 1000, which is morning. The
        // phases are morning 0-2999, day 3000-11999, evening 12000-13799 and night 13800-23999.
        long dayTime = Math.floorMod(worldTick, 24000L);
        if (dayTime < 3000L) {
            return VillageProfile.ROUTINE_MORNING;
        }
        if (dayTime < 12000L) {
            return VillageProfile.ROUTINE_DAY;
        }
        if (dayTime < 13800L) {
            return VillageProfile.ROUTINE_EVENING;
        }
        return VillageProfile.ROUTINE_NIGHT;
    }
}
