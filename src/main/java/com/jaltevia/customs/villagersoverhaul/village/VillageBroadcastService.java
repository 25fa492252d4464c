/*
 * Computes two village broadcast signals each tick, a threat report and a medical-help request.
 * Each signal has an urgency from 0 to 100 and a position chosen by fallback. Each signal first
 * checks whether any pressure exists, then sums or takes the maximum of weighted profile values,
 * and picks the first available location. A signal below its minimum urgency is dropped and
 * reported as zero. Both are then stored through profile.updateSocialBroadcast.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.Optional;

import net.minecraft.class_2338;

/**
 * 村庄广播信号更新：威胁上报与医疗协助请求。
 */
public final class VillageBroadcastService {

    /**
     * These minimums suppress weak signals, so a position is published only with urgency of at
     * least 8 for threats and 10 for medical requests.
     */
    private static final int MIN_THREAT_BROADCAST_URGENCY = 8;
    private static final int MIN_MEDICAL_BROADCAST_URGENCY = 10;

    public void tickBroadcast(VillageProfile profile, VillageEvolutionSnapshot snapshot, long worldTick) {
        if (profile == null) {
            return;
        }

        ThreatSignal threat = deriveThreatSignal(profile, snapshot);
        MedicalSignal medical = deriveMedicalSignal(profile);

        // Urgency is zeroed whenever no position is published, so a stored urgency always comes
        // with a position.
        Optional<class_2338> threatPos = threat.urgency >= MIN_THREAT_BROADCAST_URGENCY
                ? threat.position
                : Optional.empty();
        int threatUrgency = threatPos.isPresent() ? threat.urgency : 0;

        Optional<class_2338> medicalPos = medical.urgency >= MIN_MEDICAL_BROADCAST_URGENCY
                ? medical.position
                : Optional.empty();
        int medicalUrgency = medicalPos.isPresent() ? medical.urgency : 0;

        profile.updateSocialBroadcast(threatPos, threatUrgency, medicalPos, medicalUrgency, worldTick);
    }

    private ThreatSignal deriveThreatSignal(VillageProfile profile, VillageEvolutionSnapshot snapshot) {
        // Any single condition is enough; otherwise the signal is empty with urgency 0, which
        // later falls below the minimum.
        boolean hasPressure = profile.getAlertLevel().severity() >= VillageAlertLevel.DANGER.severity()
                || profile.getHostilePlayerPressure() >= 12
                || profile.getMaxDirectionalThreatPressure() >= 14
                || profile.getDefenseHotspotIntensity() >= 10
                || profile.isAttackOngoing()
                || profile.getPostAttackPrudence() >= 18
                || (snapshot != null && (snapshot.hostilePressure() > 0 || snapshot.recentAttacks() > 0))
                || "defense".equals(profile.getActiveDirective());

        if (!hasPressure) {
            return new ThreatSignal(Optional.empty(), 0);
        }

        // Example: DANGER gives 40, player pressure 30 adds 10, an ongoing attack adds 10, and
        // snapshot hostile 2 adds 14, for 74; each term has its own cap and the total is clamped
        // to 100.
        int urgency = profile.getAlertLevel().severity() * 20;
        urgency += Math.min(22, profile.getHostilePlayerPressure() / 3);
        urgency += Math.min(18, profile.getMaxDirectionalThreatPressure() / 6);
        urgency += Math.min(16, profile.getDefenseHotspotIntensity() / 4);
        urgency += Math.min(20, profile.getPostAttackPrudence() / 5);
        if (profile.isAttackOngoing()) {
            urgency += 10;
        }
        if (snapshot != null) {
            urgency += Math.min(18, snapshot.hostilePressure() * 7);
            urgency += Math.min(12, snapshot.recentAttacks() * 3);
        }
        if ("defense".equals(profile.getActiveDirective())) {
            urgency += Math.min(12, profile.getDirectiveUrgency() / 7);
        }

        // The order prefers live combat spots over older attack data, and ends at the village
        // center, so the position is always present.
        Optional<class_2338> broadcastPos = firstPresent(
                profile.getDefenseHotspot(),
                profile.getAttackFocusPos(),
                profile.getLatestAttackPosition(),
                profile.getDefenseAnchorPos(),
                profile.getAnyDangerZone(),
                Optional.of(profile.getCenter()));

        return new ThreatSignal(broadcastPos, clampUrgency(urgency));
    }

    private MedicalSignal deriveMedicalSignal(VillageProfile profile) {
        boolean hasPressure = profile.getMedicalUrgency() > 0
                || profile.getInjuredVillagerCount() > 0
                || profile.getCriticalVillagerCount() > 0
                || "medical_crisis".equals(profile.getActiveDirective());

        if (!hasPressure) {
            return new MedicalSignal(Optional.empty(), 0);
        }

        // Urgency takes the largest single cue rather than a sum; for example, 2 critical (48), 3
        // injured (24) and a stored 30 give 48.
        int urgency = Math.max(profile.getMedicalUrgency(), profile.getCriticalVillagerCount() * 24);
        urgency = Math.max(urgency, profile.getInjuredVillagerCount() * 8);
        if ("medical_crisis".equals(profile.getActiveDirective())) {
            urgency = Math.max(urgency, 55 + profile.getDirectiveUrgency() / 2);
        }
        // Low medicine adds 10; with population 20 the limit is max(2, 2) = 2, so a stock of 1
        // turns the 48 above into 58.
        if (profile.getMedicineStock() <= Math.max(2, profile.getPopulation() / 8)) {
            urgency += 10;
        }

        // The fallback ends at the center, so any medical signal that reaches this point has a
        // position.
        Optional<class_2338> broadcastPos = firstPresent(
                profile.getMedicalSupportPos(),
                profile.getShelterAnchorPos(),
                Optional.of(profile.getCenter()));

        return new MedicalSignal(broadcastPos, clampUrgency(urgency));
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

    private record ThreatSignal(Optional<class_2338> position, int urgency) {}

    private record MedicalSignal(Optional<class_2338> position, int urgency) {}
}
