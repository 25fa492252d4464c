/*
 * Keeps a village's attack-response state up to date each tick. It decides whether a threat is
 * active from the alert level and pressure signals. While a threat is active it raises post-attack
 * prudence, extends its expiry tick, and picks a focus position that is also added as a danger
 * zone. Once the threat ends, prudence decays toward zero as the expiry tick nears. All results
 * are written back through profile.updateAttackResponseState, and later services read the prudence
 * and focus from there.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2338;

/**
 * 将攻击信号转成村庄攻击响应与持续警戒状态。
 */
public final class VillageAttackResponseService {

    /**
     * An attack counts as recent when the latest record is at most 220 ticks old.
     */
    private static final long RECENT_ATTACK_WINDOW_TICKS = 220L;
    private static final long BASE_RECOVERY_TICKS = 1200L;
    private static final long MAX_RECOVERY_TICKS = 7200L;

    public void tickAttackResponse(
            VillageProfile profile,
            VillageEvolutionSnapshot snapshot,
            long worldTick) {
        if (profile == null) {
            return;
        }

        boolean recentAttack = hasRecentAttack(profile.getRecentAttacks(), worldTick);
        int hostilePressure = snapshot == null ? 0 : snapshot.hostilePressure();
        // An active threat needs DANGER or higher together with at least one live signal; a high
        // alert level alone, with all signals quiet, lets the state decay.
        boolean activeThreat = profile.getAlertLevel().severity() >= VillageAlertLevel.DANGER.severity()
                && (hostilePressure > 0
                || profile.getHostilePlayerPressure() > 0
                || profile.getDefenseHotspotIntensity() >= 10
                || recentAttack);

        if (activeThreat) {
            int severity = activeSeverity(profile, snapshot, recentAttack);
            // Prudence never drops during an active threat and is at least 35.
            int prudence = Math.max(profile.getPostAttackPrudence(), Math.max(35, severity));
            // The expiry tick can only move later here, so a milder follow-up attack never
            // shortens a longer caution window.
            long prudenceUntil = Math.max(
                    profile.getPostAttackPrudenceUntilTick(),
                    worldTick + recoveryDurationTicks(profile, severity));

            // Focus falls back from the defense hotspot through the broadcast, last attack, anchor
            // and danger zones, and finally to the village center, so it is always present here.
            Optional<class_2338> focus = firstPresent(
                    profile.getDefenseHotspot(),
                    profile.getThreatBroadcastPos(),
                    profile.getLatestAttackPosition(),
                    profile.getDefenseAnchorPos(),
                    profile.getAnyDangerZone(),
                    Optional.of(profile.getCenter()));

            profile.updateAttackResponseState(true, focus, prudence, prudenceUntil, worldTick);
            focus.ifPresent(profile::addDangerZone);
            return;
        }

        // After the threat, the stored expiry is kept unchanged, and a focus is kept only while
        // decayed prudence is above zero.
        int prudence = decayedPrudence(profile, worldTick);
        Optional<class_2338> focus = prudence > 0
                ? firstPresent(
                profile.getAttackFocusPos(),
                profile.getLatestAttackPosition(),
                profile.getDefenseAnchorPos(),
                Optional.of(profile.getCenter()))
                : Optional.empty();

        profile.updateAttackResponseState(false, focus, prudence, profile.getPostAttackPrudenceUntilTick(), worldTick);
    }

    private boolean hasRecentAttack(List<VillageAttackRecord> attacks, long worldTick) {
        if (attacks == null || attacks.isEmpty()) {
            return false;
        }
        // Only the last list entry is checked, so the list is assumed to be in chronological
        // order.
        VillageAttackRecord latest = attacks.get(attacks.size() - 1);
        if (latest == null) {
            return false;
        }
        return worldTick - latest.worldTick() <= RECENT_ATTACK_WINDOW_TICKS;
    }

    private int activeSeverity(VillageProfile profile, VillageEvolutionSnapshot snapshot, boolean recentAttack) {
        // Example: DANGER gives 44, player pressure 20 adds 10, directional 50 adds 10, hotspot 30
        // adds 10, snapshot hostile 2 adds 16, recent attacks 1 adds 5, damage 9 adds 3, and a
        // recent attack adds 12, for 110, which is clamped to 100.
        int severity = profile.getAlertLevel().severity() * 22;
        severity += Math.min(30, profile.getHostilePlayerPressure() / 2);
        severity += Math.min(24, profile.getMaxDirectionalThreatPressure() / 5);
        severity += Math.min(20, profile.getDefenseHotspotIntensity() / 3);

        if (snapshot != null) {
            severity += Math.min(26, snapshot.hostilePressure() * 8);
            severity += Math.min(18, snapshot.recentAttacks() * 5);
            severity += Math.min(14, snapshot.infrastructureDamage() / 3);
        }
        if (recentAttack) {
            severity += 12;
        }
        return clampUrgency(severity);
    }

    private long recoveryDurationTicks(VillageProfile profile, int severity) {
        // Example: severity 50, one critical villager, five repairs and DANGER give
        // 1200+1000+80+60 = 2340 ticks; the result is clamped to 600..7200.
        long duration = BASE_RECOVERY_TICKS;
        duration += severity * 20L;
        duration += profile.getCriticalVillagerCount() * 80L;
        duration += profile.getRepairQueue().size() * 12L;
        if (profile.getAlertLevel().severity() >= VillageAlertLevel.RAID.severity()) {
            duration += 600L;
        }
        return Math.max(600L, Math.min(MAX_RECOVERY_TICKS, duration));
    }

    private int decayedPrudence(VillageProfile profile, long worldTick) {
        int current = profile.getPostAttackPrudence();
        if (current <= 0) {
            return 0;
        }
        long until = profile.getPostAttackPrudenceUntilTick();
        if (until <= worldTick) {
            return 0;
        }
        long remaining = until - worldTick;
        // The cap falls linearly over the final 1200 ticks; for example, 600 ticks left gives
        // ceil(50.0) = 50, and 1200 or more left gives 100, so the stored prudence then wins.
        int capByTime = clampUrgency((int) Math.ceil(100.0 * remaining / BASE_RECOVERY_TICKS));
        return Math.min(current, capByTime);
    }

    @SafeVarargs
    private final Optional<class_2338> firstPresent(Optional<class_2338>... options) {
        for (Optional<class_2338> option : options) {
            if (option != null && option.isPresent()) {
                return option;
            }
        }
        return Optional.empty();
    }

    private static int clampUrgency(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
