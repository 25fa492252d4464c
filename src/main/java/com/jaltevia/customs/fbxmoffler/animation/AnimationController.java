/*
 * Drives per-frame skeletal animation for an FBXModel. update() picks a clip chain for the
 * requested state, advances playheads, cross-fades from the previous state's pose, then overlays
 * additive layers limited to bone subtrees, writing the result into each bone's skinMatrix. A
 * state change moves the current playhead into the previous slots, looks up a directed from->to
 * chain and a transition profile, and restarts the blend. A directed chain plays once and then
 * hands off to the target state's own chain. Chains, profiles and lock-in-place flags resolve
 * through each state's fallback sequence, with FALLING folded into JUMPING throughout; additive
 * cursors persist across frames, so update() is meant to run every frame.
 */
package com.jaltevia.customs.fbxmoffler.animation;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;

/**
 * Manages animation state transitions with configurable blending.
 *
 * Transition profile is selected from the new state.
 * Supports escalating fallback when a state has no mapped clip.
 * Supports directed transitions (fromState -> toState animation chain).
 *
 * Blend uses skin matrix interpolation between previous and target state.
 */
public final class AnimationController {

    /**
     * The state whose chain is played; previousState is the one being blended out. Both always
     * hold canonical values because update() canonicalises the request before comparing and
     * assigning.
     */
    private AnimationState currentState  = AnimationState.IDLE;
    private AnimationState previousState = AnimationState.IDLE;

    /**
     * Chain index and playhead in animation ticks. On a state change the previous pair is copied
     * from the current pair, so the outgoing pose continues from where it was.
     */
    private int    currentChainIndex  = 0;
    private int    previousChainIndex = 0;
    private double currentTimeTicks   = 0;
    private double previousTimeTicks  = 0;

    /**
     * Weight of the current pose against the previous one: 0 shows only the previous pose, 1 only
     * the current, and any value below 1 means a cross-fade is running. Starting at 1 means the
     * first frame shows no blend.
     */
    private double blendFactor       = 1.0;
    /**
     * Seconds since the cross-fade started; divided by activeTransition's duration to get the raw
     * blend alpha.
     */
    private double blendElapsedSeconds = 0.0;
    /**
     * Profile of the running cross-fade, resolved from the new state, or from the target state
     * after a directed exit.
     */
    private AnimationTransitionProfile activeTransition = AnimationTransitionProfile.DEFAULT;

    /**
     * Directed chain played in place of the current state's own chain, null when none is running.
     * Its index and playhead are kept apart from currentChainIndex and currentTimeTicks, so the
     * state's chain can start fresh at t=0 once the directed chain exits.
     */
    private DirectedTransitionAnimationEntry activeDirectedTransition = null;
    private int    directedChainIndex  = 0;
    private double directedTimeTicks   = 0.0;
    /** Count of real state changes; activeDirectedStartedAtRealStateChange holds the count when the active directed transition began. */
    private long   realStateChangeCounter = 0L;
    private long   activeDirectedStartedAtRealStateChange = -1L;

    /**
     * Clip and playhead of an interrupted or finished directed transition, kept so the outgoing pose
     * can blend into the incoming state.
     */
    private StateAnimationEntry previousOverrideEntry   = null;
    private double              previousOverrideTimeTicks = 0;
    /** True for normal state chains; false for one-shot directed exit (play through once, then freeze at end). */
    private boolean             previousOverrideLoop      = true;

    /** Additive playback state per additive layer source state. */
    private final EnumMap<AnimationState, AdditivePlaybackCursor> additivePlayback =
            new EnumMap<>(AnimationState.class);

    /**
     * Per-additive-state data that outlives a frame: chain position and playhead, plus a fade from
     * blendStartWeight to blendTargetWeight over blendProfile's duration, with blendWeight being
     * the value reached so far.
     */
    private static final class AdditivePlaybackCursor {
        int chainIndex = 0;
        double timeTicks = 0.0;
        double blendElapsedSeconds = 0.0;
        float blendWeight = 0.0f;
        float blendStartWeight = 0.0f;
        float blendTargetWeight = 0.0f;
        AnimationTransitionProfile blendProfile = AnimationTransitionProfile.DEFAULT;
        AdditiveBlendPhase blendPhase = AdditiveBlendPhase.INACTIVE;
    }

    /**
     * ENTERING fades toward weight 1, ACTIVE holds 1, EXITING fades toward 0, INACTIVE contributes
     * nothing. A finished fade lands in ACTIVE or INACTIVE depending on its target weight.
     */
    private enum AdditiveBlendPhase {
        INACTIVE,
        ENTERING,
        ACTIVE,
        EXITING,
    }

    /** Blocked bones of the current clip entry. */
    private Set<String> activeBlockedBones = Set.of();

    /**
     * Winning additive layer for one bone. A higher priority beats a lower one, and on equal
     * priority the larger order, meaning the layer visited later, wins. additivePose is the
     * state's evaluated pose snapshot, indexed by bone.
     */
    private static final class BoneLayerSelection {
        final int priority;
        final int order;
        final float weight;
        final Matrix4f[] additivePose;

        BoneLayerSelection(int priority, int order, float weight, Matrix4f[] additivePose) {
            this.priority = priority;
            this.order = order;
            this.weight = weight;
            this.additivePose = additivePose;
        }
    }

    /**
     * Only these states are ever played as additive layers. EnumSet iterates them in enum
     * declaration order, which fixes both their evaluation order and the order counter used to
     * break priority ties.
     */
    private static final EnumSet<AnimationState> ADDITIVE_STATES = EnumSet.of(
            AnimationState.USING_ITEM,
            AnimationState.ATTACKING
    );

    /**
     * Call every frame. Handles state transitions, blending, time advancement.
     * Evaluates skeleton pose into bone skinMatrices.
     *
     * @param stateAnimations  external per-model state->multiple-animations mapping (may be null)
     * @param stateTransitions external per-model transition profiles (may be null)
     * @param directedTransitions external per-model fromState->toState transition chains (may be null)
     * @param newState         the requested state
     * @param deltaSeconds     seconds since last update
     */
    public void update(FBXModel model,
                       AnimationMapping mapping,
                       Map<AnimationState, List<StateAnimationEntry>> stateAnimations,
                       Map<AnimationState, Boolean> lockInPlaceMap,
                       Map<AnimationState, AnimationTransitionProfile> stateTransitions,
                       Map<String, DirectedTransitionAnimationEntry> directedTransitions,
                       AnimationState newState,
                       List<AnimationState> additiveStates,
                       Map<AnimationState, ModelPresetConfig.AdditiveStateConfig> additiveStateConfigs,
                       double deltaSeconds) {
        // FALLING is folded into JUMPING here, so switching between those two never counts as a
        // state change, and both share one chain, profile and directed key.
        AnimationState effectiveState = canonicalState(newState);

        // On a real state change the counter is bumped, the outgoing pose is preserved and
        // blending restarts. Requests equal to the current state leave all playback untouched.
        if (effectiveState != currentState) {
            realStateChangeCounter++;
            // If a directed transition was playing, keep its current clip and playhead so the
            // outgoing pose can blend from there.
            if (activeDirectedTransition != null) {
                // directedClip clamps a run-past index to the last clip. The directed playhead
                // then drives the outgoing pose, which is held at its end rather than wrapped
                // because previousOverrideLoop is false.
                StateAnimationEntry dOut = directedClip(activeDirectedTransition.chain(), true);
                if (dOut != null) {
                    previousOverrideEntry      = dOut;
                    previousOverrideTimeTicks  = directedTimeTicks;
                    previousOverrideLoop       = false;
                }
            } else {
                // Without a directed clip, the outgoing pose comes from the previous state's own
                // chain, so any leftover override is dropped.
                previousOverrideEntry = null;
                previousOverrideTimeTicks = 0.0;
                previousOverrideLoop = true;
            }

            // The previous slots take over the current playhead. These values are copied even
            // after an interrupted directed transition, but previousOverrideEntry takes precedence
            // whenever it is set.
            previousState      = currentState;
            previousTimeTicks  = currentTimeTicks;
            previousChainIndex = currentChainIndex;

            currentState       = effectiveState;
            currentChainIndex  = 0;
            currentTimeTicks   = 0.0;

            // Directed chains are keyed by the state just left and the new one; leaving FALLING
            // for IDLE looks up "JUMPING->IDLE". The counter snapshot records which state change
            // started the chain.
            activeDirectedTransition  = resolveDirectedTransition(directedTransitions, previousState, currentState);
            activeDirectedStartedAtRealStateChange = activeDirectedTransition == null ? -1L : realStateChangeCounter;
            directedChainIndex        = 0;
            directedTimeTicks         = 0.0;

            blendElapsedSeconds = 0.0;
            activeTransition    = resolveTransition(stateTransitions, currentState);
            // A profile with zero or negative duration makes the switch instant (blendFactor 1).
            // Otherwise the cross-fade starts fully on the previous pose at 0.
            blendFactor         = activeTransition.durationSeconds() <= 0.0f ? 1.0 : 0.0;

            if (activeDirectedTransition != null) {
                FBXMoffler.LOGGER.info("[FBXMoffler] Directed transition active: {} -> {} (exit={}, exitT={})",
                        activeDirectedTransition.fromState(), activeDirectedTransition.toState(),
                        activeDirectedTransition.exitInstruction(), activeDirectedTransition.exitNormalizedTime());
            }
        }

        // Resolve chains — directed overrides normal for current state
        boolean usingDirected = (activeDirectedTransition != null);
        List<StateAnimationEntry> directedChain = usingDirected
                ? activeDirectedTransition.chain()
                : Collections.emptyList();
        // While a directed chain runs it stands in for the current state's chain, so advancement
        // and exit checks use the directed index and playhead.
        List<StateAnimationEntry> currentChain = usingDirected
                ? directedChain
                : resolveAnimChain(model, mapping, stateAnimations, lockInPlaceMap, currentState);
        // The previous chain is resolved every frame, but it is only consulted when no
        // previousOverrideEntry is set.
        List<StateAnimationEntry> previousChain = resolveAnimChain(model, mapping, stateAnimations, lockInPlaceMap, previousState);

        StateAnimationEntry  currentEntry = usingDirected ? directedClip(directedChain, true) : currentClip(currentChain, true);
        // An interrupted or finished directed clip wins over the previous state's chain. clipAt
        // clamps previousChainIndex into range, so a shorter chain still yields its last clip.
        StateAnimationEntry previousEntry = previousOverrideEntry != null
                ? previousOverrideEntry
                : clipAt(previousChain, previousChainIndex);

        FBXAnimation currentAnim  = currentEntry  != null ? currentEntry.animation()  : null;
        FBXAnimation previousAnim = previousEntry  != null ? previousEntry.animation() : null;

        // Time advancement
        if (currentAnim != null) {
            if (usingDirected) {
                // Playheads advance in ticks as seconds × ticksPerSecond × playRate; 1/60 s at 30
                // ticks per second and rate 1 adds 0.5 ticks. The advance helper then crosses clip
                // boundaries and returns the clip now playing, which may differ from the one whose
                // rate was used.
                directedTimeTicks += deltaSeconds * currentAnim.ticksPerSecond * currentEntry.playRate();
                currentEntry = advanceDirectedChain(directedChain);
                currentAnim  = currentEntry != null ? currentEntry.animation() : null;
            } else {
                currentTimeTicks += deltaSeconds * currentAnim.ticksPerSecond * currentEntry.playRate();
                currentEntry = advanceCurrentChain(currentChain);
                currentAnim  = currentEntry != null ? currentEntry.animation() : null;
            }
        }
        // The outgoing pose only moves while it is still visible, so its playhead freezes once
        // blendFactor reaches 1.
        if (previousAnim != null && blendFactor < 1.0) {
            if (previousOverrideEntry != null) {
                previousOverrideTimeTicks += deltaSeconds * previousAnim.ticksPerSecond * previousEntry.playRate();
                // Zero-length clips skip the end handling entirely, which avoids a modulo by zero.
                if (previousAnim.durationTicks > 0) {
                    if (previousOverrideLoop) {
                        if (previousOverrideTimeTicks > previousAnim.durationTicks) {
                            if (previousEntry.loopOnEnd()) {
                                previousOverrideTimeTicks = previousAnim.durationTicks;
                            } else {
                                previousOverrideTimeTicks %= previousAnim.durationTicks;
                            }
                        }
                    } else if (previousOverrideTimeTicks > previousAnim.durationTicks) {
                        // A one-shot directed exit clip stops on its final frame instead of
                        // wrapping.
                        previousOverrideTimeTicks = previousAnim.durationTicks;
                    }
                }
            } else {
                // Without an override, the previous playhead stays within its current clip: it
                // never steps to the next chain entry and only holds or wraps at the clip end.
                // With loopOnEnd false, 45 ticks on a 40-tick clip becomes 5.
                previousTimeTicks += deltaSeconds * previousAnim.ticksPerSecond * previousEntry.playRate();
                if (previousAnim.durationTicks > 0 && previousTimeTicks > previousAnim.durationTicks) {
                    if (previousEntry.loopOnEnd()) {
                        previousTimeTicks = previousAnim.durationTicks;
                    } else {
                        previousTimeTicks %= previousAnim.durationTicks;
                    }
                }
            }
        }

        // Directed exit: the current state's chain restarts at t=0 and blends from the directed clip.
        if (usingDirected && currentEntry != null
                && shouldExitDirectedTransition(currentEntry, activeDirectedTransition, directedChain)) {
            // The finished directed clip becomes the outgoing override at its current playhead and
            // is held rather than looped. The target chain therefore fades in from the directed
            // pose, not from the state that preceded the transition.
            DirectedTransitionAnimationEntry completedTransition = activeDirectedTransition;
            previousOverrideEntry     = currentEntry;
            previousOverrideTimeTicks = directedTimeTicks;
            previousEntry             = currentEntry;
            previousAnim              = currentEntry.animation();
            previousOverrideLoop      = false;

            // If a real target-state change happened while this directed transition was running,
            // do not resync back to an older transition target.
            AnimationState transitionToState = canonicalState(completedTransition.toState());
            // Compares the counter against the snapshot taken when this directed chain began.
            // currentState is reassigned only when no later state change was recorded and the
            // caller still requests the transition's target.
            boolean realStateChangedAfterDirectedStarted = activeDirectedStartedAtRealStateChange >= 0
                    && realStateChangeCounter > activeDirectedStartedAtRealStateChange;
            boolean applyDirectedExitStateSync = !realStateChangedAfterDirectedStarted
                    && effectiveState == transitionToState;
            if (applyDirectedExitStateSync) {
                // The previous slots are overwritten with the current ones. Because
                // previousOverrideEntry was just set, the blend source remains the directed clip.
                previousState      = currentState;
                previousTimeTicks  = currentTimeTicks;
                previousChainIndex = currentChainIndex;
                currentState       = transitionToState;
            }

            // Clearing the directed fields and resetting the current index and playhead makes the
            // target state's chain start at its first clip at t=0.
            activeDirectedTransition       = null;
            activeDirectedStartedAtRealStateChange = -1L;
            directedChainIndex             = 0;
            directedTimeTicks              = 0.0;
            currentChainIndex              = 0;
            currentTimeTicks               = 0.0;
            blendElapsedSeconds            = 0.0;
            // Blend into the current state using its transition profile; zero duration plays it immediately.
            activeTransition               = resolveTransition(stateTransitions, currentState);
            blendFactor                    = activeTransition.durationSeconds() <= 0.0f ? 1.0 : 0.0;

            // The chain is re-resolved for the possibly synced state, so this frame's evaluation
            // already uses the state's own clip. With usingDirected false, evaluation reads
            // currentTimeTicks.
            currentChain  = resolveAnimChain(model, mapping, stateAnimations, lockInPlaceMap, currentState);
            currentEntry  = currentClip(currentChain, true);
            currentAnim   = currentEntry != null ? currentEntry.animation() : null;
            usingDirected = false;
        }

        // Blend factor advance (normal transitions)
        if (blendFactor < 1.0) {
            // Blend alpha is elapsed time over duration, capped at 1, then shaped by the profile's
            // mode and exponent. For example, 0.05 s elapsed of 0.2 s gives a raw alpha of 0.25
            // before shaping.
            float duration = activeTransition.durationSeconds();
            if (duration <= 0.0f) {
                blendFactor = 1.0;
            } else {
                blendElapsedSeconds += deltaSeconds;
                float rawAlpha = (float) Math.min(1.0, blendElapsedSeconds / duration);
                blendFactor = activeTransition.mode().apply(rawAlpha, activeTransition.blendExponent());
            }
        }
        // Once the cross-fade ends, the override clip is no longer needed. Clearing it means the
        // next state change blends from the previous state's chain unless a new directed clip is
        // captured.
        if (blendFactor >= 1.0) {
            previousOverrideEntry = null;
            previousOverrideTimeTicks = 0.0;
            previousOverrideLoop = true;
        }

        // Evaluate skeleton pose and extract skinMatrices
        if (currentAnim != null && currentEntry != null) {
            // Blocked bones come from whichever clip is evaluated this frame and are exposed
            // through activeBlockedBones().
            activeBlockedBones = currentEntry.blockedBones();

            // Evaluate current animation into live bone local transforms
            double currentEvalTicks = evaluateTicks(
                    currentAnim,
                    usingDirected ? directedTimeTicks : currentTimeTicks,
                    currentEntry.reversed(),
                    !usingDirected && !currentEntry.loopOnEnd()
            );
            // Directed clips are always clamped, while a state clip wraps only when loopOnEnd is
            // false, matching the hold-or-wrap choice in advanceCurrentChain.
            currentAnim.evaluate(currentEvalTicks, model.bones, model.globalInverseTransform, currentEntry.lockInPlace());

            // Both poses share the same bones, so the current result is copied out before the
            // previous clip overwrites them. Afterwards skinMatrix holds the previous pose and is
            // lerped toward the copy.
            if (blendFactor < 1.0 && previousAnim != null && previousEntry != null) {
                // Snapshot current pose skin matrices before we overwrite
                Matrix4f[] current = captureSkinMatrices(model.bones);

                // Evaluate previous animation into live bone local transforms
                double previousEvalTicks = evaluateTicks(
                    previousAnim,
                    previousOverrideEntry != null ? previousOverrideTimeTicks : previousTimeTicks,
                    previousEntry.reversed(),
                    (previousOverrideEntry == null || previousOverrideLoop) && !previousEntry.loopOnEnd()
                );
                previousAnim.evaluate(previousEvalTicks, model.bones, model.globalInverseTransform, previousEntry.lockInPlace());

                float bf = (float) blendFactor;
                for (int i = 0; i < model.bones.length; i++) {
                    // Component-wise lerp by blendFactor: at 0.25 the result is 75% previous pose
                    // and 25% current. Matrices are interpolated entry by entry, not decomposed
                    // into rotation and translation.
                    model.bones[i].skinMatrix.lerp(current[i], bf);
                }
            }

            // Additive layers run only after the base pose, including any cross-fade, is final.
            // They use currentState, which the directed exit above may have just changed.
            applyAdditives(model, mapping, stateAnimations, lockInPlaceMap, currentState, additiveStates, additiveStateConfigs, deltaSeconds);
        } else {
            activeBlockedBones = Set.of();
            // No animation — identity matrices
            for (Bone b : model.bones) {
                // With no clip to evaluate, every bone falls back to an identity skin matrix, and
                // no bones are reported as blocked.
                b.skinMatrix.identity();
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    public AnimationState getCurrentState()              { return currentState; }
    public Set<String> activeBlockedBones()              { return activeBlockedBones; }

    /**
     * Moves the current playhead across clip boundaries. While the playhead is at or past the end
     * of a non-last clip, that clip's length is subtracted and the index steps on: with clips A
     * (30 ticks) and B (20 ticks), 35 ticks on A becomes 5 ticks on B. On the last clip the
     * playhead holds at the end when loopOnEnd is set and otherwise wraps by its length. A
     * zero-length clip stops the walk with the playhead unchanged.
     */
    private StateAnimationEntry advanceCurrentChain(List<StateAnimationEntry> chain) {
        StateAnimationEntry current = currentClip(chain, true);
        if (current == null || current.animation() == null) return null;

        FBXAnimation currentAnim = current.animation();
        while (!(currentAnim.durationTicks <= 0)) {
            if (currentTimeTicks < currentAnim.durationTicks) {
                break;
            }
            boolean last = currentChainIndex >= chain.size() - 1;
            if (last) {
                if (current.loopOnEnd()) {
                    currentTimeTicks = currentAnim.durationTicks;
                } else {
                    currentTimeTicks %= currentAnim.durationTicks;
                }
                break;
            }
            currentTimeTicks -= currentAnim.durationTicks;
            currentChainIndex++;
            current = currentClip(chain, true);
            if (current == null || current.animation() == null) return null;
            currentAnim = current.animation();
        }
        return current;
    }

    /**
     * Returns the clip at currentChainIndex. A negative index reads clip 0 without being stored.
     * An index past the end is clamped to the last clip and written back when allowClamp is true,
     * and yields null otherwise. Null or empty chains yield null.
     */
    private StateAnimationEntry currentClip(List<StateAnimationEntry> chain, boolean allowClamp) {
        if (chain == null || chain.isEmpty()) return null;
        int idx = currentChainIndex;
        if (idx < 0) idx = 0;
        if (idx >= chain.size()) {
            if (!allowClamp) return null;
            idx = chain.size() - 1;
            currentChainIndex = idx;
        }
        return chain.get(idx);
    }

    /**
     * Same clamping as currentClip, applied to directedChainIndex.
     */
    private StateAnimationEntry directedClip(List<StateAnimationEntry> chain, boolean allowClamp) {
        if (chain == null || chain.isEmpty()) return null;
        int idx = directedChainIndex;
        if (idx < 0) idx = 0;
        if (idx >= chain.size()) {
            if (!allowClamp) return null;
            idx = chain.size() - 1;
            directedChainIndex = idx;
        }
        return chain.get(idx);
    }

    /**
     * Read-only lookup that clamps the index into [0, size-1] without touching any stored index;
     * index 5 in a 3-clip chain returns the third clip.
     */
    private static StateAnimationEntry clipAt(List<StateAnimationEntry> chain, int idx) {
        if (chain == null || chain.isEmpty()) return null;
        int safe = Math.max(0, Math.min(idx, chain.size() - 1));
        return chain.get(safe);
    }

    /**
     * Unlike the state chains, a directed chain never wraps. It steps through clips as their
     * lengths are consumed, stops on the last one, and clamps the playhead to that clip's end, so
     * the exit check can observe t equal to the duration. A zero-length clip pins the playhead to
     * 0.
     */
    private StateAnimationEntry advanceDirectedChain(List<StateAnimationEntry> chain) {
        StateAnimationEntry current = directedClip(chain, true);
        if (current == null || current.animation() == null) return null;

        FBXAnimation currentAnim = current.animation();
        while (currentAnim.durationTicks > 0 && directedTimeTicks >= currentAnim.durationTicks) {
            boolean last = directedChainIndex >= chain.size() - 1;
            if (last) break;
            directedTimeTicks -= currentAnim.durationTicks;
            directedChainIndex++;
            current = directedClip(chain, true);
            if (current == null || current.animation() == null) return null;
            currentAnim = current.animation();
        }

        if (currentAnim != null && currentAnim.durationTicks > 0 && directedTimeTicks > currentAnim.durationTicks) {
            directedTimeTicks = currentAnim.durationTicks;
        } else if (currentAnim != null && currentAnim.durationTicks <= 0) {
            directedTimeTicks = 0.0;
        }
        return current;
    }

    /**
     * Returns an entry only when one is configured for the canonical from->to key and its chain
     * has at least one clip, so callers can rely on a non-empty chain.
     */
    private static DirectedTransitionAnimationEntry resolveDirectedTransition(
            Map<String, DirectedTransitionAnimationEntry> directedTransitions,
            AnimationState fromState,
            AnimationState toState
    ) {
        if (directedTransitions == null || directedTransitions.isEmpty()) return null;
        String key = directedTransitionKey(fromState, toState);
        DirectedTransitionAnimationEntry entry = directedTransitions.get(key);
        return (entry != null && entry.chain() != null && !entry.chain().isEmpty()) ? entry : null;
    }

    /**
     * Joins canonical enum names with "->"; IDLE and FALLING give "IDLE->JUMPING".
     */
    private static String directedTransitionKey(AnimationState fromState, AnimationState toState) {
        return canonicalState(fromState).name() + "->" + canonicalState(toState).name();
    }

    private boolean shouldExitDirectedTransition(
            StateAnimationEntry currentEntry,
            DirectedTransitionAnimationEntry transition,
            List<StateAnimationEntry> directedChain
    ) {
        // Missing clip data exits at once, so playback cannot stall on a directed chain it cannot
        // evaluate.
        if (currentEntry == null || currentEntry.animation() == null || transition == null) return true;
        // Earlier segments of a multi-clip directed chain should not trigger late-chain exit instructions
        // (e.g. ON_NORMALIZED_TIME meant for the final clip).
        if (!isLastDirectedClip(directedChain)) return false;

        FBXAnimation animation = currentEntry.animation();
        // A zero-length final clip also exits immediately.
        if (animation.durationTicks <= 0) return true;
        // The playhead is clamped to the clip, so normalised time stays within 0..1. With
        // ON_NORMALIZED_TIME, 30 ticks of a 40-tick clip gives 0.75, which exits when the
        // sanitised threshold is 0.75 or less. Any other instruction, or none, waits for the full
        // clip.
        double t = Math.max(0.0, Math.min(directedTimeTicks, animation.durationTicks));

        TransitionExitInstruction instruction = transition.exitInstruction() == null
                ? TransitionExitInstruction.ON_ANIM_END
                : transition.exitInstruction();
        if (instruction == TransitionExitInstruction.ON_NORMALIZED_TIME) {
            float threshold = DirectedTransitionAnimationEntry.sanitizeNormalizedTime(transition.exitNormalizedTime());
            return (float) (t / animation.durationTicks) >= threshold;
        }
        return t >= animation.durationTicks;
    }

    /**
     * An empty or missing chain counts as being on its last clip.
     */
    private boolean isLastDirectedClip(List<StateAnimationEntry> directedChain) {
        if (directedChain == null || directedChain.isEmpty()) return true;
        return directedChainIndex >= directedChain.size() - 1;
    }

    /**
     * Walks the state's fallback sequence until a configured profile is found. The loop is bounded
     * by the number of enum values, so a cyclic fallback cannot spin forever, and a state that
     * falls back to itself ends the walk early. When nothing is found, DEFAULT is returned.
     */
    private static AnimationTransitionProfile resolveTransition(
            Map<AnimationState, AnimationTransitionProfile> stateTransitions,
            AnimationState state
    ) {
        AnimationState current = canonicalState(state);
        for (int guard = 0; guard < AnimationState.values().length; guard++) {
            if (stateTransitions != null) {
                AnimationTransitionProfile p = stateTransitions.get(current);
                if (p != null) return p;
            }
            AnimationState next = canonicalState(current.fallback());
            if (next == current) break;
            current = next;
        }
        return AnimationTransitionProfile.DEFAULT;
    }

    /**
     * Same bounded fallback walk as resolveTransition. Each step checks the external per-model
     * list first, then a mapped clip name that exists on the model. A mapped clip becomes a
     * one-clip chain at play rate 1, with the lock-in-place flag resolved for that fallback state.
     * An empty list means nothing was found along the whole walk.
     */
    private static List<StateAnimationEntry> resolveAnimChain(
            FBXModel model,
            AnimationMapping mapping,
            Map<AnimationState, List<StateAnimationEntry>> stateAnimations,
            Map<AnimationState, Boolean> lockInPlaceMap,
            AnimationState state
    ) {
        AnimationState current = canonicalState(state);
        for (int guard = 0; guard < AnimationState.values().length; guard++) {
            if (stateAnimations != null) {
                List<StateAnimationEntry> external = stateAnimations.get(current);
                if (external != null && !external.isEmpty()) return external;
            }

            String clipName = mapping != null ? mapping.getRaw(current) : null;
            if (clipName != null) {
                FBXAnimation clip = model.getAnimation(clipName);
                if (clip != null) {
                    boolean lockInPlace = resolveLockInPlace(lockInPlaceMap, current);
                    return List.of(new StateAnimationEntry(clip, lockInPlace, 1.0f, false, false));
                }
            }

            AnimationState next = canonicalState(current.fallback());
            if (next == current) break;
            current = next;
        }
        return Collections.emptyList();
    }

    /**
     * Lock-in-place follows the same fallback walk and defaults to true when no state along it
     * sets a value.
     */
    private static boolean resolveLockInPlace(Map<AnimationState, Boolean> lockInPlaceMap, AnimationState state) {
        AnimationState current = canonicalState(state);
        for (int guard = 0; guard < AnimationState.values().length; guard++) {
            if (lockInPlaceMap != null) {
                Boolean value = lockInPlaceMap.get(current);
                if (value != null) return value;
            }
            AnimationState next = canonicalState(current.fallback());
            if (next == current) break;
            current = next;
        }
        return true;
    }

    /**
     * Layers additive states on top of the already blended base pose. Each active additive clip is
     * evaluated into the bones and snapshotted, then the base pose is restored. Per bone, only the
     * winning layer (highest priority, then later order) lerps the base toward its state's
     * snapshot by layer weight × fade weight. Restoring the base before the lerp is required
     * because clip evaluation overwrites the bones.
     */
    private void applyAdditives(FBXModel model,
                                AnimationMapping mapping,
                                Map<AnimationState, List<StateAnimationEntry>> stateAnimations,
                                Map<AnimationState, Boolean> lockInPlaceMap,
                                AnimationState mainState,
                                List<AnimationState> additiveStates,
                                Map<AnimationState, ModelPresetConfig.AdditiveStateConfig> additiveStateConfigs,
                                double deltaSeconds) {
        if (model == null || model.bones == null || model.bones.length == 0) return;

        // Requested states are canonicalised and filtered, so main states in the request list are
        // ignored.
        EnumSet<AnimationState> requestedStates = EnumSet.noneOf(AnimationState.class);
        if (additiveStates != null) {
            for (AnimationState state : additiveStates) {
                AnimationState canonical = canonicalState(state);
                if (isAdditiveState(canonical)) {
                    requestedStates.add(canonical);
                }
            }
        }

        // Base pose in skinMatrix space.
        Matrix4f[] basePose = captureSkinMatrices(model.bones);
        EnumMap<AnimationState, Matrix4f[]> additivePoseByState = new EnumMap<>(AnimationState.class);
        EnumMap<AnimationState, ModelPresetConfig.AdditiveStateConfig> additiveConfigByState = new EnumMap<>(AnimationState.class);
        EnumMap<AnimationState, Float> additiveBlendWeightByState = new EnumMap<>(AnimationState.class);

        // Every additive state is visited each frame, requested or not, so a layer that is no
        // longer requested can keep fading out.
        for (AnimationState additiveState : ADDITIVE_STATES) {
            ModelPresetConfig.AdditiveStateConfig cfg = normalizeAdditiveStateConfig(
                    additiveStateConfigs == null ? null : additiveStateConfigs.get(additiveState));
            List<StateAnimationEntry> chain = resolveAnimChain(model, mapping, stateAnimations, lockInPlaceMap, additiveState);
            boolean allowedOnMainState = isAllowedOnMainState(cfg, mainState);
            boolean requested = requestedStates.contains(additiveState);
            // A layer should be active only when it is requested, allowed on the current main
            // state and backed by a non-empty chain. The fade state is updated before rendering,
            // so an exiting layer still contributes while its weight is above 0.
            boolean shouldBeActive = requested && allowedOnMainState && chain != null && !chain.isEmpty();

            AdditivePlaybackCursor cursor = cursorFor(additiveState);
            updateAdditiveBlendState(cursor, shouldBeActive, cfg.entryTransition, cfg.exitTransition, deltaSeconds);

            // Fully faded layers are skipped. A layer that is still wanted but sits at weight 0
            // keeps its cursor, so its entry fade continues next frame.
            if (cursor.blendPhase == AdditiveBlendPhase.INACTIVE || cursor.blendWeight <= 0.0f) {
                if (!shouldBeActive) {
                    resetAdditivePlayback(additiveState);
                }
                continue;
            }

            // Reached when a layer is fading out after its chain vanished. With nothing to
            // evaluate, its cursor is reset at once.
            if (chain == null || chain.isEmpty()) {
                resetAdditivePlayback(additiveState);
                continue;
            }

            StateAnimationEntry additiveEntry = advanceAdditiveChain(additiveState, chain, deltaSeconds);
            if (additiveEntry == null || additiveEntry.animation() == null) {
                resetAdditivePlayback(additiveState);
                continue;
            }

            double additiveEvalTicks = evaluateTicks(
                    additiveEntry.animation(),
                    cursor.timeTicks,
                    additiveEntry.reversed(),
                    !additiveEntry.loopOnEnd()
            );
            additiveEntry.animation().evaluate(
                    additiveEvalTicks,
                    model.bones,
                    model.globalInverseTransform,
                    additiveEntry.lockInPlace()
            );
            // The snapshot is taken before the next additive state overwrites the bones. Each
            // state stores its own pose, config and fade weight for the selection pass below.
            additivePoseByState.put(additiveState, captureSkinMatrices(model.bones));
            additiveConfigByState.put(additiveState, cfg);
            additiveBlendWeightByState.put(additiveState, cursor.blendWeight);
        }

        // Restores the base pose overwritten by the additive evaluations; this also runs when no
        // layer contributed.
        for (int i = 0; i < model.bones.length; i++) {
            model.bones[i].skinMatrix.set(basePose[i]);
        }

        if (additivePoseByState.isEmpty()) return;

        BoneLayerSelection[] winners = new BoneLayerSelection[model.bones.length];
        // order increments once per layer, zero-weight layers included, so tie-breaking depends on
        // each layer's position in the config lists, not on which layers are visible.
        int order = 0;
        for (AnimationState additiveState : ADDITIVE_STATES) {
            Matrix4f[] additivePose = additivePoseByState.get(additiveState);
            ModelPresetConfig.AdditiveStateConfig cfg = additiveConfigByState.get(additiveState);
            float stateBlendWeight = additiveBlendWeightByState.getOrDefault(additiveState, 0.0f);
            if (additivePose == null || cfg == null || cfg.layers == null || cfg.layers.isEmpty() || stateBlendWeight <= 0.0f) continue;

            for (ModelPresetConfig.AdditiveLayerConfig layer : cfg.layers) {
                int priority = sanitizeAdditivePriority(layer == null ? 1 : layer.priority);
                // Effective weight is the layer weight times the state's fade weight, clamped to
                // 0..1; 0.8 × 0.5 gives 0.4. A null layer acts as a full-body layer with weight 1,
                // priority 1 and unlimited depth.
                float weight = sanitizeAdditiveWeight((layer == null ? 1.0f : layer.weight) * stateBlendWeight);
                int maxDepth = sanitizeAdditiveMaxDepth(layer == null ? -1 : layer.maxDepth);
                String rootBone = layer == null ? "Full Body" : layer.boneRoot;
                if (weight <= 0.0f) {
                    order++;
                    continue;
                }

                // Claims each bone in the layer's subtree where this layer outranks the current
                // holder. With priorities 2 and 1 on the same bone, priority 2 wins regardless of
                // order.
                LinkedHashSet<Integer> affected = collectAffectedBones(model.bones, rootBone, maxDepth);
                for (int boneIndex : affected) {
                    BoneLayerSelection previous = winners[boneIndex];
                    if (previous == null || priority > previous.priority
                            || (priority == previous.priority && order > previous.order)) {
                        winners[boneIndex] = new BoneLayerSelection(priority, order, weight, additivePose);
                    }
                }
                order++;
            }
        }

        // Bones claimed by no layer keep the base pose. A winning layer moves its bones only part
        // way; weight 0.4 keeps 60% of the base matrix.
        for (int i = 0; i < winners.length; i++) {
            BoneLayerSelection selected = winners[i];
            if (selected == null || selected.additivePose == null || i >= selected.additivePose.length) continue;
            model.bones[i].skinMatrix.lerp(selected.additivePose[i], selected.weight);
        }
    }

    /**
     * Advances an additive state's own cursor with the same rules as advanceCurrentChain: step to
     * the next clip when a non-last clip is exhausted, and hold or wrap on the last clip according
     * to loopOnEnd. Zero-length clips reset the playhead to 0. clipAt clamps the stored index, so
     * a chain that got shorter between frames still resolves.
     */
    private StateAnimationEntry advanceAdditiveChain(AnimationState additiveState,
                                                     List<StateAnimationEntry> chain,
                                                     double deltaSeconds) {
        AdditivePlaybackCursor cursor = cursorFor(additiveState);
        StateAnimationEntry current = clipAt(chain, cursor.chainIndex);
        if (current == null || current.animation() == null) return null;

        FBXAnimation animation = current.animation();
        cursor.timeTicks += deltaSeconds * animation.ticksPerSecond * current.playRate();

        while (true) {
            if (animation.durationTicks <= 0) {
                cursor.timeTicks = 0.0;
                return current;
            }
            if (cursor.timeTicks < animation.durationTicks) {
                return current;
            }
            boolean last = cursor.chainIndex >= chain.size() - 1;
            if (last) {
                if (current.loopOnEnd()) {
                    cursor.timeTicks = animation.durationTicks;
                } else {
                    cursor.timeTicks %= animation.durationTicks;
                }
                return current;
            }

            cursor.timeTicks -= animation.durationTicks;
            cursor.chainIndex++;
            current = clipAt(chain, cursor.chainIndex);
            if (current == null || current.animation() == null) return null;
            animation = current.animation();
        }
    }

    /**
     * Cursors are created on first use and kept across frames, so additive playheads and fades
     * persist.
     */
    private AdditivePlaybackCursor cursorFor(AnimationState state) {
        return additivePlayback.computeIfAbsent(state, ignored -> new AdditivePlaybackCursor());
    }

    /**
     * Returns a cursor to its initial idle values without removing it from the map. A state that
     * was never visited has no cursor to reset.
     */
    private void resetAdditivePlayback(AnimationState state) {
        AdditivePlaybackCursor cursor = additivePlayback.get(state);
        if (cursor == null) return;
        cursor.chainIndex = 0;
        cursor.timeTicks = 0.0;
        cursor.blendElapsedSeconds = 0.0;
        cursor.blendWeight = 0.0f;
        cursor.blendStartWeight = 0.0f;
        cursor.blendTargetWeight = 0.0f;
        cursor.blendProfile = AnimationTransitionProfile.DEFAULT;
        cursor.blendPhase = AdditiveBlendPhase.INACTIVE;
    }

    /**
     * Turns the requested on/off signal into fades. From INACTIVE, the clip is rewound and fades
     * in from the current weight. An EXITING layer reverses into ENTERING from wherever it is, and
     * ACTIVE is pinned at 1. When no longer wanted, an entering or active layer fades out from its
     * current weight, so reversals never jump. The fade then advances by deltaSeconds in the same
     * call.
     */
    private void updateAdditiveBlendState(AdditivePlaybackCursor cursor,
                                          boolean shouldBeActive,
                                          ModelPresetConfig.TransitionConfig entryCfg,
                                          ModelPresetConfig.TransitionConfig exitCfg,
                                          double deltaSeconds) {
        if (shouldBeActive) {
            if (cursor.blendPhase == AdditiveBlendPhase.INACTIVE) {
                cursor.chainIndex = 0;
                cursor.timeTicks = 0.0;
                startAdditiveBlend(cursor, cursor.blendWeight, 1.0f, toProfile(entryCfg), AdditiveBlendPhase.ENTERING);
            } else if (cursor.blendPhase == AdditiveBlendPhase.EXITING) {
                startAdditiveBlend(cursor, cursor.blendWeight, 1.0f, toProfile(entryCfg), AdditiveBlendPhase.ENTERING);
            } else if (cursor.blendPhase == AdditiveBlendPhase.ACTIVE) {
                cursor.blendWeight = 1.0f;
                cursor.blendTargetWeight = 1.0f;
            }
        } else {
            if (cursor.blendPhase == AdditiveBlendPhase.ENTERING || cursor.blendPhase == AdditiveBlendPhase.ACTIVE) {
                startAdditiveBlend(cursor, cursor.blendWeight, 0.0f, toProfile(exitCfg), AdditiveBlendPhase.EXITING);
            }
        }
        advanceAdditiveBlend(cursor, deltaSeconds);
    }

    /**
     * Begins a fade from the clamped start weight toward the clamped target. A zero or negative
     * duration finishes it immediately, landing in ACTIVE for a positive target or INACTIVE for 0
     * and ignoring targetPhase.
     */
    private static void startAdditiveBlend(AdditivePlaybackCursor cursor,
                                           float fromWeight,
                                           float toWeight,
                                           AnimationTransitionProfile profile,
                                           AdditiveBlendPhase targetPhase) {
        cursor.blendStartWeight = clamp01(fromWeight);
        cursor.blendTargetWeight = clamp01(toWeight);
        cursor.blendWeight = cursor.blendStartWeight;
        cursor.blendElapsedSeconds = 0.0;
        cursor.blendProfile = profile == null ? AnimationTransitionProfile.DEFAULT : profile;
        float duration = cursor.blendProfile.durationSeconds();
        if (duration <= 0.0f) {
            cursor.blendWeight = cursor.blendTargetWeight;
            cursor.blendPhase = cursor.blendTargetWeight <= 0.0f ? AdditiveBlendPhase.INACTIVE : AdditiveBlendPhase.ACTIVE;
            return;
        }
        cursor.blendPhase = targetPhase;
    }

    /**
     * Only ENTERING and EXITING fades progress. Weight moves from start to target by the eased
     * fraction of elapsed time: fading out from 0.6 with eased 0.5 gives 0.6 + (0 − 0.6) × 0.5 =
     * 0.3. Negative deltas are ignored. Once raw time reaches 1, the weight snaps to the target
     * and the phase settles.
     */
    private static void advanceAdditiveBlend(AdditivePlaybackCursor cursor, double deltaSeconds) {
        if (cursor.blendPhase == AdditiveBlendPhase.INACTIVE || cursor.blendPhase == AdditiveBlendPhase.ACTIVE) {
            return;
        }

        float duration = cursor.blendProfile.durationSeconds();
        if (duration <= 0.0f) {
            cursor.blendWeight = cursor.blendTargetWeight;
            cursor.blendPhase = cursor.blendTargetWeight <= 0.0f ? AdditiveBlendPhase.INACTIVE : AdditiveBlendPhase.ACTIVE;
            return;
        }

        cursor.blendElapsedSeconds += Math.max(0.0, deltaSeconds);
        float raw = (float) Math.min(1.0, cursor.blendElapsedSeconds / duration);
        float eased = cursor.blendProfile.mode().apply(raw, cursor.blendProfile.blendExponent());
        cursor.blendWeight = cursor.blendStartWeight + (cursor.blendTargetWeight - cursor.blendStartWeight) * eased;
        if (raw >= 1.0f) {
            cursor.blendWeight = cursor.blendTargetWeight;
            cursor.blendPhase = cursor.blendTargetWeight <= 0.0f
                    ? AdditiveBlendPhase.INACTIVE
                    : AdditiveBlendPhase.ACTIVE;
        }
    }

    /**
     * Builds a profile from a transition config through the profile's own sanitisers; a null
     * config yields DEFAULT.
     */
    private static AnimationTransitionProfile toProfile(ModelPresetConfig.TransitionConfig cfg) {
        if (cfg == null) return AnimationTransitionProfile.DEFAULT;
        return new AnimationTransitionProfile(
                AnimationBlendMode.fromString(cfg.mode),
                AnimationTransitionProfile.sanitizeDuration(cfg.durationSeconds),
                AnimationTransitionProfile.sanitizeExponent(cfg.blendExponent)
        );
    }

    /**
     * Clamps to 0..1 and maps NaN and infinities to 0, so a non-finite weight disables a fade
     * rather than saturating it.
     */
    private static float clamp01(float value) {
        if (!Float.isFinite(value)) return 0.0f;
        if (value <= 0.0f) return 0.0f;
        if (value >= 1.0f) return 1.0f;
        return value;
    }

    /**
     * Returns a fresh config with every field filled and only reads the raw one. Allowed main
     * states are parsed, filtered to main states, and default to all main states when none
     * survive. Layers are normalised, with a single default full-body layer when none are given.
     * Entry and exit transitions are filled with defaults.
     */
    private static ModelPresetConfig.AdditiveStateConfig normalizeAdditiveStateConfig(
            ModelPresetConfig.AdditiveStateConfig raw) {
        ModelPresetConfig.AdditiveStateConfig cfg = new ModelPresetConfig.AdditiveStateConfig();

        EnumSet<AnimationState> allowedMainStates = EnumSet.noneOf(AnimationState.class);
        if (raw != null && raw.allowedMainStates != null) {
            for (String stateName : raw.allowedMainStates) {
                AnimationState parsed = parseAnimationState(stateName);
                if (parsed != null && isMainState(parsed)) {
                    allowedMainStates.add(parsed);
                }
            }
        }
        if (allowedMainStates.isEmpty()) {
            for (AnimationState candidate : AnimationState.values()) {
                if (isMainState(candidate)) {
                    allowedMainStates.add(canonicalState(candidate));
                }
            }
        }
        cfg.allowedMainStates = new ArrayList<>();
        for (AnimationState state : allowedMainStates) {
            cfg.allowedMainStates.add(state.name());
        }

        cfg.layers = new ArrayList<>();
        if (raw != null && raw.layers != null) {
            for (ModelPresetConfig.AdditiveLayerConfig layer : raw.layers) {
                cfg.layers.add(normalizeAdditiveLayer(layer));
            }
        }
        if (cfg.layers.isEmpty()) {
            cfg.layers.add(normalizeAdditiveLayer(null));
        }
        cfg.entryTransition = normalizeAdditiveTransition(raw == null ? null : raw.entryTransition);
        cfg.exitTransition = normalizeAdditiveTransition(raw == null ? null : raw.exitTransition);
        return cfg;
    }

    /**
     * Fills a transition config from the raw values or the profile defaults. The mode is stored as
     * the enum name that fromString resolved.
     */
    private static ModelPresetConfig.TransitionConfig normalizeAdditiveTransition(ModelPresetConfig.TransitionConfig raw) {
        ModelPresetConfig.TransitionConfig out = new ModelPresetConfig.TransitionConfig();
        AnimationBlendMode mode = AnimationBlendMode.fromString(raw == null ? null : raw.mode);
        out.mode = mode.name();
        out.durationSeconds = AnimationTransitionProfile.sanitizeDuration(raw == null ? AnimationTransitionProfile.DEFAULT_DURATION_SECONDS : raw.durationSeconds);
        out.blendExponent = AnimationTransitionProfile.sanitizeExponent(raw == null ? AnimationTransitionProfile.DEFAULT_BLEND_EXPONENT : raw.blendExponent);
        return out;
    }

    /**
     * A blank or "none" bone root becomes "Full Body", which collectAffectedBones treats as every
     * bone. Weight, depth and priority go through the same sanitisers used during selection.
     */
    private static ModelPresetConfig.AdditiveLayerConfig normalizeAdditiveLayer(
            ModelPresetConfig.AdditiveLayerConfig raw) {
        ModelPresetConfig.AdditiveLayerConfig out = new ModelPresetConfig.AdditiveLayerConfig();
        String root = raw == null || raw.boneRoot == null ? "" : raw.boneRoot.trim();
        if (root.isEmpty() || "none".equalsIgnoreCase(root)) {
            root = "Full Body";
        }
        out.boneRoot = root;
        out.weight = sanitizeAdditiveWeight(raw == null ? 1.0f : raw.weight);
        out.maxDepth = sanitizeAdditiveMaxDepth(raw == null ? -1 : raw.maxDepth);
        out.priority = sanitizeAdditivePriority(raw == null ? 1 : raw.priority);
        return out;
    }

    /**
     * Additive layers never play on a non-main state. An empty allowed list admits every main
     * state. Otherwise names are parsed case-insensitively and compared after canonicalisation, so
     * "falling" matches JUMPING.
     */
    private static boolean isAllowedOnMainState(ModelPresetConfig.AdditiveStateConfig cfg, AnimationState mainState) {
        if (cfg == null) return true;
        AnimationState canonicalMain = canonicalState(mainState);
        if (!isMainState(canonicalMain)) return false;

        if (cfg.allowedMainStates == null || cfg.allowedMainStates.isEmpty()) return true;
        for (String raw : cfg.allowedMainStates) {
            AnimationState parsed = parseAnimationState(raw);
            if (parsed == canonicalMain) return true;
        }
        return false;
    }

    /**
     * Breadth-first walk from the named root bone through parentIndex links. maxDepth 0 selects
     * only the root, 1 adds its direct children, and -1 takes the whole subtree. An unknown root
     * yields an empty set, so that layer affects no bones. Already visited indices are skipped,
     * and insertion order follows the walk.
     */
    private static LinkedHashSet<Integer> collectAffectedBones(Bone[] bones, String rootBone, int maxDepth) {
        LinkedHashSet<Integer> out = new LinkedHashSet<>();
        if (bones == null || bones.length == 0) return out;
        String normalizedRoot = rootBone == null ? "" : rootBone.trim();
        boolean fullBody = normalizedRoot.isEmpty() || "Full Body".equalsIgnoreCase(normalizedRoot);
        if (fullBody) {
            for (int i = 0; i < bones.length; i++) out.add(i);
            return out;
        }

        int rootIndex = findBoneIndex(bones, normalizedRoot);
        if (rootIndex < 0) return out;

        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] { rootIndex, 0 });
        while (!queue.isEmpty()) {
            int[] node = queue.removeFirst();
            int index = node[0];
            int depth = node[1];
            if (!out.add(index)) continue;
            if (maxDepth >= 0 && depth >= maxDepth) continue;
            for (int i = 0; i < bones.length; i++) {
                if (bones[i] != null && bones[i].parentIndex == index) {
                    queue.addLast(new int[] { i, depth + 1 });
                }
            }
        }
        return out;
    }

    /**
     * Returns the first bone whose name matches case-insensitively, or -1 when none does.
     */
    private static int findBoneIndex(Bone[] bones, String rootBone) {
        if (bones == null || rootBone == null || rootBone.isBlank()) return -1;
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            if (bone != null && bone.name != null && bone.name.equalsIgnoreCase(rootBone)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * NaN or infinite weights become 1, negatives become 0, and values above 1 are capped at 1.
     */
    private static float sanitizeAdditiveWeight(float value) {
        if (!Float.isFinite(value)) return 1.0f;
        if (value < 0.0f) return 0.0f;
        if (value > 1.0f) return 1.0f;
        return value;
    }

    /**
     * Any negative depth collapses to -1, which collectAffectedBones reads as unlimited.
     */
    private static int sanitizeAdditiveMaxDepth(int value) {
        return Math.max(-1, value);
    }

    /**
     * Keeps priority within 1..10.
     */
    private static int sanitizeAdditivePriority(int value) {
        if (value < 1) return 1;
        if (value > 10) return 10;
        return value;
    }

    /**
     * After canonicalisation, a state counts as main unless it is additive; null is never main.
     */
    private static boolean isMainState(AnimationState state) {
        if (state == null) return false;
        AnimationState canonical = canonicalState(state);
        return canonical != AnimationState.FALLING && !isAdditiveState(canonical);
    }

    private static boolean isAdditiveState(AnimationState state) {
        if (state == null) return false;
        AnimationState canonical = canonicalState(state);
        return canonical == AnimationState.USING_ITEM || canonical == AnimationState.ATTACKING;
    }

    /**
     * Parses a state name case-insensitively under Locale.ROOT. Unknown or blank names give null
     * instead of throwing, and the result is canonical.
     */
    private static AnimationState parseAnimationState(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return canonicalState(AnimationState.valueOf(raw.toUpperCase(Locale.ROOT)));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Maps a playhead to the tick sampled from the clip. Looping wraps into [0, duration),
     * negatives included: −5 on a 40-tick clip gives 35. Non-looping clamps to [0, duration].
     * Reversed playback mirrors the result, so 10 becomes 30. A looping playhead at exactly 0
     * would mirror onto the wrap point, so it is nudged just below the end. Zero-length clips pass
     * the playhead through unchanged.
     */
    private static double evaluateTicks(FBXAnimation animation, double playbackTicks, boolean reversed, boolean looping) {
        if (animation == null || animation.durationTicks <= 0.0) return playbackTicks;
        double duration = animation.durationTicks;
        double t;
        if (looping) {
            t = playbackTicks % duration;
            if (t < 0.0) t += duration;
        } else {
            t = Math.max(0.0, Math.min(playbackTicks, duration));
        }
        if (!reversed) return t;
        double reversedTicks = duration - t;
        if (looping && reversedTicks >= duration) {
            return Math.max(0.0, duration - 0.000001);
        }
        return Math.max(0.0, reversedTicks);
    }

    /**
     * FALLING is treated as JUMPING everywhere; every other state, null included, maps to itself.
     */
    private static AnimationState canonicalState(AnimationState state) {
        if (state == AnimationState.FALLING) return AnimationState.JUMPING;
        return state;
    }

    /** Snapshot skinMatrices (post-evaluate) into a new array. */
    private static Matrix4f[] captureSkinMatrices(Bone[] bones) {
        Matrix4f[] snap = new Matrix4f[bones.length];
        for (int i = 0; i < bones.length; i++) {
            snap[i] = new Matrix4f(bones[i].skinMatrix);
        }
        return snap;
    }
}
