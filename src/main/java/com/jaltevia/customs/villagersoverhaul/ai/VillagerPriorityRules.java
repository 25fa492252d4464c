/*
 * Chooses one behaviour decision for a villager from a VillagerContextSnapshot by trying a fixed
 * chain of rules in order: survival, then defence and support, then reconstruction, then work and
 * logistics, then idle. Each rule reads the villager's traits, role, duty and memory plus the
 * village profile (alert level, evolution level, active directive, scores) and either returns a
 * VillagerDecision or Optional.empty() to pass control to the next rule. Which rule answers
 * depends only on list order, and evaluate never compares the priority numbers placed in each
 * decision. Targets are picked with firstPresent, which takes the first known position from an
 * ordered list of fallbacks.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import com.jaltevia.customs.villagersoverhaul.model.AlertLevel;
import com.jaltevia.customs.villagersoverhaul.model.PersonalityTrait;
import com.jaltevia.customs.villagersoverhaul.model.VillageEvolutionLevel;
import com.jaltevia.customs.villagersoverhaul.model.VillagerGlobalState;
import com.jaltevia.customs.villagersoverhaul.model.VillagerMemoryRecord;
import com.jaltevia.customs.villagersoverhaul.model.VillagerRole;
import com.jaltevia.customs.villagersoverhaul.village.VillageDuty;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2338;

/**
 * Stateless holder of static rule methods, so decisions depend only on the snapshot passed in and
 * the class cannot be instantiated.
 */
public final class VillagerPriorityRules {

    // Evaluated in order; the first rule that yields a decision wins.
    private static final List<DecisionRule> RULES = List.of(
        VillagerPriorityRules::surviveRule,
        VillagerPriorityRules::defendOrSupportRule,
        VillagerPriorityRules::reconstructionRule,
        VillagerPriorityRules::workAndLogisticsRule,
        VillagerPriorityRules::idleRule
    );

    private VillagerPriorityRules() {
    }

    /**
     * Walks RULES in list order and returns the first decision produced. A later rule with a
     * higher priority number never overrides an earlier one, so changing the order of RULES
     * changes behaviour.
     */
    public static VillagerDecision evaluate(VillagerContextSnapshot context) {
        for (DecisionRule rule : RULES) {
            Optional<VillagerDecision> decision = rule.evaluate(context);
            if (decision.isPresent()) {
                return decision.get();
            }
        }
        // Returns a non-null decision even if no rule in RULES yields one.
        return VillagerDecision.idle("Fallback idle decision");
    }

    /**
     * Handles fleeing, shelter, critical hunger and curfew, checked in that order. Danger-driven
     * fleeing therefore beats eating, and eating beats lockdown sheltering.
     */
    private static Optional<VillagerDecision> surviveRule(VillagerContextSnapshot context) {
        VillageProfile village = context.villageProfile();
        AlertLevel alertLevel = village.alertLevel();
        boolean directiveLockdown = isDirective(village, "lockdown");
        boolean panicProne = context.hasTrait(PersonalityTrait.PANIC_PRONE);
        boolean prudent = context.hasTrait(PersonalityTrait.PRUDENT);
        boolean resilient = context.hasTrait(PersonalityTrait.RESILIENT);
        boolean fragile = context.hasTrait(PersonalityTrait.FRAGILE);
        boolean nightLockdown = village.nightLockdownActive();
        boolean activeAttack = village.attackOngoing();
        // Post-attack retreat only counts once postAttackPrudence reaches 55.
        boolean postAttackCaution = village.postAttackPrudence() >= 55;

        // The nested ternary gives PANIC_PRONE precedence over PRUDENT, and PRUDENT over
        // RESILIENT, so a panic-prone and resilient villager gets 0.50. FRAGILE then lowers any of
        // these: panic-prone plus fragile gives 0.50 - 0.08 = 0.42, resilient plus fragile gives
        // 0.70.
        double fleeThreshold = panicProne
            ? 0.50D
            : prudent ? 0.60D : resilient ? 0.78D : 0.70D;
        if (fragile) {
            fleeThreshold -= 0.08D;
        }

        // The 0.35 floor only matters if the threshold ever drops below it. With the default 0.70
        // a danger score of 0.69 is not high danger, while 0.70 is.
        boolean highDanger = context.dangerScore() >= Math.max(0.35D, fleeThreshold);
        boolean hungerCritical = context.hungerProxy() >= 0.70D;
        boolean collapse = alertLevel.isAtLeast(AlertLevel.COLLAPSE) || village.stabilityScore() <= 20;
        // Combat-assigned villagers (guards, defense or scouting duty) are excluded from the
        // retreat checks below but still flee on collapse or high danger.
        boolean combatAssigned = context.role() == com.jaltevia.customs.villagersoverhaul.model.VillagerRole.GUARD
            || context.duty() == VillageDuty.DEFENSE
            || context.duty() == VillageDuty.SCOUTING;
        boolean nonCombatant = !combatAssigned;
        // Only nervous personalities retreat from caution. Example: a prudent non-combatant has
        // threshold 0.60, so 0.60 - 0.08 = 0.52 is raised to the 0.54 floor, and a danger score of
        // 0.54 triggers retreat.
        boolean cautionRetreat = postAttackCaution
            && nonCombatant
            && context.dangerScore() >= Math.max(0.54D, fleeThreshold - 0.08D)
            && (panicProne || prudent || fragile);
        // During an attack a non-combatant retreats at RAID alert regardless of danger score.
        // Otherwise the score must reach max(0.60, threshold): 0.70 by default, 0.60 for a
        // panic-prone villager.
        boolean activeAttackRetreat = activeAttack
            && nonCombatant
            && (alertLevel.isAtLeast(AlertLevel.RAID) || context.dangerScore() >= Math.max(0.60D, fleeThreshold));

        if (collapse || highDanger || activeAttackRetreat || cautionRetreat) {
            // The remembered safe position is preferred, then home, then the villager's own
            // position. Any present position turns the retreat into FLEEING at priority 100.
            class_2338 target = firstPresent(context.memory().safePos(), context.homePos(), context.villagerPos()).orElse(null);
            if (target != null) {
                return Optional.of(new VillagerDecision(
                    VillagerGlobalState.FLEEING,
                    "Survival rule: danger is high, move to safety",
                    Optional.of(target),
                    100
                ));
            }
            // Reaching here means safePos, homePos and villagerPos were all empty, so this
            // firstPresent also yields Optional.empty() and the decision carries no target.
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.SEEKING_SHELTER,
                "Survival rule: no safe position remembered, seek shelter",
                firstPresent(context.homePos(), context.villagerPos()),
                95
            ));
        }

        // Either the villager's own hunger (0.70 or more) or a village-wide food-critical score
        // sends it to eat, aiming at known food first, then the work position.
        if (hungerCritical || village.needsScores().isFoodCritical()) {
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.EATING,
                "Survival rule: food is critical",
                firstPresent(context.memory().knownFoodPos(), context.workPos()),
                90
            ));
        }

        // Both the night lockdown flag and a "lockdown" directive trigger curfew. Guards, and
        // everyone once alert is at least DANGER, get no decision here, so defendOrSupportRule can
        // assign them combat roles instead.
        if (nightLockdown || directiveLockdown) {
            if (alertLevel.isAtLeast(AlertLevel.DANGER) || context.role() == com.jaltevia.customs.villagersoverhaul.model.VillagerRole.GUARD) {
                return Optional.empty();
            }
            // A directive lockdown ranks slightly above the automatic night lockdown (80 versus
            // 74).
            int priority = directiveLockdown ? 80 : 74;
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.SEEKING_SHELTER,
                "Curfew rule: civilians remain sheltered during lockdown",
                firstPresent(context.memory().safePos(), context.homePos(), village.centerPos()),
                priority
            ));
        }

        return Optional.empty();
    }

    /**
     * Branches are tried top to bottom and the first match returns. Medical and defense directives
     * come first, then threat-level responses, then repair, then the three patrol cases. Most
     * branches require the village to reach LEVEL_2 or LEVEL_3, so young villages fall through to
     * later rules.
     */
    private static Optional<VillagerDecision> defendOrSupportRule(VillagerContextSnapshot context) {
        VillageProfile village = context.villageProfile();
        VillageEvolutionLevel evolutionLevel = village.evolutionLevel();
        AlertLevel alertLevel = village.alertLevel();
        VillagerMemoryRecord memory = context.memory();
        VillageDuty duty = context.duty();
        boolean defenseAssigned = duty == VillageDuty.DEFENSE || duty == VillageDuty.SCOUTING;
        boolean panicProne = context.hasTrait(PersonalityTrait.PANIC_PRONE);
        boolean fragile = context.hasTrait(PersonalityTrait.FRAGILE);
        boolean disciplined = context.hasTrait(PersonalityTrait.DISCIPLINED);
        // Directional threat pressure of 16 or more only raises the normal patrol priority further
        // down.
        boolean directionalThreat = village.directionalThreatPressure() >= 16;
        boolean nightLockdown = village.nightLockdownActive();
        boolean activeAttack = village.attackOngoing();
        boolean directiveDefense = isDirective(village, "defense");
        boolean directiveMedical = isDirective(village, "medical_crisis");

        // In a medical crisis, only healer-type and supply-type villagers are captured here.
        // Everyone else falls through to the defense checks below.
        if (directiveMedical && evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2)) {
            if (context.role() == VillagerRole.HEALER || duty == VillageDuty.MEDICAL) {
                // Integer division scales urgency into a bonus capped at 14. Example: urgency 70
                // gives 70 / 7 = 10, so priority 92. Urgency 98 or more reaches the cap, giving
                // 96.
                int priority = 82 + Math.min(14, village.directiveUrgency() / 7);
                return Optional.of(new VillagerDecision(
                    VillagerGlobalState.HELPING_WOUNDED,
                    "Directive rule: healers prioritize critical support",
                    firstPresent(memory.allyInDangerPos(), memory.lastAttackPos(), village.centerPos(), context.villagerPos()),
                    Math.min(98, priority)
                ));
            }
            if (context.role() == VillagerRole.LOGISTICIAN
                || duty == VillageDuty.LOGISTICS
                || duty == VillageDuty.CIVIL_SUPPORT) {
                // Example: urgency 40 gives 40 / 8 = 5, so priority 81. The bonus caps at 12 from
                // urgency 96 upward, giving 88.
                int priority = 76 + Math.min(12, village.directiveUrgency() / 8);
                return Optional.of(new VillagerDecision(
                    VillagerGlobalState.CARRYING_SUPPLIES,
                    "Directive rule: logisticians supply medical response",
                    firstPresent(memory.allyInDangerPos(), village.centerPos(), context.villagerPos()),
                    Math.min(94, priority)
                ));
            }
        }

        // Under a defense directive, panic-prone or fragile villagers are never sent to defend,
        // even guards. They continue to the threat checks below.
        if (directiveDefense && evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2)) {
            if ((context.role() == VillagerRole.GUARD || defenseAssigned || context.hasTrait(PersonalityTrait.COURAGEOUS))
                && !panicProne
                && !fragile) {
                // Example: urgency 80 gives 80 / 8 = 10, the cap, so priority 96.
                int priority = 86 + Math.min(10, village.directiveUrgency() / 8);
                return Optional.of(new VillagerDecision(
                    VillagerGlobalState.DEFENDING,
                    "Directive rule: village strategy is active defense",
                    firstPresent(memory.lastThreatPos(), memory.lastAttackPos(), village.centerPos(), context.villagerPos()),
                    Math.min(99, priority)
                ));
            }
        }

        // A RAID alert counts on its own. A DANGER alert counts only while an attack is ongoing.
        boolean highThreat = alertLevel.isAtLeast(AlertLevel.RAID)
            || (activeAttack && alertLevel.isAtLeast(AlertLevel.DANGER));

        // At LEVEL_3 under high threat every villager gets a decision from this block, since the
        // last branch catches all remaining roles and sends them to shelter.
        if (highThreat && evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_3)) {
            if ((context.role() == VillagerRole.GUARD || defenseAssigned || context.hasTrait(PersonalityTrait.COURAGEOUS))
                && !panicProne
                && !fragile) {
                return Optional.of(new VillagerDecision(
                    VillagerGlobalState.DEFENDING,
                    activeAttack ? "Attack rule: guards hard-intercept active threats" : "Raid rule: guards hard-intercept active threats",
                    firstPresent(memory.lastThreatPos(), memory.lastAttackPos(), village.centerPos(), context.villagerPos()),
                    disciplined ? 97 : 95
                ));
            }
            // Supply carriers regroup at the village centre, then home, rather than chasing the
            // threat.
            if (context.role() == VillagerRole.LOGISTICIAN
                || duty == VillageDuty.LOGISTICS
                || duty == VillageDuty.CIVIL_SUPPORT) {
                return Optional.of(new VillagerDecision(
                    VillagerGlobalState.CARRYING_SUPPLIES,
                    "Raid rule: logisticians secure emergency supplies",
                    firstPresent(village.centerPos(), context.homePos(), context.villagerPos()),
                    88
                ));
            }
            if (duty == VillageDuty.MEDICAL) {
                return Optional.of(new VillagerDecision(
                    VillagerGlobalState.HELPING_WOUNDED,
                    "Raid rule: medical support holds near sheltered civilians",
                    firstPresent(memory.allyInDangerPos(), context.memory().safePos(), context.homePos(), village.centerPos()),
                    86
                ));
            }
            // Catch-all for remaining villagers during high threat, including fighters rejected
            // for being panic-prone or fragile.
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.SEEKING_SHELTER,
                "Raid rule: non-combatants regroup in safe positions",
                firstPresent(context.memory().safePos(), context.homePos(), village.centerPos()),
                84
            ));
        }

        // A lower-tier threat: DANGER alert, or an attack with personal danger score of at least
        // 0.65. Fighters defend at 87, or 90 if disciplined. Everyone else regroups.
        if ((alertLevel.isAtLeast(AlertLevel.DANGER)
            || (activeAttack && context.dangerScore() >= 0.65D))
            && evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_3)) {
            if ((context.role() == VillagerRole.GUARD || defenseAssigned || context.hasTrait(PersonalityTrait.COURAGEOUS))
                && !panicProne
                && !fragile) {
                return Optional.of(new VillagerDecision(
                    VillagerGlobalState.DEFENDING,
                    "Defense rule: village is under direct threat",
                    firstPresent(memory.lastThreatPos(), memory.lastAttackPos(), village.centerPos(), context.villagerPos()),
                    disciplined ? 90 : 87
                ));
            }
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.SEEKING_SHELTER,
                "Defense rule: civilians should regroup while guards defend",
                firstPresent(village.centerPos(), context.homePos()),
                80
            ));
        }

        // Applies to every role. From LEVEL_2, a safety-critical village pulls all villagers not
        // yet placed to repair at 70.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2) && village.needsScores().isSafetyCritical()) {
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.REPAIRING,
                "Support rule: village safety is low, repair basics first",
                firstPresent(village.centerPos(), context.workPos()),
                70
            ));
        }

        // Routine patrol needs either guards in the village or at least a SUSPICION alert. Unlike
        // the defend branches, fragile guards may still patrol here, while panic-prone ones may
        // not.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_3)
            && (context.role() == VillagerRole.GUARD || defenseAssigned)
            && (village.guardCount() > 0 || alertLevel.isAtLeast(AlertLevel.SUSPICION))
            && !panicProne) {
            // Directional threat adds 6 with a cap of 76. Disciplined 68 becomes 74 and the
            // default 64 becomes 70, so the cap is not reached from these bases.
            int patrolPriority = disciplined ? 68 : 64;
            if (directionalThreat) {
                patrolPriority = Math.min(76, patrolPriority + 6);
            }
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.PATROLLING,
                "Defense rule: guards patrol when the village is stable enough",
                firstPresent(memory.lastThreatPos(), memory.lastAttackPos(), village.centerPos(), context.villagerPos()),
                patrolPriority
            ));
        }

        // Only reached at LEVEL_2, or at LEVEL_3 when the patrol branch above did not match, such
        // as with no guards and a low alert.
        if (nightLockdown
            && evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2)
            && (context.role() == VillagerRole.GUARD || defenseAssigned)
            && !panicProne) {
            int priority = disciplined ? 72 : 68;
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.PATROLLING,
                "Curfew defense rule: guards secure village perimeter at night",
                firstPresent(memory.lastThreatPos(), memory.lastAttackPos(), village.centerPos(), context.villagerPos()),
                priority
            ));
        }

        if (!activeAttack
            && evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2)
            && (context.role() == VillagerRole.GUARD || defenseAssigned)
            && village.postAttackPrudence() >= 30) {
            // A quarter of postAttackPrudence is added with a cap of 84. Example: prudence 30
            // gives 66 + 7 = 73, and prudence 80 gives 86, clipped to 84.
            int priority = Math.min(84, 66 + village.postAttackPrudence() / 4);
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.PATROLLING,
                "Post-attack rule: guards maintain elevated perimeter patrol",
                firstPresent(memory.lastThreatPos(), memory.lastAttackPos(), village.centerPos(), context.villagerPos()),
                priority
            ));
        }

        return Optional.empty();
    }

    /**
     * Runs only when defence and survival produced nothing. It needs LEVEL_2, an alert below RAID,
     * and some reason to rebuild: a "rebuild" directive, at least one failed defence, or
     * postAttackPrudence of 20 or more. Only builder-type and logistician roles act here.
     */
    private static Optional<VillagerDecision> reconstructionRule(VillagerContextSnapshot context) {
        VillageProfile village = context.villageProfile();
        VillageEvolutionLevel evolutionLevel = village.evolutionLevel();
        AlertLevel alertLevel = village.alertLevel();
        VillagerMemoryRecord memory = context.memory();
        boolean directiveRebuild = isDirective(village, "rebuild");

        if (!evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2)) {
            return Optional.empty();
        }

        if (alertLevel.isAtLeast(AlertLevel.RAID)) {
            return Optional.empty();
        }

        if (!directiveRebuild
            && village.failedDefenses() <= 0
            && village.postAttackPrudence() < 20) {
            return Optional.empty();
        }

        if (context.role() == com.jaltevia.customs.villagersoverhaul.model.VillagerRole.BUILDER
            || context.role() == com.jaltevia.customs.villagersoverhaul.model.VillagerRole.BLACKSMITH) {
            // Example: a hardworking builder starts at 75. A rebuild directive with urgency 64
            // adds 64 / 8 = 8, giving 83, and the SLOW trait then subtracts 6, giving 77. The
            // floor of 60 only applies to lower totals.
            int priority = context.hasTrait(PersonalityTrait.HARDWORKING) ? 75 : 70;
            if (directiveRebuild) {
                priority += Math.min(12, village.directiveUrgency() / 8);
            }
            if (context.hasTrait(PersonalityTrait.SLOW)) {
                priority = Math.max(60, priority - 6);
            }
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.REBUILDING,
                "Reconstruction rule: builders repair post-attack damage",
                firstPresent(memory.lastAttackPos(), village.centerPos(), context.workPos(), context.villagerPos()),
                priority
            ));
        }

        if (context.role() == VillagerRole.LOGISTICIAN) {
            // Generous logisticians start at 70 instead of 66. Directive urgency adds up to 10 at
            // one point per 10 urgency, so urgency 55 adds 5.
            int priority = context.hasTrait(PersonalityTrait.GENEROUS) ? 70 : 66;
            if (directiveRebuild) {
                priority += Math.min(10, village.directiveUrgency() / 10);
            }
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.CARRYING_SUPPLIES,
                "Reconstruction rule: logisticians feed rebuild crews",
                firstPresent(village.centerPos(), memory.knownFoodPos(), context.workPos(), context.villagerPos()),
                priority
            ));
        }

        return Optional.empty();
    }

    /**
     * Assigned duties come first, then medical care, food crises, logistics, farming and general
     * work, with the first match returning. Many branches also require LEVEL_1 or LEVEL_2, and
     * anyone unmatched falls through to idleRule.
     */
    private static Optional<VillagerDecision> workAndLogisticsRule(VillagerContextSnapshot context) {
        VillageProfile village = context.villageProfile();
        VillageEvolutionLevel evolutionLevel = village.evolutionLevel();
        AlertLevel alertLevel = village.alertLevel();
        VillagerMemoryRecord memory = context.memory();
        VillageDuty duty = context.duty();
        // The stock target scales with population but never goes below 8. One villager needs 8
        // stored food, five need 30.
        boolean foodLow = village.storedFood() < Math.max(8, village.population() * 6);
        // Two or more successful defences raise the routine supply-carrying priority from 58 to
        // 62.
        boolean leadershipOnline = village.successfulDefenses() >= 2;
        boolean generous = context.hasTrait(PersonalityTrait.GENEROUS);
        boolean opportunistic = context.hasTrait(PersonalityTrait.OPPORTUNISTIC);
        boolean hardworking = context.hasTrait(PersonalityTrait.HARDWORKING);
        boolean slow = context.hasTrait(PersonalityTrait.SLOW);
        boolean directiveFood = isDirective(village, "food_crisis");
        boolean directiveMedical = isDirective(village, "medical_crisis");
        boolean activeAttack = village.attackOngoing();

        // Any villager on DEFENSE duty is always placed here from LEVEL_1, even if earlier rules
        // skipped it. It defends at 83 during DANGER or an attack, otherwise it patrols at 64.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_1) && duty == VillageDuty.DEFENSE) {
            VillagerGlobalState state = alertLevel.isAtLeast(AlertLevel.DANGER) || activeAttack
                ? VillagerGlobalState.DEFENDING
                : VillagerGlobalState.PATROLLING;
            int priority = state == VillagerGlobalState.DEFENDING ? 83 : 64;
            return Optional.of(new VillagerDecision(
                state,
                "Duty rule: assigned defense channel",
                firstPresent(memory.lastThreatPos(), memory.lastAttackPos(), village.centerPos(), context.villagerPos()),
                priority
            ));
        }

        // Repair duty is suspended during a RAID alert. In that case the villager falls through to
        // the later branches.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_1) && duty == VillageDuty.REPAIR && !alertLevel.isAtLeast(AlertLevel.RAID)) {
            int repairPriority = village.needsScores().isSafetyCritical() ? 74 : 58;
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.REPAIRING,
                "Duty rule: assigned repair channel",
                firstPresent(memory.lastAttackPos(), context.workPos(), village.centerPos(), context.villagerPos()),
                repairPriority
            ));
        }

        // Scouts stop scouting during an active attack and fall through to later branches.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_1) && duty == VillageDuty.SCOUTING && !activeAttack) {
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.PATROLLING,
                "Duty rule: assigned scouting channel",
                firstPresent(memory.lastThreatPos(), memory.lastAttackPos(), village.centerPos(), context.villagerPos()),
                60
            ));
        }

        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_1) && duty == VillageDuty.CIVIL_SUPPORT && alertLevel.isAtLeast(AlertLevel.DANGER)) {
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.SEEKING_SHELTER,
                "Duty rule: civilian support stabilizes safe zones",
                firstPresent(context.memory().safePos(), context.homePos(), village.centerPos(), context.villagerPos()),
                78
            ));
        }

        // Either a medical directive or medicalUrgency of 45 or more triggers care. Example:
        // medicalUrgency 45 with lower directive urgency gives 80 + 45 / 7 = 86.
        if ((directiveMedical || village.medicalUrgency() >= 45)
            && evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2)
            && (context.role() == VillagerRole.HEALER || duty == VillageDuty.MEDICAL)) {
            int priority = 80 + Math.min(14, Math.max(village.directiveUrgency(), village.medicalUrgency()) / 7);
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.HELPING_WOUNDED,
                "Medical rule: healer assists injured villagers first",
                firstPresent(memory.allyInDangerPos(), village.centerPos(), context.villagerPos()),
                Math.min(98, priority)
            ));
        }

        // A food-crisis directive pulls farmers and logisticians to gather before the ordinary
        // shortage checks. Example: urgency 50 gives 84 + 5 = 89, or 83 if SLOW. The 72 floor only
        // binds for lower totals.
        if (directiveFood && evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_1)) {
            if (context.role() == VillagerRole.LOGISTICIAN
                || context.role() == VillagerRole.FARMER
                || duty == VillageDuty.LOGISTICS
                || duty == VillageDuty.AGRICULTURE) {
                int priority = 84 + Math.min(12, village.directiveUrgency() / 10);
                if (slow) {
                    priority = Math.max(72, priority - 6);
                }
                return Optional.of(new VillagerDecision(
                    VillagerGlobalState.GATHERING,
                    "Directive rule: village strategy is emergency food recovery",
                    firstPresent(memory.knownFoodPos(), context.workPos(), context.villagerPos()),
                    Math.min(98, priority)
                ));
            }
        }

        // This shortage test uses the stored-food versus population measure, not the needs score.
        // Opportunistic logisticians get 86, others 82, and SLOW lowers 82 to 76.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2) && (context.role() == VillagerRole.LOGISTICIAN || duty == VillageDuty.LOGISTICS) && foodLow) {
            int priority = opportunistic ? 86 : 82;
            if (slow) {
                priority = Math.max(72, priority - 6);
            }
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.GATHERING,
                "Logistics rule: hard food shortage response",
                firstPresent(memory.knownFoodPos(), context.workPos(), context.villagerPos()),
                priority
            ));
        }

        // Logistics and civil-support villagers redistribute during a DANGER alert when no
        // shortage branch matched first.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2)
            && (context.role() == VillagerRole.LOGISTICIAN || duty == VillageDuty.LOGISTICS || duty == VillageDuty.CIVIL_SUPPORT)
            && alertLevel.isAtLeast(AlertLevel.DANGER)) {
            int priority = generous ? 82 : 78;
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.CARRYING_SUPPLIES,
                "Logistics rule: emergency redistribution during danger",
                firstPresent(village.centerPos(), context.homePos(), memory.knownFoodPos(), context.villagerPos()),
                priority
            ));
        }

        // This shortage test uses the needs score rather than stored food, and gives a lower
        // priority than the hard-shortage branch above.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2)
            && (context.role() == VillagerRole.LOGISTICIAN || duty == VillageDuty.LOGISTICS)
            && village.needsScores().isFoodCritical()) {
            int priority = opportunistic ? 76 : 72;
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.GATHERING,
                "Logistics rule: food shortage response",
                firstPresent(memory.knownFoodPos(), context.workPos(), context.villagerPos()),
                priority
            ));
        }

        // Every remaining logistics villager at LEVEL_2 ends here, so the farming branches below
        // never see them.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2)
            && (context.role() == VillagerRole.LOGISTICIAN || duty == VillageDuty.LOGISTICS)) {
            int priority = leadershipOnline ? 62 : 58;
            if (generous) {
                priority += 3;
            }
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.CARRYING_SUPPLIES,
                "Logistics rule: move supplies to storage",
                firstPresent(memory.knownFoodPos(), village.centerPos(), context.workPos(), context.villagerPos()),
                priority
            ));
        }

        // When food is critical, this branch matches villagers of any role at LEVEL_1 or higher
        // that reach it, not just farmers.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_1)
            && (context.role() == VillagerRole.FARMER || duty == VillageDuty.AGRICULTURE || village.needsScores().isFoodCritical())) {
            // Example: a slow hardworking farmer with no food crisis gets 45 + 6 - 6 = 45. A slow
            // farmer alone gets 39, and the floor of 36 is never reached from these values.
            int priority = village.needsScores().isFoodCritical() ? 60 : 45;
            if (opportunistic || hardworking) {
                priority += 6;
            }
            if (slow) {
                priority = Math.max(36, priority - 6);
            }
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.GATHERING,
                "Work rule: food production is the priority",
                firstPresent(memory.knownFoodPos(), context.workPos(), context.villagerPos()),
                priority
            ));
        }

        // Ordinary tasks for builders, blacksmiths and repair duty, at a low priority of 40.
        // Repair-duty villagers only reach this when the repair branch above skipped them during a
        // RAID alert.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_2)
            && (context.role() == VillagerRole.BUILDER
            || context.role() == VillagerRole.BLACKSMITH
            || duty == VillageDuty.REPAIR)) {
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.WORKING,
                "Work rule: do the assigned village task",
                firstPresent(context.workPos(), context.villagerPos()),
                40
            ));
        }

        // A low-urgency fallback for healers at LEVEL_3 when no medical urgency or directive
        // triggered the earlier medical branch.
        if (evolutionLevel.isAtLeast(VillageEvolutionLevel.LEVEL_3)
            && (context.role() == VillagerRole.HEALER || duty == VillageDuty.MEDICAL)) {
            return Optional.of(new VillagerDecision(
                VillagerGlobalState.HELPING_WOUNDED,
                "Social rule: support injured villagers when possible",
                firstPresent(village.centerPos(), context.villagerPos()),
                55
            ));
        }

        return Optional.empty();
    }

    /**
     * Always returns a decision at priority 1 targeting the villager's own position, so the chain
     * ends here when every other rule passes. Only the reason text depends on whether LEVEL_1 is
     * reached.
     */
    private static Optional<VillagerDecision> idleRule(VillagerContextSnapshot context) {
        VillageProfile village = context.villageProfile();
        return Optional.of(new VillagerDecision(
            VillagerGlobalState.IDLE,
            village.evolutionLevel().isAtLeast(VillageEvolutionLevel.LEVEL_1)
                ? "Idle rule: no higher priority task selected"
                : "Idle rule: vanilla-like fallback",
            context.villagerPos(),
            1
        ));
    }

    /**
     * Null entries and empty Optionals are skipped alike. The first present argument is returned
     * as is, and an all-empty or zero-length argument list yields Optional.empty().
     */
    @SafeVarargs
    private static Optional<class_2338> firstPresent(Optional<class_2338>... options) {
        for (Optional<class_2338> option : options) {
            if (option != null && option.isPresent()) {
                return option;
            }
        }
        return Optional.empty();
    }

    /**
     * Returns false for a null village or a null or blank directive name. Otherwise it is an
     * exact, case-sensitive match, and a null activeDirective() compares as not equal.
     */
    private static boolean isDirective(VillageProfile village, String directive) {
        return village != null
            && directive != null
            && !directive.isBlank()
            && directive.equals(village.activeDirective());
    }

    /**
     * Contract for one rule in RULES: return a decision to stop the chain, or Optional.empty() to
     * let the next rule run.
     */
    @FunctionalInterface
    private interface DecisionRule {
        Optional<VillagerDecision> evaluate(VillagerContextSnapshot context);
    }
}
