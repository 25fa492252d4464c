/*
 * Plans a villager decision by running the priority rules, then gating the chosen state through
 * VillagerStateMachine.normalize.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import com.jaltevia.customs.villagersoverhaul.model.VillagerGlobalState;

public final class VillagerTaskPlanner {
	public VillagerDecision plan(VillagerContextSnapshot context) {
		VillagerDecision rules = VillagerPriorityRules.evaluate(context);
		VillagerGlobalState finalState = VillagerStateMachine.normalize(context, rules);
		// Only a gated state changes the decision; the target position and priority are kept.
		if (finalState == rules.targetState()) {
			return rules;
		}
		return new VillagerDecision(
				finalState,
				rules.rationale() + " | state gated by village evolution level",
				rules.targetPos(),
				rules.priority()
		);
	}
}
