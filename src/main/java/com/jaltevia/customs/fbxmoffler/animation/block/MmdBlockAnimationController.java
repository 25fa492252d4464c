/*
 * Drives an MMD model's block animation from per-state chains of VMD clips, with the same state
 * tracking, chain advance and blend timing as BlockAnimationController, but with blending done
 * inside the MMD model. Each update records any state change, advances the times and the blend
 * weight, evaluates the previous clip at full weight as a saved base, then evaluates the current
 * clip at the blend weight. It can zero root translation, then runs the model's morph, node and
 * physics passes before copying the result into the base model's bones. Positions, chain indices
 * and blend progress persist in fields between calls.
 */
package com.jaltevia.customs.fbxmoffler.animation.block;

import com.jaltevia.customs.fbxmoffler.animation.AnimationTransitionProfile;
import com.jaltevia.customs.fbxmoffler.animation.MmdStateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.mmd.MMDModel;
import com.jaltevia.customs.fbxmoffler.mmd.MMDNode;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.VMDAnimation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

public final class MmdBlockAnimationController {
    private BlockAnimationState currentState = BlockAnimationState.REDSTONE_OFF;
    private BlockAnimationState previousState = BlockAnimationState.REDSTONE_OFF;

    private int currentChainIndex = 0;
    private int previousChainIndex = 0;

    private double currentTimeTicks = 0.0;
    private double previousTimeTicks = 0.0;

    private double blendFactor = 1.0;
    private double blendElapsedSeconds = 0.0;
    private AnimationTransitionProfile activeTransition = AnimationTransitionProfile.DEFAULT;

    public void update(
            MmdRuntimeBundle runtime,
            Map<BlockAnimationState, List<MmdStateAnimationEntry>> stateAnimations,
            Map<BlockAnimationState, AnimationTransitionProfile> stateTransitions,
            BlockAnimationState newState,
            double deltaSeconds
    ) {
        // A null runtime returns before anything is read, so a state change, clip times and blend
        // progress all wait for the next call that has a runtime.
        if (runtime == null) {
            return;
        }
        if (newState == null) {
            newState = BlockAnimationState.REDSTONE_OFF;
        }

        // Switching state copies the outgoing state, time and index into the previous slots and
        // restarts the new chain at index 0 and tick 0; a zero or negative transition duration
        // sets blendFactor to 1, so no blend runs.
        if (newState != currentState) {
            previousState = currentState;
            previousTimeTicks = currentTimeTicks;
            previousChainIndex = currentChainIndex;

            currentState = newState;
            currentChainIndex = 0;
            currentTimeTicks = 0.0;
            blendElapsedSeconds = 0.0;
            activeTransition = stateTransitions == null
                    ? AnimationTransitionProfile.DEFAULT
                    : stateTransitions.getOrDefault(currentState, AnimationTransitionProfile.DEFAULT);
            blendFactor = activeTransition.durationSeconds() <= 0.0f ? 1.0 : 0.0;
        }

        List<MmdStateAnimationEntry> currentChain = resolveAnimChain(stateAnimations, currentState);
        List<MmdStateAnimationEntry> previousChain = resolveAnimChain(stateAnimations, previousState);

        MmdStateAnimationEntry currentEntry = currentClip(currentChain, true);
        MmdStateAnimationEntry previousEntry = clipAt(previousChain, previousChainIndex);

        VMDAnimation currentAnim = currentEntry == null ? null : currentEntry.animation();
        VMDAnimation previousAnim = previousEntry == null ? null : previousEntry.animation();

        if (currentAnim != null) {
            // Ticks advance by seconds × ticksPerSecond() × playRate, so 0.1 s at 30 ticks per
            // second and rate 0.5 adds 1.5 ticks.
            currentTimeTicks += deltaSeconds * currentAnim.ticksPerSecond() * currentEntry.playRate();
            currentEntry = advanceCurrentChain(currentChain);
            currentAnim = currentEntry == null ? null : currentEntry.animation();
        }

        // The previous clip advances only during a blend; past its end it holds at the final tick
        // when loopOnEnd is set and wraps otherwise.
        if (previousAnim != null && blendFactor < 1.0) {
            previousTimeTicks += deltaSeconds * previousAnim.ticksPerSecond() * previousEntry.playRate();
            if (previousAnim.durationTicks() > 0.0 && previousTimeTicks > previousAnim.durationTicks()) {
                if (previousEntry.loopOnEnd()) {
                    previousTimeTicks = previousAnim.durationTicks();
                } else {
                    previousTimeTicks %= previousAnim.durationTicks();
                }
            }
        }

        if (blendFactor < 1.0) {
            float duration = activeTransition.durationSeconds();
            if (duration <= 0.0f) {
                blendFactor = 1.0;
            } else {
                blendElapsedSeconds += deltaSeconds;
                // Progress is elapsed time over duration, capped at 1 and shaped by the profile;
                // for a 0.25 s transition, three 0.05 s frames give a raw value of 0.6.
                float rawAlpha = (float) Math.min(1.0, blendElapsedSeconds / duration);
                blendFactor = activeTransition.mode().apply(rawAlpha, activeTransition.blendExponent());
            }
        }

        // Without a playable current clip, the MMD passes, physics included, are skipped and the
        // base model's bones are set to identity.
        if (currentAnim == null || currentEntry == null) {
            for (Bone b : runtime.baseModel().bones) {
                b.skinMatrix.identity();
            }
            return;
        }

        MMDModel model = runtime.model();
        // beginAnimation and clearBaseAnimation run on every call that gets this far, before any
        // clip is evaluated; a base pose is saved again below only while a blend runs.
        model.beginAnimation();
        model.clearBaseAnimation();

        if (blendFactor < 1.0 && previousAnim != null && previousEntry != null) {
            // Apply the previous pose as the base, then layer the current one on top with the blend weight.
            float previousEval = (float) evaluateTicks(previousAnim, previousTimeTicks, previousEntry.reversed(), !previousEntry.loopOnEnd());
            // The previous clip's root lock is applied before saveBaseAnimation, so the saved base
            // already carries it.
            previousAnim.evaluate(previousEval, 1.0f);
            if (previousEntry.lockInPlace()) {
                lockRootTranslation(model);
            }
            model.saveBaseAnimation();

            // Sample times come from evaluateTicks with looping passed as the negation of
            // loopOnEnd, then are cast to float for VMDAnimation.evaluate.
            float currentEval = (float) evaluateTicks(currentAnim, currentTimeTicks, currentEntry.reversed(), !currentEntry.loopOnEnd());
            currentAnim.evaluate(currentEval, (float) blendFactor);
        } else {
            float currentEval = (float) evaluateTicks(currentAnim, currentTimeTicks, currentEntry.reversed(), !currentEntry.loopOnEnd());
            currentAnim.evaluate(currentEval, 1.0f);
        }

        // This lock runs after the current clip's evaluation and before the morph, node and
        // physics passes.
        if (currentEntry.lockInPlace()) {
            lockRootTranslation(model);
        }

        // Order matters: morphs, node pass false, physics with this frame's delta, then node pass
        // true. The result is then copied into the base model's bones.
        model.updateMorphAnimation();
        model.updateNodeAnimation(false);
        model.updatePhysicsAnimation((float) deltaSeconds);
        model.updateNodeAnimation(true);
        model.endAnimation();
        model.syncToBaseModelBones();
    }

    /**
     * Walks forward while currentTimeTicks is at or past the active clip's duration, subtracting
     * each finished clip's length; with 30- and 90-tick clips and time 100, it ends at index 1 and
     * tick 70. A clip without positive duration stops the walk, the last clip holds at its end
     * when loopOnEnd is set or wraps otherwise, and an entry with no animation yields null.
     */
    private MmdStateAnimationEntry advanceCurrentChain(List<MmdStateAnimationEntry> chain) {
        MmdStateAnimationEntry current = currentClip(chain, true);
        while (current != null && current.animation() != null) {
            VMDAnimation currentAnim = current.animation();
            if (currentAnim.durationTicks() <= 0.0) {
                return current;
            }
            if (currentTimeTicks < currentAnim.durationTicks()) {
                return current;
            }

            boolean last = currentChainIndex >= chain.size() - 1;
            if (last) {
                if (current.loopOnEnd()) {
                    currentTimeTicks = currentAnim.durationTicks();
                } else {
                    currentTimeTicks %= currentAnim.durationTicks();
                }
                return current;
            }

            currentTimeTicks -= currentAnim.durationTicks();
            currentChainIndex++;
            current = currentClip(chain, true);
            if (current == null || current.animation() == null) {
                return null;
            }
        }
        return null;
    }

    /**
     * A negative index is read as 0; with allowClamp, passed as true by every caller here, an
     * index past the end is moved to the last entry and stored.
     */
    private MmdStateAnimationEntry currentClip(List<MmdStateAnimationEntry> chain, boolean allowClamp) {
        if (chain == null || chain.isEmpty()) {
            return null;
        }
        int idx = currentChainIndex;
        if (idx < 0) {
            idx = 0;
        }
        if (idx >= chain.size()) {
            if (!allowClamp) {
                return null;
            }
            idx = chain.size() - 1;
            currentChainIndex = idx;
        }
        return chain.get(idx);
    }

    /**
     * Clamps the saved previous index into the chain's current length without touching any field.
     */
    private static MmdStateAnimationEntry clipAt(List<MmdStateAnimationEntry> chain, int idx) {
        if (chain == null || chain.isEmpty()) {
            return null;
        }
        int safe = Math.max(0, Math.min(idx, chain.size() - 1));
        return chain.get(safe);
    }

    /**
     * A null map, a null state or no entry all give an empty list, which the clip lookups turn
     * into null.
     */
    private static List<MmdStateAnimationEntry> resolveAnimChain(
            Map<BlockAnimationState, List<MmdStateAnimationEntry>> stateAnimations,
            BlockAnimationState state
    ) {
        if (stateAnimations == null || state == null) {
            return Collections.emptyList();
        }
        List<MmdStateAnimationEntry> chain = stateAnimations.get(state);
        return chain == null ? Collections.emptyList() : chain;
    }

    /**
     * Looping time wraps with a non-negative modulo and other time is clamped to 0..duration;
     * reversed playback returns duration minus that time. A looping time that wraps to exactly 0
     * would reverse to the full duration, so it returns duration − 1e-6 instead, for example
     * 59.999999 for a 60-tick clip at tick 120.
     */
    private static double evaluateTicks(VMDAnimation animation, double playbackTicks, boolean reversed, boolean looping) {
        if (animation == null || animation.durationTicks() <= 0.0) {
            return playbackTicks;
        }

        double duration = animation.durationTicks();
        double t;
        if (looping) {
            t = playbackTicks % duration;
            if (t < 0.0) t += duration;
        } else {
            t = Math.max(0.0, Math.min(playbackTicks, duration));
        }
        if (!reversed) {
            return t;
        }

        double reversedTicks = duration - t;
        if (looping && reversedTicks >= duration) {
            return Math.max(0.0, duration - 1.0e-6);
        }
        return Math.max(0.0, reversedTicks);
    }

    // Zeroes the animated translation of every root node.
    private static void lockRootTranslation(MMDModel model) {
        for (MMDNode node : model.nodes()) {
            // A root is any node whose getParent() returns null; only those nodes get a fresh zero
            // vector, and child translations stay as animated.
            if (node.getParent() == null) {
                node.setAnimationTranslate(new Vector3f());
            }
        }
    }
}
