/*
 * Plays a chain of FBX clips for each block animation state on a model's bones, and crossfades
 * when the state changes. Each update first records any state change by moving the current state,
 * chain index and time into the previous slots. It then advances the current chain's time, the
 * previous clip's time and the blend weight, and finally writes skin matrices. During a blend, the
 * current pose is evaluated, copied, overwritten by the previous pose and then interpolated back
 * toward the copy. All playback state lives in fields, so each call continues from the times and
 * indices left by the last one.
 */
package com.jaltevia.customs.fbxmoffler.animation.block;

import com.jaltevia.customs.fbxmoffler.animation.AnimationTransitionProfile;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

public final class BlockAnimationController {
    /**
     * The state whose chain plays now and the state being faded out both start at REDSTONE_OFF, so
     * an OFF input on the first call causes no transition.
     */
    private BlockAnimationState currentState = BlockAnimationState.REDSTONE_OFF;
    private BlockAnimationState previousState = BlockAnimationState.REDSTONE_OFF;

    /**
     * The outgoing state's index is read back through clipAt, which clamps it to the chain's
     * length at read time.
     */
    private int currentChainIndex = 0;
    private int previousChainIndex = 0;

    private double currentTimeTicks = 0.0;
    private double previousTimeTicks = 0.0;

    /**
     * Weight of the current pose in a blend: 0 at the start of a timed transition and 1 when no
     * blend is running, which is why every blending branch checks blendFactor < 1.
     */
    private double blendFactor = 1.0;
    private double blendElapsedSeconds = 0.0;
    private AnimationTransitionProfile activeTransition = AnimationTransitionProfile.DEFAULT;

    public void update(
            FBXModel model,
            Map<BlockAnimationState, List<StateAnimationEntry>> stateAnimations,
            Map<BlockAnimationState, AnimationTransitionProfile> stateTransitions,
            BlockAnimationState newState,
            double deltaSeconds
    ) {
        if (newState == null) {
            newState = BlockAnimationState.REDSTONE_OFF;
        }

        // Setting the same state again restarts nothing; only a real change saves the outgoing
        // position so the old clip keeps playing from there while it fades.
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
            // A zero or negative transition duration snaps straight to the new state; otherwise
            // the blend starts from the full previous pose.
            blendFactor = activeTransition.durationSeconds() <= 0.0f ? 1.0 : 0.0;
        }

        List<StateAnimationEntry> currentChain = resolveAnimChain(stateAnimations, currentState);
        List<StateAnimationEntry> previousChain = resolveAnimChain(stateAnimations, previousState);

        StateAnimationEntry currentEntry = currentClip(currentChain, true);
        StateAnimationEntry previousEntry = clipAt(previousChain, previousChainIndex);

        FBXAnimation currentAnim = currentEntry != null ? currentEntry.animation() : null;
        FBXAnimation previousAnim = previousEntry != null ? previousEntry.animation() : null;

        if (currentAnim != null) {
            // Ticks advance by seconds × ticksPerSecond × playRate; for example, 0.05 s at 30
            // ticks per second and rate 2 adds 3 ticks, and advanceCurrentChain then moves on to
            // later clips if this overshoots.
            currentTimeTicks += deltaSeconds * currentAnim.ticksPerSecond * currentEntry.playRate();
            currentEntry = advanceCurrentChain(currentChain);
            currentAnim = currentEntry != null ? currentEntry.animation() : null;
        }

        // The outgoing clip advances only while a blend runs; past its end it holds at the last
        // tick when loopOnEnd is set and wraps by modulo otherwise, the same rule applied to a
        // chain's last clip.
        if (previousAnim != null && blendFactor < 1.0) {
            previousTimeTicks += deltaSeconds * previousAnim.ticksPerSecond * previousEntry.playRate();
            if (previousAnim.durationTicks > 0.0 && previousTimeTicks > previousAnim.durationTicks) {
                if (previousEntry.loopOnEnd()) {
                    previousTimeTicks = previousAnim.durationTicks;
                } else {
                    previousTimeTicks %= previousAnim.durationTicks;
                }
            }
        }

        if (blendFactor < 1.0) {
            float duration = activeTransition.durationSeconds();
            if (duration <= 0.0f) {
                blendFactor = 1.0;
            } else {
                blendElapsedSeconds += deltaSeconds;
                // Linear progress, capped at 1, is shaped by the profile's mode and exponent; with
                // a 0.5 s transition and 0.1 s frames the raw value goes 0.2, 0.4 and so on up to
                // 1.0, and blending continues while the shaped value stays below 1.
                float rawAlpha = (float) Math.min(1.0, blendElapsedSeconds / duration);
                blendFactor = activeTransition.mode().apply(rawAlpha, activeTransition.blendExponent());
            }
        }

        if (currentAnim != null && currentEntry != null) {
            // looping is passed as the negation of loopOnEnd, so a clip with loopOnEnd set is
            // clamped to its range instead of wrapped.
            double currentEvalTicks = evaluateTicks(currentAnim, currentTimeTicks, currentEntry.reversed(), !currentEntry.loopOnEnd());
            currentAnim.evaluate(currentEvalTicks, model.bones, model.globalInverseTransform, currentEntry.lockInPlace());

            if (blendFactor < 1.0 && previousAnim != null && previousEntry != null) {
                // Snapshot the current pose, evaluate the previous one, then blend toward the snapshot.
                Matrix4f[] current = captureSkinMatrices(model.bones);
                double previousEvalTicks = evaluateTicks(previousAnim, previousTimeTicks, previousEntry.reversed(), !previousEntry.loopOnEnd());
                previousAnim.evaluate(previousEvalTicks, model.bones, model.globalInverseTransform, previousEntry.lockInPlace());

                float bf = (float) blendFactor;
                for (int i = 0; i < model.bones.length; i++) {
                    // bf 0 leaves the previous pose and bf 1 gives the snapshot of the current
                    // one.
                    model.bones[i].skinMatrix.lerp(current[i], bf);
                }
            }
            return;
        }

        // With no playable clip for the current state, every skin matrix is reset to identity.
        for (Bone b : model.bones) {
            b.skinMatrix.identity();
        }
    }

    /**
     * Carries overshoot from one clip into the next: with clips of 40 and 60 ticks and time 50, it
     * subtracts 40, moves to index 1 and resumes at tick 10. A clip without positive duration, or
     * the last clip, stops the walk, and the last clip holds or wraps by loopOnEnd. The method
     * returns null when the next entry has no animation.
     */
    private StateAnimationEntry advanceCurrentChain(List<StateAnimationEntry> chain) {
        StateAnimationEntry current = currentClip(chain, true);
        while (current != null && current.animation() != null) {
            FBXAnimation currentAnim = current.animation();
            if (currentAnim.durationTicks <= 0.0) {
                return current;
            }
            if (currentTimeTicks < currentAnim.durationTicks) {
                return current;
            }

            boolean last = currentChainIndex >= chain.size() - 1;
            if (last) {
                if (current.loopOnEnd()) {
                    currentTimeTicks = currentAnim.durationTicks;
                } else {
                    currentTimeTicks %= currentAnim.durationTicks;
                }
                return current;
            }

            currentTimeTicks -= currentAnim.durationTicks;
            currentChainIndex++;
            current = currentClip(chain, true);
            if (current == null || current.animation() == null) {
                return null;
            }
        }
        return null;
    }

    /**
     * A negative index is read as 0 without being stored; with allowClamp, which every call here
     * passes, an index past the end is pulled back to the last entry and written to
     * currentChainIndex.
     */
    private StateAnimationEntry currentClip(List<StateAnimationEntry> chain, boolean allowClamp) {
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
     * Clamps idx into the chain's current range without changing any field, since the previous
     * chain is looked up from the map again on each call.
     */
    private static StateAnimationEntry clipAt(List<StateAnimationEntry> chain, int idx) {
        if (chain == null || chain.isEmpty()) {
            return null;
        }
        int safe = Math.max(0, Math.min(idx, chain.size() - 1));
        return chain.get(safe);
    }

    /**
     * A missing map, state or entry all yield an empty list, which the clip lookups turn into
     * null.
     */
    private static List<StateAnimationEntry> resolveAnimChain(
            Map<BlockAnimationState, List<StateAnimationEntry>> stateAnimations,
            BlockAnimationState state
    ) {
        if (stateAnimations == null || state == null) {
            return Collections.emptyList();
        }
        List<StateAnimationEntry> chain = stateAnimations.get(state);
        return chain == null ? Collections.emptyList() : chain;
    }

    /**
     * Looping time wraps with a non-negative modulo, so 250 in a 100-tick clip gives 50; other
     * time is clamped to 0..duration. Reversal returns duration minus that time, and a wrapped 0
     * would reverse to the full duration, so it returns just under the end instead. Clips without
     * positive duration get the raw ticks.
     */
    private static double evaluateTicks(FBXAnimation animation, double playbackTicks, boolean reversed, boolean looping) {
        if (animation == null || animation.durationTicks <= 0.0) {
            return playbackTicks;
        }

        double duration = animation.durationTicks;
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
        return reversedTicks;
    }

    /**
     * Each skin matrix is copied into a new Matrix4f so that evaluating the previous clip cannot
     * overwrite the snapshot.
     */
    private static Matrix4f[] captureSkinMatrices(Bone[] bones) {
        Matrix4f[] snap = new Matrix4f[bones.length];
        for (int i = 0; i < bones.length; i++) {
            snap[i] = new Matrix4f(bones[i].skinMatrix);
        }
        return snap;
    }
}
