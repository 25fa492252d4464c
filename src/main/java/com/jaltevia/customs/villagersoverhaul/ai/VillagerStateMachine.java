/*
 * Gates the villager state an AI decision may request by the village's evolution level. normalize
 * asks, through isUnlocked and unlockedStates, whether the requested state is allowed and
 * otherwise substitutes one picked by fallbackState from alert level and hunger.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import com.jaltevia.customs.villagersoverhaul.model.VillageEvolutionLevel;
import com.jaltevia.customs.villagersoverhaul.model.VillagerGlobalState;

import java.util.EnumSet;
import java.util.Set;

public final class VillagerStateMachine {
	private VillagerStateMachine() {
	}

	/**
	 * A null decision counts as a request for IDLE; a null target state is never contained in the
	 * set, so it also goes to the fallback.
	 */
	public static VillagerGlobalState normalize(VillagerContextSnapshot context, VillagerDecision decision) {
		VillagerGlobalState requested = decision == null ? VillagerGlobalState.IDLE : decision.targetState();
		if (!isUnlocked(context.villageProfile().evolutionLevel(), requested)) {
			return fallbackState(context);
		}
		return requested;
	}

	public static boolean canTransition(VillageEvolutionLevel level, VillagerGlobalState state) {
		return isUnlocked(level, state);
	}

	/**
	 * Builds a new set per call: six base states, plus each group whose level passes isAtLeast,
	 * with LEVEL_5 adding every enum constant; callers get their own copy.
	 */
	public static Set<VillagerGlobalState> unlockedStates(VillageEvolutionLevel level) {
		EnumSet<VillagerGlobalState> states = EnumSet.of(
				VillagerGlobalState.IDLE,
				VillagerGlobalState.WORKING,
				VillagerGlobalState.EATING,
				VillagerGlobalState.SLEEPING,
				VillagerGlobalState.FLEEING,
				VillagerGlobalState.SEEKING_SHELTER
		);

		if (level.isAtLeast(VillageEvolutionLevel.LEVEL_1)) {
			states.add(VillagerGlobalState.GATHERING);
			states.add(VillagerGlobalState.CARRYING_SUPPLIES);
		}
		if (level.isAtLeast(VillageEvolutionLevel.LEVEL_2)) {
			states.add(VillagerGlobalState.REPAIRING);
			states.add(VillagerGlobalState.HELPING_WOUNDED);
		}
		if (level.isAtLeast(VillageEvolutionLevel.LEVEL_3)) {
			states.add(VillagerGlobalState.PATROLLING);
			states.add(VillagerGlobalState.DEFENDING);
			states.add(VillagerGlobalState.ALERT);
		}
		if (level.isAtLeast(VillageEvolutionLevel.LEVEL_4)) {
			states.add(VillagerGlobalState.REBUILDING);
		}
		if (level.isAtLeast(VillageEvolutionLevel.LEVEL_5)) {
			states.addAll(EnumSet.allOf(VillagerGlobalState.class));
		}
		return EnumSet.copyOf(states);
	}

	private static boolean isUnlocked(VillageEvolutionLevel level, VillagerGlobalState state) {
		return unlockedStates(level).contains(state);
	}

	/**
	 * Every result here is in the base set, so the fallback always passes the gate. Example: alert
	 * level 3 yields SEEKING_SHELTER even at hunger 0.9.
	 */
	private static VillagerGlobalState fallbackState(VillagerContextSnapshot context) {
		if (context.villageProfile().alertLevel().level() >= 3) {
			return VillagerGlobalState.SEEKING_SHELTER;
		}
		if (context.hungerProxy() >= 0.7D) {
			return VillagerGlobalState.EATING;
		}
		return VillagerGlobalState.IDLE;
	}
}
