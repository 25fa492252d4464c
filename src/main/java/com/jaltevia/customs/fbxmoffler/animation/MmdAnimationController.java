/*
 * Each tick, this controller poses an MMD model from state-driven clip chains. It folds the
 * requested state into a canonical state and advances a playhead through that state's chain of
 * clips. When the state changes, it cross-fades from the previous state's clip, then layers the
 * additive USING_ITEM and ATTACKING poses onto selected bone subtrees. After that it runs the
 * morph, node and physics updates and copies the result to the base model's bones. When clothing
 * simulation is live, a bake request records one full loop of dynamic rigid-body transforms into a
 * .sim file. When it is off, baked frames are read from per-state files and cached in memory. All
 * playback, fade and capture state lives in instance fields that change only through update(), so
 * update() is meant to be called once per tick with that tick's elapsed seconds.
 */
package com.jaltevia.customs.fbxmoffler.animation;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.mmd.MMDIkSolver;
import com.jaltevia.customs.fbxmoffler.mmd.MMDModel;
import com.jaltevia.customs.fbxmoffler.mmd.MMDMorph;
import com.jaltevia.customs.fbxmoffler.mmd.MMDNode;
import com.jaltevia.customs.fbxmoffler.mmd.MMDPhysics;
import com.jaltevia.customs.fbxmoffler.mmd.MmdBakedSimulation;
import com.jaltevia.customs.fbxmoffler.mmd.MmdBakedSimulationIO;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.VMDAnimation;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MmdAnimationController {
    /**
     * The state being shown now. It is always canonical, because update() passes the request
     * through canonicalState before storing it.
     */
    private AnimationState currentState = AnimationState.IDLE;
    /**
     * The state being faded out. It changes only when the canonical requested state changes, and
     * then takes the old current state.
     */
    private AnimationState previousState = AnimationState.IDLE;
    /**
     * Index into the current state's chain. currentClip pulls it back to the last entry if the
     * chain has become shorter.
     */
    private int currentChainIndex = 0;
    private int previousChainIndex = 0;
    /**
     * Playhead in animation ticks. It grows by deltaSeconds * ticksPerSecond * playRate and can
     * pass the clip's duration until advanceCurrentChain folds the overflow back in.
     */
    private double currentTimeTicks = 0.0;
    private double previousTimeTicks = 0.0;
    /**
     * Weight of the current clip against the previous one, from 0 to 1. At 1.0 no cross-fade is
     * running, and the previous clip is neither advanced nor evaluated.
     */
    private double blendFactor = 1.0;
    private double blendElapsedSeconds = 0.0;
    /**
     * Transition profile of the state last entered. Its duration, mode and exponent shape how
     * blendFactor rises from 0 to 1.
     */
    private AnimationTransitionProfile activeTransition = AnimationTransitionProfile.DEFAULT;
    /**
     * One cursor per additive state, created lazily by cursorFor and kept across ticks so that
     * additive clips keep their playhead and fade weight.
     */
    private final EnumMap<AnimationState, AdditivePlaybackCursor> additivePlayback = new EnumMap<>(AnimationState.class);
    /**
     * Bone names blocked by the current chain entry. The set is emptied on any tick that has no
     * playable clip.
     */
    private Set<String> activeBlockedBones = Set.of();
    /**
     * Phase timings from the last update(), in nanoseconds. Each is clamped at zero, and the
     * physics and bone-build values are zero when no clip played.
     */
    private long lastAnimationPhaseNanos = 0L;
    private long lastPhysicsPhaseNanos = 0L;
    private long lastMmdPhysicsSolverPhaseNanos = 0L;
    private long lastBoneBuildPhaseNanos = 0L;

    /**
     * The only states that are layered on top of the main pose. EnumSet iterates in enum
     * declaration order, and that order fixes the layer ordering used to break priority ties in
     * applyAdditives.
     */
    private static final EnumSet<AnimationState> ADDITIVE_STATES = EnumSet.of(
            AnimationState.USING_ITEM,
            AnimationState.ATTACKING);
    /**
     * Upper bound on cached baked simulations. putBakedSimulationCache evicts one entry before
     * inserting a new path once this size is reached.
     */
    private static final int MAX_BAKED_SIM_CACHE = 16;

    /**
     * Holds the clip that was playing when a bake was requested. Capture starts only when that
     * same state, chain index and animation object next wrap around.
     */
    private static final class PendingBakeRequest {
        final AnimationState state;
        final int chainIndex;
        final VMDAnimation animation;

        PendingBakeRequest(AnimationState state, int chainIndex, VMDAnimation animation) {
            this.state = state;
            this.chainIndex = chainIndex;
            this.animation = animation;
        }

        /**
         * The animation is compared by reference, so an equal but different VMDAnimation instance
         * does not match. A null current animation never matches.
         */
        boolean matches(AnimationState currentState, int currentChainIndex, VMDAnimation currentAnimation) {
            return currentAnimation != null
                    && animation == currentAnimation
                    && state == currentState
                    && chainIndex == currentChainIndex;
        }
    }

    /**
     * Collects one loop of physics frames for a single clip, together with the file path the
     * finished capture is written to.
     */
    private static final class ActiveBakeCapture {
        final AnimationState state;
        final int chainIndex;
        final VMDAnimation animation;
        final Path outputPath;
        /**
         * The wrap that turns a pending request into this capture also sets the wrap flag on that
         * same tick. This flag stops that first wrap from ending the capture at once.
         */
        boolean ignoreFirstWrap = true;
        /**
         * Empty until the first captured frame fixes the body layout. Later frames must list the
         * same body indices in the same order.
         */
        int[] bodyIndices = new int[0];
        /**
         * Parallel to frameTransforms: entry i holds the loop progress from 0 to 1 at which
         * transform set i was captured.
         */
        final List<Float> frameProgresses = new ArrayList<>();
        final List<float[]> frameTransforms = new ArrayList<>();

        ActiveBakeCapture(AnimationState state, int chainIndex, VMDAnimation animation, Path outputPath) {
            this.state = state;
            this.chainIndex = chainIndex;
            this.animation = animation;
            this.outputPath = outputPath;
        }

        boolean matches(AnimationState currentState, int currentChainIndex, VMDAnimation currentAnimation) {
            return currentAnimation != null
                    && animation == currentAnimation
                    && state == currentState
                    && chainIndex == currentChainIndex;
        }
    }

    private PendingBakeRequest pendingBakeRequest = null;
    private ActiveBakeCapture activeBakeCapture = null;
    /**
     * Cleared at the start of every update() and set only by advanceCurrentChain, when the last
     * clip of a chain wraps by modulo. The bake logic uses it to find loop boundaries.
     */
    private boolean currentLoopWrappedThisTick = false;
    /**
     * Keyed by absolute, normalized paths. Failed reads are stored as empty simulations, so a
     * broken file is not read again on every tick.
     */
    private final Map<Path, MmdBakedSimulation> bakedSimulationCache = new HashMap<>();


    /**
     * Playhead and fade envelope for one additive state. blendWeight moves from blendStartWeight
     * toward blendTargetWeight over the duration of blendProfile.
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
     * INACTIVE means weight 0 and the clip is not evaluated. ENTERING fades toward 1, ACTIVE holds
     * at 1, and EXITING fades toward 0.
     */
    private enum AdditiveBlendPhase {
        INACTIVE,
        ENTERING,
        ACTIVE,
        EXITING
    }

    /**
     * Animation translation and rotation of every node, indexed by the node's position in
     * model.nodes().
     */
    private static final class NodePoseSnapshot {
        final Vector3f[] translations;
        final Quaternionf[] rotations;

        NodePoseSnapshot(int size) {
            this.translations = new Vector3f[size];
            this.rotations = new Quaternionf[size];
        }
    }

    /**
     * The additive layer that currently owns one node. A higher priority replaces it, and an equal
     * priority with a later order replaces it too.
     */
    private static final class NodeLayerSelection {
        final int priority;
        final int order;
        final float weight;
        final NodePoseSnapshot additivePose;

        NodeLayerSelection(int priority, int order, float weight, NodePoseSnapshot additivePose) {
            this.priority = priority;
            this.order = order;
            this.weight = weight;
            this.additivePose = additivePose;
        }
    }

    /**
     * Runs one tick in a fixed order: handle a state change, resolve chains, advance the
     * playheads, update the cross-fade, evaluate the main pose, apply additives, step physics or
     * baked frames, then sync bones. A null runtime makes the call do nothing, including leaving
     * all timings unchanged.
     */
    public void update(MmdRuntimeBundle runtime, AnimationMapping mapping,
            Map<AnimationState, List<MmdStateAnimationEntry>> mmdStateAnimations,
            Map<AnimationState, Boolean> lockInPlaceMap,
            Map<AnimationState, AnimationTransitionProfile> stateTransitions,
            Map<String, DirectedTransitionAnimationEntry> directedTransitions,
            AnimationState newState,
            List<AnimationState> additiveStates,
            Map<AnimationState, ModelPresetConfig.AdditiveStateConfig> additiveConfigs,
            Map<AnimationState, String> stateBakedSimulationFiles,
            Path presetFolder,
            boolean bakeSimulationRequested,
            double deltaSeconds) {
        if (runtime == null) {
            return;
        }
        long startNanos = System.nanoTime();

        // FALLING is folded into JUMPING, so switching between those two requests neither restarts
        // the playhead nor starts a cross-fade.
        AnimationState effectiveState = canonicalState(newState);

        // The outgoing state keeps its playhead and chain index as the previous state, so during
        // the cross-fade it keeps playing from where it was instead of jumping to its start.
        if (effectiveState != this.currentState) {
            this.previousState = this.currentState;
            this.previousTimeTicks = this.currentTimeTicks;
            this.previousChainIndex = this.currentChainIndex;
            this.currentState = effectiveState;
            this.currentChainIndex = 0;
            this.currentTimeTicks = 0.0;
            this.blendElapsedSeconds = 0.0;
            this.activeTransition = resolveTransition(stateTransitions, this.currentState);
            // A zero or negative duration switches instantly. Otherwise the fade starts at 0 and
            // blendFactor is raised in the step below.
            this.blendFactor = activeTransition.durationSeconds() <= 0f ? 1.0 : 0.0;
        }

        // Both chains are resolved again on every tick through the fallback walk, so changes to
        // the map take effect without a state change.
        List<MmdStateAnimationEntry> currentChain = resolveAnimChain(mmdStateAnimations, this.currentState);
        List<MmdStateAnimationEntry> previousChain = resolveAnimChain(mmdStateAnimations, this.previousState);
        // currentClip may write a clamped index back into currentChainIndex. clipAt on the next
        // line clamps without changing previousChainIndex.
        MmdStateAnimationEntry currentEntry = this.currentClip(currentChain, true);
        MmdStateAnimationEntry previousEntry = clipAt(previousChain, this.previousChainIndex);

        VMDAnimation currentAnim = currentEntry == null ? null : currentEntry.animation();
        VMDAnimation previousAnim = previousEntry == null ? null : previousEntry.animation();
        // Cleared before advanceCurrentChain, because that method sets the flag only when a wrap
        // actually happens this tick.
        this.currentLoopWrappedThisTick = false;
        // Each call discards any pending or active capture and queues a new request against
        // whatever clip is playing now.
        if (bakeSimulationRequested) {
            this.queueBakeRequest(this.currentState, this.currentChainIndex, currentEntry, currentAnim);
        }

        if (currentAnim != null) {
            // For example, 0.05 s at 30 ticks per second and playRate 1 adds 1.5 ticks.
            // advanceCurrentChain may then move to another clip, so currentAnim is read again.
            this.currentTimeTicks += deltaSeconds * currentAnim.ticksPerSecond() * currentEntry.playRate();
            currentEntry = this.advanceCurrentChain(currentChain);
            currentAnim = currentEntry == null ? null : currentEntry.animation();
        }
        // The previous clip only advances while a cross-fade is running. Once blendFactor reaches
        // 1 its playhead stays frozen.
        if (previousAnim != null && this.blendFactor < 1.0) {
            this.previousTimeTicks += deltaSeconds * previousAnim.ticksPerSecond() * previousEntry.playRate();
            // Entries with loopOnEnd hold at their last tick, and the others wrap. For example,
            // with a duration of 60, a time of 61.5 becomes 1.5.
            if (previousAnim.durationTicks() > 0.0 && this.previousTimeTicks > previousAnim.durationTicks()) {
                if (previousEntry.loopOnEnd()) {
                    this.previousTimeTicks = previousAnim.durationTicks();
                } else {
                    this.previousTimeTicks %= previousAnim.durationTicks();
                }
            }
        }
        // The fade advances after both playheads have moved, so this tick's pose uses the updated
        // weight. For example, a 0.25 s profile after 0.05 s gives a raw alpha of 0.2, which the
        // blend mode then reshapes with the exponent.
        if (this.blendFactor < 1.0) {
            float duration = this.activeTransition.durationSeconds();
            if (duration <= 0f) {
                this.blendFactor = 1.0;
            } else {
                this.blendElapsedSeconds += deltaSeconds;
                float rawAlpha = (float)Math.min(1.0, this.blendElapsedSeconds / duration);
                this.blendFactor = this.activeTransition.mode().apply(rawAlpha, this.activeTransition.blendExponent());
            }
        }

        // The model is posed only when a current clip exists. Otherwise the else branch resets
        // skinning and drops any capture that is in progress.
        if (currentAnim != null && currentEntry != null) {
            this.activeBlockedBones = currentEntry.blockedBones();
            MMDModel model = runtime.model();
            model.beginAnimation();
            model.clearBaseAnimation();

            // NaN marks "previous clip not evaluated this tick". applyBakedSimulationIfConfigured
            // checks Float.isFinite on this value to decide whether to blend baked frames.
            float previousEval = Float.NaN;
            float currentEval;
            // The previous clip is evaluated at full weight, has its root locked if its entry asks
            // for it, and is stored with saveBaseAnimation. Only then is the current clip
            // evaluated with blendFactor as its weight.
            if (this.blendFactor < 1.0 && previousAnim != null && previousEntry != null) {
                // The looping argument is the inverse of loopOnEnd, so holding clips are clamped
                // and the others wrap inside evaluateTicks.
                previousEval = (float)MmdAnimationController.evaluateTicks(previousAnim, this.previousTimeTicks,
                        previousEntry.reversed(), !previousEntry.loopOnEnd());
                previousAnim.evaluate(previousEval, 1.0f);
                if (previousEntry.lockInPlace()) {
                    MmdAnimationController.lockRootTranslation(model);
                }
                model.saveBaseAnimation();
                currentEval = (float)MmdAnimationController.evaluateTicks(currentAnim, this.currentTimeTicks,
                        currentEntry.reversed(), !currentEntry.loopOnEnd());
                currentAnim.evaluate(currentEval, (float)this.blendFactor);
            } else {
                currentEval = (float)MmdAnimationController.evaluateTicks(currentAnim, this.currentTimeTicks,
                        currentEntry.reversed(), !currentEntry.loopOnEnd());
                currentAnim.evaluate(currentEval, 1.0f);
            }
            // The root lock is applied after evaluation, because evaluation writes the root
            // translation that this step clears.
            if (currentEntry.lockInPlace()) {
                MmdAnimationController.lockRootTranslation(model);
            }
            // Additive layers are applied after the main pose is complete and before morph and
            // node updates, so physics sees the final layered pose.
            this.applyAdditives(model, mmdStateAnimations, this.currentState, additiveStates, additiveConfigs, deltaSeconds);
            // Marks the end of the animation phase. Everything up to here, including additives,
            // counts as animation time.
            long animationEndNanos = System.nanoTime();

            // updateNodeAnimation(false) runs before the physics step and
            // updateNodeAnimation(true) after it, with the baked or captured frame handled between
            // them.
            model.updateMorphAnimation();
            model.updateNodeAnimation(false);
            model.updatePhysicsAnimation((float)deltaSeconds);
            // Without live clothing simulation, baked frames drive the bodies. With it, the live
            // result may be recorded, which is why capture happens only on the live branch.
            if (!model.isClothingSimulationEnabled()) {
                applyBakedSimulationIfConfigured(
                        model,
                        stateBakedSimulationFiles,
                        presetFolder,
                        this.currentState,
                        currentAnim,
                        currentEval,
                        this.previousState,
                        previousAnim,
                        previousEval,
                        this.blendFactor);
            } else {
                handleBakeCaptureAfterPhysics(
                        model,
                        presetFolder,
                        this.currentState,
                        this.currentChainIndex,
                        currentEntry,
                        currentAnim,
                        currentEval);
            }
            model.updateNodeAnimation(true);
            // Solver time is read only when live simulation ran this tick. Otherwise it is
            // reported as zero.
            lastMmdPhysicsSolverPhaseNanos = model.isClothingSimulationEnabled()
                    ? Math.max(0L, model.physics().lastSolverPhaseNanos())
                    : 0L;
            long physicsEndNanos = System.nanoTime();

            model.endAnimation();
            model.syncToBaseModelBones();
            long boneBuildEndNanos = System.nanoTime();

            // Phases are taken between consecutive timestamps. For example, marks at 0, 2, 5 and 6
            // ms give 2 ms of animation, 3 ms of physics and 1 ms of bone building.
            lastAnimationPhaseNanos = Math.max(0L, animationEndNanos - startNanos);
            lastPhysicsPhaseNanos = Math.max(0L, physicsEndNanos - animationEndNanos);
            lastBoneBuildPhaseNanos = Math.max(0L, boneBuildEndNanos - physicsEndNanos);
        } else {
            this.activeBlockedBones = Set.of();
            // With no clip to play, every skin matrix is set to identity, so skinning leaves
            // vertices where they are.
            for (Bone bone : runtime.baseModel().bones) {
                bone.skinMatrix.identity();
            }
            // A capture cannot finish without its clip, so it is dropped here and not written.
            if (activeBakeCapture != null) {
                FBXMoffler.LOGGER.info("[FBXMoffler][BakeSim] Capture canceled: active clip disappeared before loop completed.");
                activeBakeCapture = null;
            }
            long tEnd = System.nanoTime();
            lastAnimationPhaseNanos = Math.max(0L, tEnd - startNanos);
            lastPhysicsPhaseNanos = 0L;
            lastMmdPhysicsSolverPhaseNanos = 0L;
            lastBoneBuildPhaseNanos = 0L;
        }
    }

    public AnimationState getCurrentState() {
        return this.currentState;
    }

    public Set<String> activeBlockedBones() {
        return this.activeBlockedBones;
    }

    public long lastAnimationPhaseNanos() {
        return lastAnimationPhaseNanos;
    }

    public long lastPhysicsPhaseNanos() {
        return lastPhysicsPhaseNanos;
    }

    public long lastBoneBuildPhaseNanos() {
        return lastBoneBuildPhaseNanos;
    }

    public long lastMmdPhysicsSolverPhaseNanos() {
        return lastMmdPhysicsSolverPhaseNanos;
    }

    /**
     * Any earlier pending request or active capture is thrown away first, so only one bake can be
     * in flight at a time.
     */
    private void queueBakeRequest(AnimationState state, int chainIndex, MmdStateAnimationEntry entry, VMDAnimation animation) {
        pendingBakeRequest = null;
        if (activeBakeCapture != null) {
            FBXMoffler.LOGGER.info("[FBXMoffler][BakeSim] Replacing in-progress capture request.");
            activeBakeCapture = null;
        }
        // Only wrapping clips have a loop boundary to start and stop a capture on. Holding clips
        // and zero-length clips are refused.
        if (!isLoopingClip(entry, animation)) {
            FBXMoffler.LOGGER.info("[FBXMoffler][BakeSim] Bake request ignored: current clip is not looping.");
            return;
        }
        pendingBakeRequest = new PendingBakeRequest(state, chainIndex, animation);
        FBXMoffler.LOGGER.info("[FBXMoffler][BakeSim] Bake request queued. Waiting for next loop start.");
    }

    /**
     * A clip loops when it has a positive duration and its entry does not hold on the last tick.
     * The main playhead wraps and sets the wrap flag only for such clips.
     */
    private static boolean isLoopingClip(MmdStateAnimationEntry entry, VMDAnimation animation) {
        return entry != null
                && animation != null
                && animation.durationTicks() > 0.0
                && !entry.loopOnEnd();
    }

    /**
     * Runs after each live physics step. A queued request waits for a wrap, and capture starts on
     * that wrap tick and records its frame. Every following tick adds one frame, and the next wrap
     * writes the file without adding a frame. For example, a 60-tick clip advancing 1.5 ticks per
     * tick yields about 40 frames.
     */
    private void handleBakeCaptureAfterPhysics(
            MMDModel model,
            Path presetFolder,
            AnimationState state,
            int chainIndex,
            MmdStateAnimationEntry currentEntry,
            VMDAnimation currentAnim,
            float currentEvalTicks
    ) {
        // The request is tied to one state, chain slot and animation object. If any of these
        // changes before the loop restarts, the request is dropped.
        if (pendingBakeRequest != null && !pendingBakeRequest.matches(state, chainIndex, currentAnim)) {
            FBXMoffler.LOGGER.info("[FBXMoffler][BakeSim] Pending bake request canceled: clip/state changed before loop restart.");
            pendingBakeRequest = null;
        }
        if (activeBakeCapture != null && !activeBakeCapture.matches(state, chainIndex, currentAnim)) {
            FBXMoffler.LOGGER.info("[FBXMoffler][BakeSim] Active bake capture canceled: clip/state changed.");
            activeBakeCapture = null;
        }

        // Request waits for current loop end + next loop start.
        if (pendingBakeRequest != null
                && currentLoopWrappedThisTick
                && isLoopingClip(currentEntry, currentAnim)) {
            // buildBakeOutputPath returns null only when there is no preset folder. The request is
            // then dropped without starting a capture.
            Path outputPath = buildBakeOutputPath(presetFolder, state);
            if (outputPath != null) {
                activeBakeCapture = new ActiveBakeCapture(state, chainIndex, currentAnim, outputPath);
                FBXMoffler.LOGGER.info("[FBXMoffler][BakeSim] Capture started for state {} -> {}",
                        state == null ? "UNKNOWN" : state.name(),
                        outputPath.getFileName());
            }
            pendingBakeRequest = null;
        }

        if (activeBakeCapture == null) {
            return;
        }

        // Guards against a clip that stops looping while a capture runs, since such a capture
        // would never see a closing wrap.
        if (!isLoopingClip(currentEntry, currentAnim)) {
            FBXMoffler.LOGGER.info("[FBXMoffler][BakeSim] Active capture canceled: clip is no longer looping.");
            activeBakeCapture = null;
            return;
        }

        // A second wrap means one full loop has been recorded, so the capture is written and this
        // tick's frame is left out.
        if (currentLoopWrappedThisTick && !activeBakeCapture.ignoreFirstWrap) {
            finishActiveBakeCapture();
            return;
        }

        if (currentLoopWrappedThisTick) {
            // First wrap after request starts capture and should not terminate capture.
            activeBakeCapture.ignoreFirstWrap = false;
        }
        // The frame is taken after physics has stepped, so it records this tick's simulated body
        // transforms.
        captureBakeFrame(model, currentAnim, currentEvalTicks);
    }

    /**
     * The first accepted frame fixes the body layout of the capture. Later frames with a different
     * count or order are skipped silently, so all stored frames share one layout.
     */
    private void captureBakeFrame(MMDModel model, VMDAnimation currentAnim, float currentEvalTicks) {
        if (activeBakeCapture == null || model == null || currentAnim == null) {
            return;
        }
        if (currentAnim.durationTicks() <= 0.0) {
            return;
        }

        MMDPhysics.BakedFrame frame = model.physics().captureDynamicFrame();
        if (frame == null || frame.bodyCount() <= 0) {
            return;
        }

        if (activeBakeCapture.bodyIndices.length == 0) {
            int[] bodyIndices = new int[frame.bodyCount()];
            for (int i = 0; i < frame.bodyCount(); i++) {
                bodyIndices[i] = frame.bodyIndexAt(i);
            }
            activeBakeCapture.bodyIndices = bodyIndices;
        } else {
            if (activeBakeCapture.bodyIndices.length != frame.bodyCount()) {
                return;
            }
            for (int i = 0; i < activeBakeCapture.bodyIndices.length; i++) {
                if (activeBakeCapture.bodyIndices[i] != frame.bodyIndexAt(i)) {
                    return;
                }
            }
        }

        // Progress is the evaluated tick divided by the duration, clamped to 0..1. For example, 30
        // of 60 ticks gives 0.5. For reversed clips the evaluated tick is already reversed.
        float progress = clamp01((float)(currentEvalTicks / currentAnim.durationTicks()));
        activeBakeCapture.frameProgresses.add(progress);
        activeBakeCapture.frameTransforms.add(frame.bodyTransforms());
    }

    /**
     * The field is cleared before any checks, so the capture ends even when it is too short or the
     * write fails.
     */
    private void finishActiveBakeCapture() {
        ActiveBakeCapture capture = activeBakeCapture;
        activeBakeCapture = null;
        if (capture == null) {
            return;
        }

        // At least two frames are needed. With fewer, the capture is discarded with a warning and
        // nothing is written.
        if (capture.bodyIndices.length <= 0 || capture.frameTransforms.size() < 2) {
            FBXMoffler.LOGGER.warn("[FBXMoffler][BakeSim] Capture aborted: not enough data (frames={}).",
                    capture.frameTransforms.size());
            return;
        }

        int frameCount = capture.frameTransforms.size();
        float[] progresses = new float[frameCount];
        float[][] transforms = new float[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            progresses[i] = capture.frameProgresses.get(i);
            transforms[i] = capture.frameTransforms.get(i);
        }

        try {
            MmdBakedSimulation simulation = new MmdBakedSimulation(capture.bodyIndices, progresses, transforms);
            MmdBakedSimulationIO.write(capture.outputPath, simulation);
            // The new simulation is cached under its output path, so a later lookup of that
            // absolute path uses it without reading the file again.
            putBakedSimulationCache(capture.outputPath, simulation);
            FBXMoffler.LOGGER.info("[FBXMoffler][BakeSim] Capture saved: {} (frames={}, bodies={}).",
                    capture.outputPath.getFileName(),
                    simulation.frameCount(),
                    simulation.bodyCount());
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler][BakeSim] Failed to save baked simulation '{}': {}",
                    capture.outputPath,
                    e.getMessage());
        }
    }

    /**
     * Used only when clothing simulation is off. It maps each clip's loop progress to a baked
     * frame and applies the frame to the physics bodies, blending current and previous baked files
     * during a cross-fade.
     */
    private void applyBakedSimulationIfConfigured(
            MMDModel model,
            Map<AnimationState, String> stateBakedSimulationFiles,
            Path presetFolder,
            AnimationState currentState,
            VMDAnimation currentAnim,
            float currentEvalTicks,
            AnimationState previousState,
            VMDAnimation previousAnim,
            float previousEvalTicks,
            double blendAlpha
    ) {
        // Capture relies on live simulation, so the baked path drops any pending or active capture
        // on every tick it runs.
        if (activeBakeCapture != null || pendingBakeRequest != null) {
            // Capturing needs live simulation, so any pending or active capture is dropped.
            activeBakeCapture = null;
            pendingBakeRequest = null;
        }
        if (model == null || currentAnim == null || currentAnim.durationTicks() <= 0.0) {
            return;
        }
        if (stateBakedSimulationFiles == null || stateBakedSimulationFiles.isEmpty()) {
            return;
        }

        float progress = clamp01((float)(currentEvalTicks / currentAnim.durationTicks()));
        String currentRelPath = stateBakedSimulationFiles.get(currentState);
        Path currentPath = resolveBakedSimulationPath(presetFolder, currentRelPath);
        MmdBakedSimulation currentSimulation = loadBakedSimulation(currentPath);
        boolean hasCurrent = currentSimulation != null && !currentSimulation.isEmpty();
        // A negative frame index is treated the same as a missing file, and that side falls
        // through to the other branches.
        int currentFrameIndex = hasCurrent ? currentSimulation.frameIndexForProgress(progress) : -1;
        if (currentFrameIndex < 0) {
            hasCurrent = false;
        }

        // previousEvalTicks is NaN when update() did not evaluate the previous clip this tick, so
        // a finite value means a cross-fade really took place.
        boolean transitionBlendActive = blendAlpha < 1.0
                && previousAnim != null
                && previousAnim.durationTicks() > 0.0
                && Float.isFinite(previousEvalTicks);

        MmdBakedSimulation previousSimulation = null;
        int previousFrameIndex = -1;
        if (transitionBlendActive) {
            float previousProgress = clamp01((float)(previousEvalTicks / previousAnim.durationTicks()));
            String previousRelPath = stateBakedSimulationFiles.get(previousState);
            Path previousPath = resolveBakedSimulationPath(presetFolder, previousRelPath);
            previousSimulation = loadBakedSimulation(previousPath);
            if (previousSimulation != null && !previousSimulation.isEmpty()) {
                previousFrameIndex = previousSimulation.frameIndexForProgress(previousProgress);
            }
        }
        boolean hasPrevious = previousSimulation != null
                && !previousSimulation.isEmpty()
                && previousFrameIndex >= 0;

        // With matching layouts, the frames are interpolated by blendAlpha. Otherwise whole frames
        // switch at the midpoint, so for example blendAlpha 0.3 still shows the previous state's
        // frame.
        if (hasCurrent && hasPrevious) {
            int[] previousBodyIndices = previousSimulation.bodyIndices();
            int[] currentBodyIndices = currentSimulation.bodyIndices();
            float transitionFactor = clamp01((float)blendAlpha);
            if (sameBodyLayout(previousBodyIndices, currentBodyIndices)) {
                float[] previousFrame = previousSimulation.frameTransformsAt(previousFrameIndex);
                float[] currentFrame = currentSimulation.frameTransformsAt(currentFrameIndex);
                model.physics().applyBakedFrameInterpolated(
                        currentBodyIndices,
                        previousFrame,
                        currentFrame,
                        transitionFactor);
                return;
            }
            if (transitionFactor < 0.5f) {
                previousSimulation.applyFrame(model.physics(), previousFrameIndex);
            } else {
                currentSimulation.applyFrame(model.physics(), currentFrameIndex);
            }
            return;
        }

        // With only one side available, that side's frame is applied as it is. With neither, the
        // physics bodies are left untouched.
        if (hasCurrent) {
            currentSimulation.applyFrame(model.physics(), currentFrameIndex);
            return;
        }
        if (hasPrevious) {
            previousSimulation.applyFrame(model.physics(), previousFrameIndex);
        }
    }

    /**
     * Two layouts match only when both arrays list identical body indices in the same order. A
     * null on either side never matches.
     */
    private static boolean sameBodyLayout(int[] left, int[] right) {
        if (left == null || right == null) {
            return false;
        }
        if (left.length != right.length) {
            return false;
        }
        for (int i = 0; i < left.length; i++) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A path is read at most once per cache lifetime. Read failures are logged once and cached as
     * empty, which callers treat as "no baked data".
     */
    private MmdBakedSimulation loadBakedSimulation(Path simPath) {
        if (simPath == null) {
            return null;
        }
        MmdBakedSimulation cached = bakedSimulationCache.get(simPath);
        if (cached != null) {
            return cached;
        }
        try {
            MmdBakedSimulation loaded = MmdBakedSimulationIO.read(simPath);
            putBakedSimulationCache(simPath, loaded);
            return loaded;
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler][BakeSim] Failed loading baked simulation '{}': {}",
                    simPath,
                    e.getMessage());
            MmdBakedSimulation empty = MmdBakedSimulation.empty();
            putBakedSimulationCache(simPath, empty);
            return empty;
        }
    }

    /**
     * When the cache is full and the path is new, the first key in HashMap iteration order is
     * evicted. That order is not insertion order. A null simulation is stored as an empty one.
     */
    private void putBakedSimulationCache(Path path, MmdBakedSimulation simulation) {
        if (path == null) {
            return;
        }
        if (bakedSimulationCache.size() >= MAX_BAKED_SIM_CACHE && !bakedSimulationCache.containsKey(path)) {
            Path oldest = bakedSimulationCache.keySet().iterator().next();
            bakedSimulationCache.remove(oldest);
        }
        bakedSimulationCache.put(path, simulation == null ? MmdBakedSimulation.empty() : simulation);
    }

    /**
     * Turns a preset-relative name such as "sims\\idle.sim" into an absolute path under the preset
     * folder. It returns null for blank input, names the platform cannot parse, absolute paths,
     * any ".." segment that survives normalization, results outside the root, and paths that are
     * not regular files.
     */
    private static Path resolveBakedSimulationPath(Path presetFolder, String relPathRaw) {
        if (presetFolder == null || relPathRaw == null || relPathRaw.isBlank()) {
            return null;
        }
        Path root = presetFolder.toAbsolutePath().normalize();
        Path relPath;
        try {
            // Backslashes are turned into slashes before normalizing, so names written with either
            // separator resolve the same way.
            relPath = Path.of(relPathRaw.replace('\\', '/')).normalize();
        } catch (Exception ignored) {
            return null;
        }
        if (relPath.isAbsolute()) {
            return null;
        }
        for (Path part : relPath) {
            if ("..".equals(part.toString())) {
                return null;
            }
        }
        Path resolved = root.resolve(relPath).normalize().toAbsolutePath();
        // Checked again after resolving, so the returned path always starts with the normalized
        // preset root.
        if (!resolved.startsWith(root)) {
            return null;
        }
        if (!Files.isRegularFile(resolved)) {
            return null;
        }
        return resolved;
    }

    /**
     * Builds a path under the preset's baked_simulations folder named after the state and the
     * current time in milliseconds. For example, USING_ITEM gives using_item_<millis>.sim. If that
     * file exists, suffixes _2, _3 and so on are tried up to _9999.
     */
    private static Path buildBakeOutputPath(Path presetFolder, AnimationState state) {
        if (presetFolder == null) {
            return null;
        }
        Path root = presetFolder.toAbsolutePath().normalize();
        Path dir = root.resolve("baked_simulations");
        String stateToken = state == null ? "state" : sanitizeFileToken(state.name().toLowerCase(Locale.ROOT));
        if (stateToken.isBlank()) {
            stateToken = "state";
        }
        String seed = stateToken + "_" + System.currentTimeMillis();
        Path candidate = dir.resolve(seed + ".sim");
        int index = 2;
        while (Files.exists(candidate) && index < 10000) {
            candidate = dir.resolve(seed + "_" + index + ".sim");
            index++;
        }
        return candidate;
    }

    /**
     * Lowercases the name, turns each run of disallowed characters into one underscore, merges
     * repeated underscores and trims them from both ends. For example, " Using Item!" becomes
     * "using_item". An empty result becomes "state".
     */
    private static String sanitizeFileToken(String raw) {
        if (raw == null) {
            return "state";
        }
        String out = raw.trim().toLowerCase(Locale.ROOT);
        out = out.replaceAll("[^a-z0-9_\\-]+", "_");
        out = out.replaceAll("_+", "_");
        out = out.replaceAll("^_+|_+$", "");
        return out.isEmpty() ? "state" : out;
    }

    /**
     * Folds playhead overflow across chain entries. For example, with entries of 60 and 40 ticks,
     * a time of 65 at index 0 becomes 5 at index 1. The last entry either holds at its duration or
     * wraps and raises the wrap flag. A zero-length entry ends the walk with the time unchanged.
     */
    private MmdStateAnimationEntry advanceCurrentChain(List<MmdStateAnimationEntry> chain) {
        MmdStateAnimationEntry current = this.currentClip(chain, true);
        if (current == null || current.animation() == null) {
            return null;
        }
        VMDAnimation currentAnim = current.animation();
        while (!(currentAnim.durationTicks() <= 0.0)) {
            if (this.currentTimeTicks < currentAnim.durationTicks()) {
                return current;
            }
            boolean last = this.currentChainIndex >= chain.size() - 1;
            if (last) {
                if (current.loopOnEnd()) {
                    this.currentTimeTicks = currentAnim.durationTicks();
                } else {
                    this.currentTimeTicks %= currentAnim.durationTicks();
                    this.currentLoopWrappedThisTick = true;
                }
                return current;
            }
            // The overflow carries into the next clip instead of being lost, so a large delta can
            // skip through several short clips in one tick.
            this.currentTimeTicks -= currentAnim.durationTicks();
            ++this.currentChainIndex;
            current = this.currentClip(chain, true);
            if (current == null || current.animation() == null) {
                return null;
            }
            currentAnim = current.animation();
        }
        return current;
    }

    /**
     * A negative index is read as 0 without being stored. An index past the end is clamped to the
     * last entry and, when clamping is allowed, written back into currentChainIndex.
     */
    private MmdStateAnimationEntry currentClip(List<MmdStateAnimationEntry> chain, boolean allowClamp) {
        if (chain == null || chain.isEmpty()) {
            return null;
        }
        int idx = this.currentChainIndex;
        if (idx < 0) {
            idx = 0;
        }
        if (idx >= chain.size()) {
            if (!allowClamp) {
                return null;
            }
            idx = chain.size() - 1;
            this.currentChainIndex = idx;
        }
        return chain.get(idx);
    }

    /**
     * Clamps the index into range for reading only. It returns null for a null or empty chain.
     */
    private static MmdStateAnimationEntry clipAt(List<MmdStateAnimationEntry> chain, int idx) {
        if (chain == null || chain.isEmpty()) {
            return null;
        }
        int safe = Math.max(0, Math.min(idx, chain.size() - 1));
        return chain.get(safe);
    }

    /**
     * Follows each state's fallback() until a non-empty chain is found. The walk stops when a
     * state falls back to itself, and the loop bound, equal to the number of states, keeps a
     * cyclic fallback chain from looping forever. In those cases it returns an empty list.
     */
    private static List<MmdStateAnimationEntry> resolveAnimChain(Map<AnimationState, List<MmdStateAnimationEntry>> stateAnimations, AnimationState state) {
        AnimationState current = MmdAnimationController.canonicalState(state);
        for (int guard = 0; guard < AnimationState.values().length; ++guard) {
            AnimationState next;
            if (stateAnimations != null) {
                List<MmdStateAnimationEntry> entries = stateAnimations.get(current);
                if (entries != null && !entries.isEmpty()) {
                    return entries;
                }
            }
            if ((next = MmdAnimationController.canonicalState(current.fallback())) == current) {
                return Collections.emptyList();
            }
            current = next;
        }
        return Collections.emptyList();
    }

    /**
     * Walks the same fallback chain as resolveAnimChain and uses the first explicit profile found.
     * Otherwise it uses DEFAULT.
     */
    private static AnimationTransitionProfile resolveTransition(Map<AnimationState, AnimationTransitionProfile> stateTransitions, AnimationState state) {
        AnimationState current = MmdAnimationController.canonicalState(state);
        for (int guard = 0; guard < AnimationState.values().length; ++guard) {
            AnimationTransitionProfile profile;
            AnimationState next;
            if (stateTransitions != null && (profile = stateTransitions.get(current)) != null) {
                return profile;
            }
            if ((next = MmdAnimationController.canonicalState(current.fallback())) == current) {
                return AnimationTransitionProfile.DEFAULT;
            }
            current = next;
        }
        return AnimationTransitionProfile.DEFAULT;
    }

    /**
     * Evaluates each fading-in or active additive clip from the same base pose and snapshots the
     * node result. Morph weights and IK flags are restored afterwards, so only node translations
     * and rotations from additives survive. Each node then takes the base-to-additive blend of its
     * winning layer.
     */
    private void applyAdditives(MMDModel model,
            Map<AnimationState, List<MmdStateAnimationEntry>> mmdStateAnimations,
            AnimationState mainState,
            List<AnimationState> additiveStates,
            Map<AnimationState, ModelPresetConfig.AdditiveStateConfig> additiveConfigs,
            double deltaSeconds) {
        if (model == null || model.nodes() == null || model.nodes().isEmpty()) {
            return;
        }

        // Requested states are canonicalized and filtered, so only USING_ITEM and ATTACKING can be
        // requested here.
        EnumSet<AnimationState> requestedStates = EnumSet.noneOf(AnimationState.class);
        if (additiveStates != null) {
            for (AnimationState state : additiveStates) {
                AnimationState canonical = canonicalState(state);
                if (isAdditiveState(canonical)) {
                    requestedStates.add(canonical);
                }
            }
        }

        NodePoseSnapshot basePose = captureNodePoseSnapshot(model);
        float[] baseMorphWeights = captureMorphWeights(model);
        boolean[] baseIkEnabled = captureIkEnabled(model);

        EnumMap<AnimationState, NodePoseSnapshot> additivePoseByState = new EnumMap<>(AnimationState.class);
        EnumMap<AnimationState, ModelPresetConfig.AdditiveStateConfig> additiveConfigByState = new EnumMap<>(AnimationState.class);
        EnumMap<AnimationState, Float> additiveBlendWeightByState = new EnumMap<>(AnimationState.class);

        // Every additive state is visited on every tick, even when not requested, so that exit
        // fades keep progressing after the request ends.
        for (AnimationState additiveState : ADDITIVE_STATES) {
            ModelPresetConfig.AdditiveStateConfig cfg = normalizeAdditiveStateConfig(
                    additiveConfigs == null ? null : additiveConfigs.get(additiveState));
            List<MmdStateAnimationEntry> chain = resolveAnimChain(mmdStateAnimations, additiveState);
            boolean allowedOnMainState = isAllowedOnMainState(cfg, mainState);
            boolean requested = requestedStates.contains(additiveState);
            // A request is acted on only when the current main state allows it and a chain exists
            // for the additive state.
            boolean shouldBeActive = requested && allowedOnMainState && chain != null && !chain.isEmpty();

            AdditivePlaybackCursor cursor = cursorFor(additiveState);
            updateAdditiveBlendState(cursor, shouldBeActive, cfg.entryTransition, cfg.exitTransition, deltaSeconds);

            // Nothing is evaluated while the weight is zero. The cursor is reset only when the
            // state is not wanted, so a cursor that is wanted but still at zero keeps its fade
            // state.
            if (cursor.blendPhase == AdditiveBlendPhase.INACTIVE || cursor.blendWeight <= 0f) {
                if (!shouldBeActive) {
                    resetAdditivePlayback(additiveState);
                }
                continue;
            }

            if (chain == null || chain.isEmpty()) {
                resetAdditivePlayback(additiveState);
                continue;
            }

            MmdStateAnimationEntry additiveEntry = advanceAdditiveChain(additiveState, chain, deltaSeconds);
            if (additiveEntry == null || additiveEntry.animation() == null) {
                resetAdditivePlayback(additiveState);
                continue;
            }

            // The base pose is restored before each additive clip, so each snapshot is that clip
            // over the main pose and never over another additive's output.
            restoreNodePoseSnapshot(model, basePose);
            restoreMorphWeights(model, baseMorphWeights);
            restoreIkEnabled(model, baseIkEnabled);

            float additiveEval = (float) evaluateTicks(
                    additiveEntry.animation(),
                    cursor.timeTicks,
                    additiveEntry.reversed(),
                    !additiveEntry.loopOnEnd());
            additiveEntry.animation().evaluate(additiveEval, 1.0f);
            if (additiveEntry.lockInPlace()) {
                lockRootTranslation(model);
            }

            additivePoseByState.put(additiveState, captureNodePoseSnapshot(model));
            additiveConfigByState.put(additiveState, cfg);
            additiveBlendWeightByState.put(additiveState, cursor.blendWeight);
        }

        // The final restore leaves the model in the base pose, and only the per-node blends below
        // change it.
        restoreNodePoseSnapshot(model, basePose);
        restoreMorphWeights(model, baseMorphWeights);
        restoreIkEnabled(model, baseIkEnabled);

        if (additivePoseByState.isEmpty()) {
            return;
        }

        NodeLayerSelection[] winners = new NodeLayerSelection[model.nodes().size()];
        // The order counter advances for every layer of every contributing state, including
        // zero-weight layers. On equal priority, layers later in the ADDITIVE_STATES and config
        // order therefore win.
        int order = 0;
        for (AnimationState additiveState : ADDITIVE_STATES) {
            NodePoseSnapshot additivePose = additivePoseByState.get(additiveState);
            ModelPresetConfig.AdditiveStateConfig cfg = additiveConfigByState.get(additiveState);
            float stateBlendWeight = additiveBlendWeightByState.getOrDefault(additiveState, 0f);
            if (additivePose == null || cfg == null || cfg.layers == null || cfg.layers.isEmpty()) {
                continue;
            }
            if (stateBlendWeight <= 0f) {
                continue;
            }
            for (ModelPresetConfig.AdditiveLayerConfig layer : cfg.layers) {
                int priority = sanitizeAdditivePriority(layer == null ? 1 : layer.priority);
                // Layer weight times fade weight, clamped to 0..1. For example, 0.8 * 0.5 gives
                // 0.4.
                float weight = sanitizeAdditiveWeight((layer == null ? 1.0f : layer.weight) * stateBlendWeight);
                int maxDepth = sanitizeAdditiveMaxDepth(layer == null ? -1 : layer.maxDepth);
                String rootBone = layer == null ? "Full Body" : layer.boneRoot;
                if (weight <= 0f) {
                    order++;
                    continue;
                }
                // The node set comes from the layer's root bone and depth limit. "Full Body"
                // covers every node.
                LinkedHashSet<Integer> affected = collectAffectedNodes(model.nodes(), rootBone, maxDepth);
                for (int nodeIndex : affected) {
                    NodeLayerSelection previous = winners[nodeIndex];
                    if (previous == null) {
                        winners[nodeIndex] = new NodeLayerSelection(priority, order, weight, additivePose);
                    } else if (priority > previous.priority || (priority == previous.priority && order > previous.order)) {
                        winners[nodeIndex] = new NodeLayerSelection(priority, order, weight, additivePose);
                    }
                }
                order++;
            }
        }

        for (int i = 0; i < winners.length; i++) {
            NodeLayerSelection selected = winners[i];
            if (selected == null) {
                continue;
            }
            NodePoseSnapshot additivePose = selected.additivePose;
            if (additivePose == null || additivePose.translations[i] == null || additivePose.rotations[i] == null) {
                continue;
            }

            // Translation is lerped and rotation slerped from base toward the additive pose. A
            // weight of 0.4 moves the node 40% of the way.
            Vector3f blendedT = new Vector3f(basePose.translations[i]).lerp(additivePose.translations[i], selected.weight);
            Quaternionf blendedR = new Quaternionf(basePose.rotations[i]).slerp(additivePose.rotations[i], selected.weight);

            MMDNode node = model.nodes().get(i);
            node.setAnimationTranslate(blendedT);
            node.setAnimationRotate(blendedR);
        }
    }

    /**
     * Stores whatever the node getters return, one slot per node position.
     */
    private static NodePoseSnapshot captureNodePoseSnapshot(MMDModel model) {
        int size = model.nodes().size();
        NodePoseSnapshot snapshot = new NodePoseSnapshot(size);
        for (int i = 0; i < size; i++) {
            MMDNode node = model.nodes().get(i);
            snapshot.translations[i] = node.getAnimationTranslate();
            snapshot.rotations[i] = node.getAnimationRotate();
        }
        return snapshot;
    }

    /**
     * Writes fresh vector and quaternion objects, so the node and the snapshot never hand each
     * other the same instance. A null slot becomes zero translation and identity rotation.
     */
    private static void restoreNodePoseSnapshot(MMDModel model, NodePoseSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // Only indices present in both the model and the snapshot are restored.
        int size = Math.min(model.nodes().size(), snapshot.translations.length);
        for (int i = 0; i < size; i++) {
            MMDNode node = model.nodes().get(i);
            Vector3f t = snapshot.translations[i];
            Quaternionf q = snapshot.rotations[i];
            node.setAnimationTranslate(t == null ? new Vector3f() : new Vector3f(t));
            node.setAnimationRotate(q == null ? new Quaternionf().identity() : new Quaternionf(q));
        }
    }

    /**
     * Snapshots are taken so that additive clip evaluation cannot leave morph weights changed
     * after applyAdditives returns.
     */
    private static float[] captureMorphWeights(MMDModel model) {
        float[] weights = new float[model.morphs().size()];
        for (int i = 0; i < model.morphs().size(); i++) {
            MMDMorph morph = model.morphs().get(i);
            weights[i] = morph.getWeight();
        }
        return weights;
    }

    private static void restoreMorphWeights(MMDModel model, float[] weights) {
        if (weights == null) {
            return;
        }
        int size = Math.min(weights.length, model.morphs().size());
        for (int i = 0; i < size; i++) {
            model.morphs().get(i).setWeight(weights[i]);
        }
    }

    /**
     * IK enabled flags are snapshotted for the same reason, since additive clips are evaluated on
     * the live model.
     */
    private static boolean[] captureIkEnabled(MMDModel model) {
        boolean[] enabled = new boolean[model.ikSolvers().size()];
        for (int i = 0; i < model.ikSolvers().size(); i++) {
            enabled[i] = model.ikSolvers().get(i).enabled();
        }
        return enabled;
    }

    private static void restoreIkEnabled(MMDModel model, boolean[] enabled) {
        if (enabled == null) {
            return;
        }
        int size = Math.min(enabled.length, model.ikSolvers().size());
        for (int i = 0; i < size; i++) {
            model.ikSolvers().get(i).enable(enabled[i]);
        }
    }

    /**
     * Works like advanceCurrentChain but on the additive cursor. Additionally, a zero-length clip
     * resets the playhead to 0, and a wrap of the last clip sets no flag.
     */
    private MmdStateAnimationEntry advanceAdditiveChain(AnimationState additiveState, List<MmdStateAnimationEntry> chain, double deltaSeconds) {
        AdditivePlaybackCursor cursor = cursorFor(additiveState);
        MmdStateAnimationEntry current = clipAt(chain, cursor.chainIndex);
        if (current == null || current.animation() == null) {
            return null;
        }

        VMDAnimation animation = current.animation();
        cursor.timeTicks += deltaSeconds * animation.ticksPerSecond() * current.playRate();
        while (true) {
            if (animation.durationTicks() <= 0.0) {
                cursor.timeTicks = 0.0;
                return current;
            }
            if (cursor.timeTicks < animation.durationTicks()) {
                return current;
            }
            boolean last = cursor.chainIndex >= chain.size() - 1;
            if (last) {
                if (current.loopOnEnd()) {
                    cursor.timeTicks = animation.durationTicks();
                } else {
                    cursor.timeTicks %= animation.durationTicks();
                }
                return current;
            }

            cursor.timeTicks -= animation.durationTicks();
            cursor.chainIndex++;
            current = clipAt(chain, cursor.chainIndex);
            if (current == null || current.animation() == null) {
                return null;
            }
            animation = current.animation();
        }
    }

    private AdditivePlaybackCursor cursorFor(AnimationState state) {
        return additivePlayback.computeIfAbsent(state, ignored -> new AdditivePlaybackCursor());
    }

    private void resetAdditivePlayback(AnimationState state) {
        AdditivePlaybackCursor cursor = additivePlayback.get(state);
        if (cursor == null) {
            return;
        }
        cursor.chainIndex = 0;
        cursor.timeTicks = 0.0;
        cursor.blendElapsedSeconds = 0.0;
        cursor.blendWeight = 0f;
        cursor.blendStartWeight = 0f;
        cursor.blendTargetWeight = 0f;
        cursor.blendProfile = AnimationTransitionProfile.DEFAULT;
        cursor.blendPhase = AdditiveBlendPhase.INACTIVE;
    }

    /**
     * Drives the fade state machine. A start from INACTIVE also rewinds the playhead, while a
     * start from EXITING fades back up from the current weight without rewinding. A wanted ACTIVE
     * cursor is pinned at 1. An unwanted ENTERING or ACTIVE cursor starts fading out from its
     * current weight.
     */
    private void updateAdditiveBlendState(
            AdditivePlaybackCursor cursor,
            boolean shouldBeActive,
            ModelPresetConfig.TransitionConfig entryCfg,
            ModelPresetConfig.TransitionConfig exitCfg,
            double deltaSeconds) {
        if (shouldBeActive) {
            if (cursor.blendPhase == AdditiveBlendPhase.INACTIVE) {
                cursor.chainIndex = 0;
                cursor.timeTicks = 0.0;
                startAdditiveBlend(cursor, cursor.blendWeight, 1f, toProfile(entryCfg), AdditiveBlendPhase.ENTERING);
            } else if (cursor.blendPhase == AdditiveBlendPhase.EXITING) {
                startAdditiveBlend(cursor, cursor.blendWeight, 1f, toProfile(entryCfg), AdditiveBlendPhase.ENTERING);
            } else if (cursor.blendPhase == AdditiveBlendPhase.ACTIVE) {
                cursor.blendWeight = 1f;
                cursor.blendTargetWeight = 1f;
            }
        } else if (cursor.blendPhase == AdditiveBlendPhase.ENTERING || cursor.blendPhase == AdditiveBlendPhase.ACTIVE) {
            startAdditiveBlend(cursor, cursor.blendWeight, 0f, toProfile(exitCfg), AdditiveBlendPhase.EXITING);
        }

        // The fade advances on every call, so a new fade already moves by deltaSeconds on the tick
        // it starts.
        advanceAdditiveBlend(cursor, deltaSeconds);
    }

    /**
     * Starts a fade from fromWeight to toWeight. With a zero duration it jumps straight to the
     * target and lands in ACTIVE or INACTIVE rather than targetPhase.
     */
    private static void startAdditiveBlend(
            AdditivePlaybackCursor cursor,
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
        if (duration <= 0f) {
            cursor.blendWeight = cursor.blendTargetWeight;
            cursor.blendPhase = cursor.blendTargetWeight <= 0f ? AdditiveBlendPhase.INACTIVE : AdditiveBlendPhase.ACTIVE;
            return;
        }
        cursor.blendPhase = targetPhase;
    }

    /**
     * For example, a fade from 0.2 to 1 over 0.5 s, after 0.25 s, has raw 0.5. If the blend mode
     * returns 0.5, the weight becomes 0.6. At raw 1 the fade settles in ACTIVE or INACTIVE.
     */
    private static void advanceAdditiveBlend(AdditivePlaybackCursor cursor, double deltaSeconds) {
        if (cursor.blendPhase == AdditiveBlendPhase.INACTIVE || cursor.blendPhase == AdditiveBlendPhase.ACTIVE) {
            return;
        }
        float duration = cursor.blendProfile.durationSeconds();
        if (duration <= 0f) {
            cursor.blendWeight = cursor.blendTargetWeight;
            cursor.blendPhase = cursor.blendTargetWeight <= 0f ? AdditiveBlendPhase.INACTIVE : AdditiveBlendPhase.ACTIVE;
            return;
        }
        // Negative deltas are ignored, so a fade can never move backwards.
        cursor.blendElapsedSeconds += Math.max(0.0, deltaSeconds);
        float raw = (float) Math.min(1.0, cursor.blendElapsedSeconds / duration);
        float eased = cursor.blendProfile.mode().apply(raw, cursor.blendProfile.blendExponent());
        cursor.blendWeight = cursor.blendStartWeight + (cursor.blendTargetWeight - cursor.blendStartWeight) * eased;
        if (raw >= 1.0f) {
            cursor.blendWeight = cursor.blendTargetWeight;
            cursor.blendPhase = cursor.blendTargetWeight <= 0f ? AdditiveBlendPhase.INACTIVE : AdditiveBlendPhase.ACTIVE;
        }
    }

    /**
     * A null config gives DEFAULT. Otherwise mode, duration and exponent go through the profile's
     * own parsers and sanitizers.
     */
    private static AnimationTransitionProfile toProfile(ModelPresetConfig.TransitionConfig cfg) {
        if (cfg == null) {
            return AnimationTransitionProfile.DEFAULT;
        }
        return new AnimationTransitionProfile(
                AnimationBlendMode.fromString(cfg.mode),
                AnimationTransitionProfile.sanitizeDuration(cfg.durationSeconds),
                AnimationTransitionProfile.sanitizeExponent(cfg.blendExponent));
    }

    /**
     * Both non-finite values and infinities map to 0 here, unlike sanitizeAdditiveWeight.
     */
    private static float clamp01(float value) {
        if (!Float.isFinite(value)) {
            return 0f;
        }
        if (value <= 0f) {
            return 0f;
        }
        if (value >= 1f) {
            return 1f;
        }
        return value;
    }

    /**
     * Builds a new config and leaves the raw one unchanged. Allowed states keep only parsable
     * main-state names, and an empty result means every main state. At least one layer is always
     * present, and both transitions are always filled in.
     */
    private static ModelPresetConfig.AdditiveStateConfig normalizeAdditiveStateConfig(ModelPresetConfig.AdditiveStateConfig raw) {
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

    private static ModelPresetConfig.TransitionConfig normalizeAdditiveTransition(ModelPresetConfig.TransitionConfig raw) {
        ModelPresetConfig.TransitionConfig out = new ModelPresetConfig.TransitionConfig();
        AnimationBlendMode mode = AnimationBlendMode.fromString(raw == null ? null : raw.mode);
        out.mode = mode.name();
        out.durationSeconds = AnimationTransitionProfile.sanitizeDuration(raw == null ? AnimationTransitionProfile.DEFAULT_DURATION_SECONDS : raw.durationSeconds);
        out.blendExponent = AnimationTransitionProfile.sanitizeExponent(raw == null ? AnimationTransitionProfile.DEFAULT_BLEND_EXPONENT : raw.blendExponent);
        return out;
    }

    /**
     * A blank or "none" root becomes "Full Body". Weight, depth and priority are clamped by the
     * same sanitizers used when the layers are applied.
     */
    private static ModelPresetConfig.AdditiveLayerConfig normalizeAdditiveLayer(ModelPresetConfig.AdditiveLayerConfig raw) {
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
     * Additives never run over a non-main state. A config with no allowed list allows every main
     * state, and names are compared after parsing and canonicalizing.
     */
    private static boolean isAllowedOnMainState(ModelPresetConfig.AdditiveStateConfig cfg, AnimationState mainState) {
        if (cfg == null) {
            return true;
        }
        AnimationState canonicalMain = canonicalState(mainState);
        if (!isMainState(canonicalMain)) {
            return false;
        }
        if (cfg.allowedMainStates == null || cfg.allowedMainStates.isEmpty()) {
            return true;
        }
        for (String raw : cfg.allowedMainStates) {
            AnimationState parsed = parseAnimationState(raw);
            if (parsed == canonicalMain) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first walk from the named root, following children by parent index. maxDepth -1
     * means unlimited, 0 means the root only, and 1 means the root plus its direct children. It
     * relies on getIndex() matching each node's position in the list, and each visited node scans
     * the whole list for children.
     */
    private static LinkedHashSet<Integer> collectAffectedNodes(List<MMDNode> nodes, String rootBone, int maxDepth) {
        LinkedHashSet<Integer> out = new LinkedHashSet<>();
        if (nodes == null || nodes.isEmpty()) {
            return out;
        }
        String normalizedRoot = rootBone == null ? "" : rootBone.trim();
        boolean fullBody = normalizedRoot.isEmpty() || "Full Body".equalsIgnoreCase(normalizedRoot);
        if (fullBody) {
            for (int i = 0; i < nodes.size(); i++) {
                out.add(i);
            }
            return out;
        }
        int rootIndex = findNodeIndex(nodes, normalizedRoot);
        if (rootIndex < 0) {
            return out;
        }
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] { rootIndex, 0 });
        while (!queue.isEmpty()) {
            int[] node = queue.removeFirst();
            int index = node[0];
            int depth = node[1];
            // Skips nodes already collected, so a node reached twice is neither added again nor
            // expanded again.
            if (!out.add(index)) {
                continue;
            }
            if (maxDepth >= 0 && depth >= maxDepth) {
                continue;
            }
            for (int i = 0; i < nodes.size(); i++) {
                MMDNode child = nodes.get(i);
                MMDNode parent = child.getParent();
                int parentIndex = parent == null ? -1 : parent.getIndex();
                if (parentIndex == index) {
                    queue.addLast(new int[] { i, depth + 1 });
                }
            }
        }
        return out;
    }

    /**
     * Matches names without regard to case and returns the first hit. It returns -1 when no node
     * matches.
     */
    private static int findNodeIndex(List<MMDNode> nodes, String name) {
        if (nodes == null || name == null || name.isBlank()) {
            return -1;
        }
        for (int i = 0; i < nodes.size(); i++) {
            MMDNode node = nodes.get(i);
            if (node != null && node.getName() != null && node.getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A non-finite weight becomes 1, meaning full effect, whereas clamp01 would give 0.
     */
    private static float sanitizeAdditiveWeight(float value) {
        if (!Float.isFinite(value)) {
            return 1.0f;
        }
        if (value < 0.0f) {
            return 0.0f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }

    /**
     * Every negative depth becomes -1, which collectAffectedNodes reads as unlimited.
     */
    private static int sanitizeAdditiveMaxDepth(int value) {
        return Math.max(-1, value);
    }

    /**
     * Priority is kept within 1 to 10, so out-of-range config values still compete.
     */
    private static int sanitizeAdditivePriority(int value) {
        if (value < 1) {
            return 1;
        }
        if (value > 10) {
            return 10;
        }
        return value;
    }

    /**
     * A state counts as main when its canonical form is not one of the additive states.
     */
    private static boolean isMainState(AnimationState state) {
        if (state == null) {
            return false;
        }
        AnimationState canonical = canonicalState(state);
        if (canonical == AnimationState.FALLING) {
            return false;
        }
        return !isAdditiveState(canonical);
    }

    private static boolean isAdditiveState(AnimationState state) {
        if (state == null) {
            return false;
        }
        AnimationState canonical = canonicalState(state);
        return canonical == AnimationState.USING_ITEM || canonical == AnimationState.ATTACKING;
    }

    /**
     * Matches enum names without regard to case and returns the canonical state. Blank or unknown
     * names give null.
     */
    private static AnimationState parseAnimationState(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return canonicalState(AnimationState.valueOf(raw.toUpperCase(Locale.ROOT)));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looping clips wrap, and negative values are shifted into range. Other clips are clamped to
     * the duration. For example, with a duration of 60, 75 ticks loops to 15 and reversed gives
     * 45, while clamping gives 60 and reversed gives 0. A looping reversed tick 0 is moved just
     * below the duration. A zero-length clip returns the input unchanged.
     */
    private static double evaluateTicks(VMDAnimation animation, double playbackTicks, boolean reversed, boolean looping) {
        if (animation == null || animation.durationTicks() <= 0.0) {
            return playbackTicks;
        }
        double duration = animation.durationTicks();
        double ticks;
        if (looping) {
            ticks = playbackTicks % duration;
            if (ticks < 0.0) {
                ticks += duration;
            }
        } else {
            ticks = Math.max(0.0, Math.min(playbackTicks, duration));
        }
        if (!reversed) {
            return ticks;
        }
        double reversedTicks = duration - ticks;
        if (looping && reversedTicks >= duration) {
            return Math.max(0.0, duration - 1.0e-6);
        }
        return Math.max(0.0, reversedTicks);
    }

    /**
     * Canonical form used for every comparison and lookup in this class. Only FALLING is remapped.
     */
    private static AnimationState canonicalState(AnimationState state) {
        if (state == AnimationState.FALLING) {
            return AnimationState.JUMPING;
        }
        return state;
    }

    /**
     * Zeroes the animation translation of every parentless node after evaluation, which removes
     * root motion while keeping all rotations.
     */
    private static void lockRootTranslation(MMDModel model) {
        for (MMDNode node : model.nodes()) {
            if (node.getParent() != null) {
                continue;
            }
            node.setAnimationTranslate(new Vector3f());
        }
    }
}
