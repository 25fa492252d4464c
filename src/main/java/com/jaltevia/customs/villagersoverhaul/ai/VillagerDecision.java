/*
 * Carries the chosen target state, a rationale, an optional target position and a priority. Nulls
 * and blank text are replaced by defaults, and negative priorities become 0.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import com.jaltevia.customs.villagersoverhaul.model.VillagerGlobalState;

import java.util.Optional;

import net.minecraft.class_2338;

public record VillagerDecision(
    VillagerGlobalState targetState,
    String rationale,
    Optional<class_2338> targetPos,
    int priority
) {
    public VillagerDecision {
        targetState = targetState == null ? VillagerGlobalState.IDLE : targetState;
        rationale = rationale == null || rationale.isBlank() ? "No decision" : rationale;
        targetPos = targetPos == null ? Optional.empty() : targetPos;
        priority = Math.max(0, priority);
    }

    /**
     * Builds an IDLE decision with no target and priority 0. A blank rationale still becomes "No
     * decision".
     */
    public static VillagerDecision idle(String rationale) {
        return new VillagerDecision(VillagerGlobalState.IDLE, rationale, Optional.empty(), 0);
    }
}
