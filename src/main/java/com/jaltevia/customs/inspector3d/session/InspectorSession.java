/*
 * Holds everything one inspector window edits: a model loaded from a preset or from a raw file,
 * its named animations, one editable keyframe clip, playback, selection, undo history and view
 * settings. Whether mmdRuntime is set decides every later branch: set means the MMD route (VMD
 * animations and MmdClipCompiler), null means the FBXModel route (FBXAnimation and
 * AssimpClipCompiler). Edits change the EditableClip and then call markClipDirty, which records
 * undo and forces a recompile. applyAnimationAtCurrentFrame then poses the model from the compiled
 * clip, or from the source animation while editable preview is off. Only preset-backed sessions
 * persist their state, through InspectorStateStore in the preset folder.
 */
package com.jaltevia.customs.inspector3d.session;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.VMDAnimation;
import com.jaltevia.customs.fbxmoffler.mmd.VMDFile;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.jaltevia.customs.inspector3d.persistence.EditableClipDto;
import com.jaltevia.customs.inspector3d.persistence.InspectorStateDto;
import com.jaltevia.customs.inspector3d.persistence.InspectorStateMapper;
import com.jaltevia.customs.inspector3d.persistence.InspectorStateStore;
import com.jaltevia.customs.inspector3d.scene.AssimpSceneTreeBuilder;
import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.scene.MmdSceneTreeBuilder;
import com.jaltevia.customs.inspector3d.timeline.AssimpClipCompiler;
import com.jaltevia.customs.inspector3d.timeline.CurveKey;
import com.jaltevia.customs.inspector3d.timeline.EditableClip;
import com.jaltevia.customs.inspector3d.timeline.EditableTrack;
import com.jaltevia.customs.inspector3d.timeline.InspectorAnimationFileIo;
import com.jaltevia.customs.inspector3d.timeline.InterpolationMode;
import com.jaltevia.customs.inspector3d.timeline.MmdClipCompiler;
import com.jaltevia.customs.inspector3d.timeline.TrackChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Instances come only from open. The constructor stores the source and leaves the model, preset
 * and clip empty until open attaches one.
 */
public final class InspectorSession {
    /**
     * Replaced by attachPreset and by loadRawModel. Its modelPath feeds
     * preferredAssimpAnimationExtension, and its mode decides whether saveRawAsPreset runs.
     */
    private InspectorSourceRef sourceRef;

    private ModelPreset preset;
    /**
     * On the MMD route this is the runtime's base model. Bone indices from selectedBoneTarget and
     * captureSkinMatrices always refer to this array.
     */
    private FBXModel model;
    /**
     * Non-null selects the MMD route in every method that branches on it.
     */
    private MmdRuntimeBundle mmdRuntime;
    private ModelPresetConfig renderConfig;
    private Path renderFolder;

    /**
     * Insertion order is kept, so defaultAnimationName and the source fallbacks pick the first
     * clip loaded. Example: after loading "idle" and then importing "run", the default is "idle".
     */
    private final Map<String, FBXAnimation> assimpAnimations = new LinkedHashMap<>();
    private final Map<String, VMDAnimation> mmdAnimations = new LinkedHashMap<>();
    /**
     * Absolute paths in import order. Each path is added before its file is parsed, so a failed
     * import still stays listed. saveInspectorState writes these paths out and saveRawAsPreset
     * copies the files.
     */
    private final List<Path> importedAnimationFiles = new ArrayList<>();
    /**
     * Blank, or a key into one of the two maps. It can name a clip that is in neither map, for
     * example after createNewAnimation, and then the source lookups fall back to the first entry.
     */
    private String activeAnimationName = "";
    private EditableClip editableClip = new EditableClip();
    /**
     * These two compiled forms of editableClip are reused across frames until clipDirty is set
     * again. Only one of them is used in a session, because the route never changes without a
     * reload.
     */
    private FBXAnimation cachedCompiledAssimp;
    private VMDAnimation cachedCompiledMmd;
    /**
     * Starts true so the first preview with editing enabled compiles the clip.
     */
    private boolean clipDirty = true;
    /**
     * False plays the source animation untouched. Edits, custom-clip imports, new animations and a
     * saved non-empty clip turn it on. Rebuilding the clip from the source turns it off again.
     */
    private boolean editablePreviewEnabled = false;

    /**
     * Placeholder until rebuildSceneTree runs after a model is present.
     */
    private InspectorSceneNode sceneRoot = new InspectorSceneNode("root", "Scene", InspectorSceneNode.NodeType.ROOT);
    private final InspectorPlaybackState playback = new InspectorPlaybackState();
    private final InspectorSelectionState selection = new InspectorSelectionState();
    private final InspectorUndoRedoStack history = new InspectorUndoRedoStack();
    /**
     * Copy of the clip as of the last recorded edit or clip replacement: the state the next
     * recorded edit undoes to.
     */
    private EditableClipDto clipBaseline = InspectorStateMapper.toDto(editableClip);

    /**
     * Unsaved-changes flag. Only a successful saveInspectorState or setDirty(false) clears it.
     */
    private boolean dirty = false;
    private boolean showGrid = true;
    private InspectorPreviewSubjectMode previewSubjectMode = InspectorPreviewSubjectMode.MANNEQUIN;
    private InspectorGizmoMode gizmoMode = InspectorGizmoMode.TRANSLATE;
    private InspectorGizmoSpace gizmoSpace = InspectorGizmoSpace.LOCAL;
    /**
     * The DTO most recently loaded from or saved to the preset folder. After a save it is the very
     * object that was written.
     */
    private InspectorStateDto loadedState = new InspectorStateDto();

    /**
     * Zero means no earlier sample, so the first advancePlayback call only records the time.
     */
    private long lastPlaybackNanos = 0L;

    private InspectorSession(InspectorSourceRef sourceRef) {
        this.sourceRef = sourceRef;
    }

    /**
     * Always returns a session and never throws. A preset id that does not resolve leaves it
     * empty. A raw load failure is swallowed, which leaves whatever state loadRawModel reached
     * before the exception, including the new sourceRef.
     */
    public static InspectorSession open(InspectorSourceRef sourceRef) {
        // A null source becomes a preset source with a blank id, which then matches neither load
        // branch.
        InspectorSourceRef src = sourceRef == null ? InspectorSourceRef.preset("") : sourceRef;
        InspectorSession session = new InspectorSession(src);
        if (src.mode() == InspectorSourceRef.SourceMode.PRESET && !src.presetId().isBlank()) {
            // The domain picks which manager the id is looked up in, so the same id can resolve to
            // different presets in ITEM and PLAYER.
            Optional<ModelPreset> preset = switch (src.presetDomain()) {
                case ITEM -> ItemPresetManager.getInstance().getById(src.presetId());
                case PLAYER -> PresetManager.getInstance().getById(src.presetId());
            };
            preset.ifPresent(session::attachPreset);
        } else if (src.mode() == InspectorSourceRef.SourceMode.RAW && src.modelPath() != null) {
            try {
                session.loadRawModel(src.modelPath());
            } catch (Exception ignored) {
            }
        }
        return session;
    }

    /**
     * Call this every frame. A preset whose loadAsync completes after attachPreset is only picked
     * up here, through refreshPresetIfNeeded.
     */
    public void tick() {
        if (preset != null) {
            refreshPresetIfNeeded();
        }
    }

    /**
     * Advances playback by real elapsed time. Example: samples 1_000_000_000 ns and then
     * 1_016_666_667 ns give a tick of about 0.0167 s.
     */
    public void advancePlayback() {
        long nowNanos = System.nanoTime();
        long previous = lastPlaybackNanos;
        lastPlaybackNanos = nowNanos;
        if (previous == 0L) {
            return;
        }
        double deltaSeconds = (nowNanos - previous) / 1_000_000_000.0;
        // A zero delta, from two calls within the same nanosecond, is skipped rather than ticking
        // by zero.
        if (!Double.isFinite(deltaSeconds) || deltaSeconds <= 0.0) {
            return;
        }
        // Caps one step at 0.1 s. A 2-second stall, such as a window drag, then moves the playhead
        // by only 0.1 s instead of jumping ahead.
        if (deltaSeconds > 0.1) {
            deltaSeconds = 0.1;
        }
        playback.tick(deltaSeconds);
    }

    /**
     * The domain is kept from a PRESET source and is otherwise PLAYER. The order matters.
     * refreshPresetIfNeeded can only adopt the model if the preset is already LOADED.
     * loadInspectorStateFromPreset then replaces the clip, the selection and the view settings
     * with the saved ones.
     */
    public void attachPreset(ModelPreset preset) {
        this.preset = preset;
        InspectorSourceRef.PresetDomain domain = InspectorSourceRef.PresetDomain.PLAYER;
        if (sourceRef != null && sourceRef.mode() == InspectorSourceRef.SourceMode.PRESET) {
            domain = sourceRef.presetDomain();
        }
        this.sourceRef = InspectorSourceRef.preset(preset.id, domain);
        this.renderConfig = preset.config;
        this.renderFolder = preset.folder;
        // Starts loading only from PENDING, so attaching an already loading or loaded preset does
        // not start a second load.
        if (preset.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
            preset.loadAsync();
        }
        refreshPresetIfNeeded();
        loadInspectorStateFromPreset();
    }

    /**
     * Adopts the preset's model once, the first time a LOADED preset reports a model reference
     * different from the one held. Later calls with the same reference do nothing, so per-frame
     * polling is cheap.
     */
    public void refreshPresetIfNeeded() {
        if (preset == null) {
            return;
        }
        if (preset.getLoadStatus() != ModelPreset.LoadStatus.LOADED) {
            return;
        }
        if (this.model != preset.getModel()) {
            this.model = preset.getModel();
            this.mmdRuntime = preset.getMmdRuntime();
            assimpAnimations.clear();
            mmdAnimations.clear();
            if (model != null && model.animations != null) {
                assimpAnimations.putAll(model.animations);
            }
            if (mmdRuntime != null) {
                mmdAnimations.putAll(mmdRuntime.animations());
            }
            // A saved or previously chosen active name survives the reload if either map still has
            // it. Otherwise the first animation is used.
            if (activeAnimationName.isBlank()
                    || (!assimpAnimations.containsKey(activeAnimationName) && !mmdAnimations.containsKey(activeAnimationName))) {
                activeAnimationName = defaultAnimationName();
            }
            // Not forced, so a non-empty clip restored from saved state before the model arrived
            // is kept and only revalidated instead of being rebuilt from the source.
            rebuildEditableClipFromActiveAnimation(false);
            rebuildSceneTree();
        }
    }

    /**
     * Replaces the session with a model read straight from disk and clears the preset, so
     * saveInspectorState returns false until saveRawAsPreset. The extension picks the loader:
     * ".pmx" or ".pmd" go to the MMD runtime, anything else to FBXLoader. If a loader throws, the
     * maps and imports are already cleared and sourceRef already names the new path.
     */
    public void loadRawModel(Path modelPath) throws IOException {
        Path abs = modelPath.toAbsolutePath().normalize();
        this.sourceRef = InspectorSourceRef.raw(abs);
        this.preset = null;
        assimpAnimations.clear();
        mmdAnimations.clear();
        importedAnimationFiles.clear();
        activeAnimationName = "";
        cachedCompiledAssimp = null;
        cachedCompiledMmd = null;

        String ext = AssetFormatSupport.extensionOf(abs.getFileName().toString());
        if (".pmx".equals(ext) || ".pmd".equals(ext)) {
            // The runtime supplies both the base model and its bundled VMD animations.
            this.mmdRuntime = MmdRuntimeBundle.load(abs);
            this.model = mmdRuntime.baseModel();
            mmdAnimations.putAll(mmdRuntime.animations());
            this.renderConfig = new ModelPresetConfig();
            renderConfig.modelFile = abs.getFileName().toString();
            renderConfig.mmdRuntimeMode = ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS;
            renderConfig.flipUv = true;
            this.renderFolder = abs.getParent();
        } else {
            this.mmdRuntime = null;
            this.model = FBXLoader.load(abs);
            assimpAnimations.putAll(model.animations);
            this.renderConfig = new ModelPresetConfig();
            renderConfig.modelFile = abs.getFileName().toString();
            renderConfig.flipUv = true;
            this.renderFolder = abs.getParent();
        }

        // The clip is emptied first, so the forced rebuild starts clean and its resetClipHistory
        // drops any undo steps from the previous model.
        activeAnimationName = defaultAnimationName();
        editableClip = new EditableClip();
        rebuildEditableClipFromActiveAnimation(true);
        rebuildSceneTree();
        dirty = true;
    }

    /**
     * On the MMD route the clip is keyed by its own name, so an import whose name is already
     * present replaces that entry. On the other route the file is first tried as an inspector clip
     * container and then as a model file whose animations are all added under unique names.
     * Example: importing "walk" when "walk" exists stores it as "walk_1".
     */
    public void importAnimation(Path path) throws IOException {
        Path abs = path.toAbsolutePath().normalize();
        importedAnimationFiles.add(abs);
        if (mmdRuntime != null) {
            VMDAnimation clip = mmdRuntime.loadAnimation(abs);
            mmdAnimations.put(clip.name(), clip);
            activeAnimationName = clip.name();
        } else {
            EditableClip customClip = InspectorAnimationFileIo.tryLoadAssimpClip(abs);
            if (customClip != null) {
                // The container is compiled against the current model. A null result means it does
                // not fit and aborts the import, with the path already listed.
                FBXAnimation compiled = AssimpClipCompiler.compile(model, customClip);
                if (compiled == null) {
                    throw new IOException("Failed to compile custom inspector animation container.");
                }
                // A blank clip name falls back to the file name without its last extension, for
                // example "jump.clip" becomes "jump".
                String clipName = customClip.name() == null || customClip.name().isBlank()
                    ? stripExtension(abs.getFileName().toString())
                    : customClip.name();
                String key = uniqueAnimationName(clipName, assimpAnimations);
                assimpAnimations.put(key, compiled);
                activeAnimationName = key;
                editableClip = customClip;
                editableClip.setName(key);
                editablePreviewEnabled = true;
                clipDirty = true;
                ensureValidTimelineSelection();
                syncPlaybackToClip();
                resetClipHistory();
                dirty = true;
                rebuildSceneTree();
                return;
            }
            FBXModel animModel = FBXLoader.load(abs);
            for (Map.Entry<String, FBXAnimation> e : animModel.animations.entrySet()) {
                String key = uniqueAnimationName(e.getKey(), assimpAnimations);
                assimpAnimations.put(key, e.getValue());
                // With several animations in one file, the last one added ends up active.
                activeAnimationName = key;
            }
        }
        // Forced: the clip is rebuilt from the newly active animation and preview is turned off,
        // so the source plays until the user edits.
        rebuildEditableClipFromActiveAnimation(true);
        rebuildSceneTree();
        dirty = true;
    }

    /**
     * Poses the model at the exact (fractional) playhead frame. The MMD route asks the runtime to
     * evaluate or to deform the current pose. The other route evaluates into each bone's
     * skinMatrix, or resets every skinMatrix to identity when there is no animation.
     */
    public void applyAnimationAtCurrentFrame() {
        if (model == null) {
            return;
        }
        double frame = playback.currentFrameExact();
        if (mmdRuntime != null) {
            VMDAnimation active = previewMmdAnimation();
            if (active != null) {
                // The frame is used as the tick, which matches how clips are built: fps is the
                // rounded ticksPerSecond and keys sit at rounded tick times, so one frame equals
                // one tick.
                double ticks = frame;
                mmdRuntime.evaluate(active, ticks, false);
            } else {
                mmdRuntime.deformCurrentPose();
            }
            return;
        }
        FBXAnimation active = previewAssimpAnimation();
        if (active != null) {
            active.evaluate(frame, model.bones, model.globalInverseTransform, false);
        } else {
            for (Bone bone : model.bones) {
                bone.skinMatrix.identity();
            }
        }
    }

    /**
     * Recompiles only when the clip changed or nothing is cached. clipDirty is cleared even when
     * compile returns null, so a clip that fails to compile is not retried until the next edit,
     * and every call meanwhile falls back to the source animation.
     */
    private FBXAnimation previewAssimpAnimation() {
        if (!editablePreviewEnabled) {
            return sourceAssimpAnimation();
        }
        if (clipDirty || cachedCompiledAssimp == null) {
            cachedCompiledAssimp = AssimpClipCompiler.compile(model, editableClip);
        }
        clipDirty = false;
        if (cachedCompiledAssimp != null) {
            return cachedCompiledAssimp;
        }
        return sourceAssimpAnimation();
    }

    private VMDAnimation previewMmdAnimation() {
        // Without the runtime's model there is nothing to compile against. The caller then takes
        // the deformCurrentPose branch.
        if (mmdRuntime == null || mmdRuntime.model() == null) {
            return null;
        }
        if (!editablePreviewEnabled) {
            return sourceMmdAnimation();
        }
        if (clipDirty || cachedCompiledMmd == null) {
            cachedCompiledMmd = MmdClipCompiler.compile(mmdRuntime.model(), editableClip);
        }
        clipDirty = false;
        if (cachedCompiledMmd != null) {
            return cachedCompiledMmd;
        }
        return sourceMmdAnimation();
    }

    /**
     * The tree is a fresh snapshot. Callers must rebuild it after any change to the model or to
     * the animation maps, as every loader here does.
     */
    public void rebuildSceneTree() {
        if (mmdRuntime != null) {
            sceneRoot = MmdSceneTreeBuilder.build(mmdRuntime, mmdAnimations);
        } else {
            sceneRoot = AssimpSceneTreeBuilder.build(model, assimpAnimations);
        }
    }

    /**
     * Any edit switches preview to the edited clip and marks both the clip and the session as
     * changed. Each call records one undo step, from the last recorded state to the clip as it is
     * now.
     */
    public void markClipDirty() {
        clipDirty = true;
        editablePreviewEnabled = true;
        dirty = true;
        EditableClipDto before = clipBaseline;
        EditableClipDto after = InspectorStateMapper.toDto(editableClip);
        clipBaseline = after;
        history.record(() -> restoreClip(before), () -> restoreClip(after));
    }

    /**
     * Undo and redo go through setEditableClip with a fresh copy, so the snapshot itself is never
     * edited.
     */
    private void restoreClip(EditableClipDto snapshot) {
        setEditableClip(InspectorStateMapper.toEditableClip(snapshot));
        clipBaseline = snapshot;
    }

    /**
     * Called where the clip is replaced rather than edited: steps recorded on the old clip cannot
     * apply to the new one.
     */
    private void resetClipHistory() {
        history.clear();
        clipBaseline = InspectorStateMapper.toDto(editableClip);
    }

    /**
     * Builds a clip from scratch with nine tracks per named bone, each holding one key at frame 0:
     * position and rotation 0, scale 1. The clip is not added to either animation map. Example id:
     * "Walk Cycle 2" becomes "walk_cycle_2", and runs of other characters collapse into one
     * underscore, so "A -- B" becomes "a_b".
     */
    public void createNewAnimation(String requestedName, int fps, int durationFrames) {
        String baseName = requestedName == null || requestedName.isBlank()
                ? "New Animation"
                : requestedName.trim();
        EditableClip clip = new EditableClip();
        clip.setName(baseName);
        clip.setId(baseName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_"));
        clip.setFps(fps);
        // A duration of 0 or less becomes 1 frame.
        clip.setDurationFrames(Math.max(1, durationFrames));

        if (model != null && model.bones != null) {
            for (Bone bone : model.bones) {
                if (bone == null || bone.name == null || bone.name.isBlank()) {
                    continue;
                }
                String target = bone.name;
                addDefaultTrack(clip, target, TrackChannel.POSITION_X, 0.0f);
                addDefaultTrack(clip, target, TrackChannel.POSITION_Y, 0.0f);
                addDefaultTrack(clip, target, TrackChannel.POSITION_Z, 0.0f);
                addDefaultTrack(clip, target, TrackChannel.ROTATION_X, 0.0f);
                addDefaultTrack(clip, target, TrackChannel.ROTATION_Y, 0.0f);
                addDefaultTrack(clip, target, TrackChannel.ROTATION_Z, 0.0f);
                addDefaultTrack(clip, target, TrackChannel.SCALE_X, 1.0f);
                addDefaultTrack(clip, target, TrackChannel.SCALE_Y, 1.0f);
                addDefaultTrack(clip, target, TrackChannel.SCALE_Z, 1.0f);
            }
        }

        editableClip = clip;
        activeAnimationName = clip.name();
        editablePreviewEnabled = true;
        clipDirty = true;
        ensureValidTimelineSelection();
        // Playback takes the clip's fps and range before the playhead is moved to the range start.
        syncPlaybackToClip();
        resetClipHistory();
        playback.setCurrentFrame(playback.rangeStart());
        dirty = true;
    }

    /**
     * Sets fps and duration, but never makes the clip shorter than its last key. Example: keys up
     * to frame 90 and a request for 60 frames give 90; a clip whose keys all sit at frame 0 allows
     * any duration of 1 or more.
     */
    public void updateClipTiming(int fps, int durationFrames) {
        if (editableClip == null) {
            return;
        }
        editableClip.setFps(fps);
        int minDuration = Math.max(1, maxKeyFrame(editableClip));
        editableClip.setDurationFrames(Math.max(minDuration, durationFrames));
        playback.setFps(editableClip.fps());
        playback.setRange(0, editableClip.durationFrames());
        // The playhead goes back through setCurrentFrame so it is handled against the new range.
        playback.setCurrentFrame(playback.currentFrame());
        markClipDirty();
    }

    /**
     * Changes only the value of the key selected in the timeline; its frame stays. Returns false
     * without recording undo when no valid key is selected or the value is NaN or infinite.
     */
    public boolean setSelectedKeyValue(double rawValue) {
        EditableTrack track = editableClip == null ? null : editableClip.findTrack(selection.trackId()).orElse(null);
        if (track == null) {
            return false;
        }
        int keyIndex = selection.keyIndex();
        if (keyIndex < 0 || keyIndex >= track.keys().size()) {
            return false;
        }
        if (!Double.isFinite(rawValue)) {
            return false;
        }
        // Rounds to three decimals. Example: 1.23456 becomes 1235 / 1000 = 1.235f.
        float value = Math.round(rawValue * 1000.0) / 1000.0f;
        track.keys().get(keyIndex).value = value;
        markClipDirty();
        return true;
    }

    /**
     * The frame of the selected key, raised to at least the range start, or the playhead when no
     * key is selected.
     */
    public int editingFrame() {
        EditableTrack track = editableClip == null ? null : editableClip.findTrack(selection.trackId()).orElse(null);
        int keyIndex = selection.keyIndex();
        if (track != null && keyIndex >= 0 && keyIndex < track.keys().size()) {
            return Math.max(playback.rangeStart(), track.keys().get(keyIndex).frame);
        }
        return playback.currentFrame();
    }

    /**
     * Scene node ids of the form "bone:<index>" map to that entry of model.bones. Example:
     * "bone:3" gives bones[3].name. Any other id, an index out of range or an unnamed bone gives
     * "".
     */
    public String selectedBoneTarget() {
        int index = parseBoneIndex(selection.sceneNodeId());
        if (index < 0 || model == null || model.bones == null || index >= model.bones.length) {
            return "";
        }
        Bone bone = model.bones[index];
        return bone == null || bone.name == null || bone.name.isBlank() ? "" : bone.name;
    }

    /**
     * Track ids follow "<bone>::<CHANNEL>", for example "Head::ROTATION_X", the same form
     * ensureTrack and addDefaultTrack create. An exact key at the frame is returned as stored;
     * otherwise the track interpolates. A missing track returns fallback.
     */
    public float boneChannelValueAtFrame(String boneTarget, TrackChannel channel, int frame, float fallback) {
        if (editableClip == null || boneTarget == null || boneTarget.isBlank() || channel == null) {
            return fallback;
        }
        String id = boneTarget + "::" + channel.name();
        EditableTrack track = editableClip.findTrack(id).orElse(null);
        if (track == null) {
            return fallback;
        }
        if (track.keyAtFrame(frame) != null) {
            return track.keyAtFrame(frame).value;
        }
        return track.evaluate(frame);
    }

    /**
     * Records whether an exact key exists at this frame and its value, so
     * restoreBoneChannelSnapshot can put the channel back. Without a key, keyValue is the
     * channel's neutral value.
     */
    public ChannelSnapshot captureBoneChannelSnapshot(String boneTarget, TrackChannel channel, int frame) {
        if (editableClip == null || boneTarget == null || boneTarget.isBlank() || channel == null) {
            return new ChannelSnapshot(false, defaultChannelValue(channel));
        }
        EditableTrack track = editableClip.findTrack(boneTarget + "::" + channel.name()).orElse(null);
        if (track == null) {
            return new ChannelSnapshot(false, defaultChannelValue(channel));
        }
        CurveKey key = track.keyAtFrame(frame);
        if (key == null) {
            return new ChannelSnapshot(false, defaultChannelValue(channel));
        }
        return new ChannelSnapshot(true, key.value);
    }

    /**
     * Undoes a change made after captureBoneChannelSnapshot. If the snapshot had a key, that value
     * is written back, creating the track if needed. If not, any key now at the frame is removed.
     * Undo is recorded only when something changed. The frame is clamped into the playback range
     * first, so it can differ from the frame that was captured.
     */
    public boolean restoreBoneChannelSnapshot(String boneTarget, TrackChannel channel, int frame, ChannelSnapshot snapshot) {
        if (editableClip == null || boneTarget == null || boneTarget.isBlank() || channel == null || snapshot == null) {
            return false;
        }
        int clampedFrame = Math.max(playback.rangeStart(), Math.min(playback.rangeEnd(), frame));
        EditableTrack track = editableClip.findTrack(boneTarget + "::" + channel.name()).orElse(null);
        boolean changed = false;
        if (snapshot.hadKey()) {
            EditableTrack ensured = ensureTrack(editableClip, boneTarget, channel);
            ensured.addOrUpdateKey(clampedFrame, snapshot.keyValue());
            changed = true;
        } else if (track != null) {
            CurveKey existing = track.keyAtFrame(clampedFrame);
            if (existing != null) {
                track.removeKey(existing);
                // Removal shifts later keys down one index, and the list is sorted again to keep
                // frame order.
                track.sortKeys();
                changed = true;
            }
        }
        if (changed) {
            markClipDirty();
        }
        return changed;
    }

    public boolean setBoneChannelValueAtFrame(String boneTarget, TrackChannel channel, int frame, double rawValue) {
        return setBoneChannelValueAtFrame(boneTarget, channel, frame, rawValue, true);
    }

    /**
     * Writes or overwrites a key at the clamped frame, creating the track when it is missing.
     * Example: with a range of 0..120, frame 150 writes at 120 and frame -5 writes at 0. With
     * selectKey, the timeline selection moves to the written key.
     */
    public boolean setBoneChannelValueAtFrame(String boneTarget, TrackChannel channel, int frame, double rawValue, boolean selectKey) {
        if (editableClip == null || boneTarget == null || boneTarget.isBlank() || channel == null) {
            return false;
        }
        if (!Double.isFinite(rawValue)) {
            return false;
        }
        float value = Math.round(rawValue * 1000.0) / 1000.0f;
        int clampedFrame = Math.max(playback.rangeStart(), Math.min(playback.rangeEnd(), frame));
        EditableTrack track = ensureTrack(editableClip, boneTarget, channel);
        CurveKey key = track.addOrUpdateKey(clampedFrame, value);
        if (selectKey) {
            selection.setTrackId(track.id());
            // The index is looked up after insertion, because adding a key can move the positions
            // of the others.
            selection.setKeyIndex(track.keys().indexOf(key));
        }
        markClipDirty();
        return true;
    }

    public EditableTrack selectedTrack() {
        return editableClip == null ? null : editableClip.findTrack(selection.trackId()).orElse(null);
    }

    /**
     * Exports the editable clip whether or not preview is on. The MMD route compiles it and writes
     * VMD. The other route writes the clip container using the extension chosen by
     * preferredAssimpAnimationExtension.
     */
    public void exportCurrentAnimation(Path path) throws IOException {
        if (path == null) {
            throw new IOException("Animation export path is null.");
        }
        if (editableClip == null) {
            throw new IOException("No editable clip to export.");
        }
        if (mmdRuntime != null) {
            VMDAnimation compiled = MmdClipCompiler.compile(mmdRuntime.model(), editableClip);
            if (compiled == null) {
                throw new IOException("Failed to compile VMD animation.");
            }
            InspectorAnimationFileIo.saveVmd(path, compiled);
            return;
        }
        InspectorAnimationFileIo.saveAssimpClip(path, editableClip, preferredAssimpAnimationExtension());
    }

    /**
     * Uses the raw source path's extension, or the preset's model file when there is none.
     * Anything other than ".fbx", ".glb" or ".gltf" becomes ".fbx". Example: "hero.glb" gives
     * ".glb" and "hero.obj" gives ".fbx".
     */
    public String preferredAssimpAnimationExtension() {
        String ext = "";
        if (sourceRef != null && sourceRef.modelPath() != null) {
            ext = AssetFormatSupport.extensionOf(sourceRef.modelPath().getFileName().toString());
        }
        if ((ext == null || ext.isBlank()) && renderConfig != null) {
            ext = AssetFormatSupport.extensionOf(renderConfig.modelFile);
        }
        if (!".fbx".equals(ext) && !".glb".equals(ext) && !".gltf".equals(ext)) {
            return ".fbx";
        }
        return ext;
    }

    public boolean saveInspectorState() {
        return saveInspectorState(null);
    }

    /**
     * Only preset-backed sessions can save; raw ones return false. overrideDto lets a caller
     * pre-fill other fields, but every field set below is overwritten. Only a successful store
     * clears dirty and keeps this DTO as loadedState.
     */
    public boolean saveInspectorState(InspectorStateDto overrideDto) {
        if (preset == null) {
            return false;
        }
        InspectorStateDto dto = overrideDto == null ? new InspectorStateDto() : overrideDto;
        dto.schemaVersion = 1;
        dto.activeAnimationName = activeAnimationName;
        dto.previewSubjectMode = previewSubjectMode;
        dto.showGrid = showGrid;
        dto.gizmoMode = gizmoMode;
        dto.gizmoSpace = gizmoSpace;
        dto.selectedSceneNodeId = selection.sceneNodeId();
        dto.selectedTrackId = selection.trackId();
        dto.selectedKeyIndex = selection.keyIndex();
        // Cleared first so a reused DTO does not keep an earlier list.
        dto.importedAnimationFiles.clear();
        for (Path p : importedAnimationFiles) {
            dto.importedAnimationFiles.add(p.toString());
        }
        dto.clip = InspectorStateMapper.toDto(editableClip);
        boolean ok = InspectorStateStore.save(preset.folder, dto);
        if (ok) {
            this.dirty = false;
            this.loadedState = dto;
        }
        return ok;
    }

    /**
     * Restores the saved state over the current session. Null enum fields fall back to the same
     * defaults the setters use. The store's result is read directly, so it must return a DTO even
     * when nothing has been saved.
     */
    public void loadInspectorStateFromPreset() {
        if (preset == null) {
            return;
        }
        InspectorStateDto dto = InspectorStateStore.load(preset.folder);
        this.loadedState = dto;
        this.showGrid = dto.showGrid;
        this.previewSubjectMode = dto.previewSubjectMode == null ? InspectorPreviewSubjectMode.MANNEQUIN : dto.previewSubjectMode;
        this.gizmoMode = dto.gizmoMode == null ? InspectorGizmoMode.TRANSLATE : dto.gizmoMode;
        this.gizmoSpace = dto.gizmoSpace == null ? InspectorGizmoSpace.LOCAL : dto.gizmoSpace;
        this.activeAnimationName = dto.activeAnimationName == null ? "" : dto.activeAnimationName;
        this.selection.setSceneNodeId(dto.selectedSceneNodeId);
        this.selection.setTrackId(dto.selectedTrackId);
        this.selection.setKeyIndex(dto.selectedKeyIndex);
        this.editableClip = InspectorStateMapper.toEditableClip(dto.clip);
        // Preview turns on only for a saved clip with tracks. An empty saved clip means nothing
        // was edited.
        this.editablePreviewEnabled = dto.clip != null && dto.clip.tracks != null && !dto.clip.tracks.isEmpty();
        this.importedAnimationFiles.clear();
        if (dto.importedAnimationFiles != null) {
            for (String raw : dto.importedAnimationFiles) {
                if (raw != null && !raw.isBlank()) {
                    this.importedAnimationFiles.add(Path.of(raw));
                }
            }
        }
        // With no saved tracks, the clip is rebuilt from the active animation. If the model is not
        // loaded yet, that rebuild finds no source and yields an empty clip, which
        // refreshPresetIfNeeded later replaces.
        if (editableClip.tracks().isEmpty()) {
            rebuildEditableClipFromActiveAnimation(true);
        } else {
            syncPlaybackToClip();
            ensureValidTimelineSelection();
            // The restored clip has never been compiled, so the next preview compiles it.
            clipDirty = true;
            resetClipHistory();
        }
    }

    /**
     * Registers a raw model as a new player preset and moves the session onto it. Returns null for
     * a non-raw source. Example id: "Hero  Model.fbx" becomes "hero__model", because each
     * disallowed character is replaced one for one. If that id exists, "hero__model_1",
     * "hero__model_2" and so on are tried until one is free.
     */
    public ModelPreset saveRawAsPreset(String displayName) throws IOException {
        if (sourceRef.mode() != InspectorSourceRef.SourceMode.RAW || sourceRef.modelPath() == null) {
            return null;
        }
        Path modelPath = sourceRef.modelPath();
        ModelPresetConfig cfg = new ModelPresetConfig();
        String stem = stripExtension(modelPath.getFileName().toString()).toLowerCase(Locale.ROOT);
        String baseId = stem.replaceAll("[^a-z0-9_]", "_");
        if (baseId.isBlank()) {
            baseId = "inspector_model";
        }
        String candidate = baseId;
        int counter = 1;
        while (PresetManager.getInstance().getById(candidate).isPresent()) {
            candidate = baseId + "_" + counter++;
        }
        cfg.id = candidate;
        cfg.name = displayName == null || displayName.isBlank() ? "Inspector - " + stem : displayName;
        cfg.author = "Lumina 3D Inspector";
        cfg.modelFile = modelPath.getFileName().toString();
        cfg.flipUv = true;
        // MMD model files get the same runtime mode that loadRawModel uses.
        if (AssetFormatSupport.isMmdModelFile(cfg.modelFile)) {
            cfg.mmdRuntimeMode = ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS;
        }

        ModelPreset created = PresetManager.getInstance().importPreset(modelPath, cfg);
        // The source is RAW at this point, so attachPreset files the new preset under the PLAYER
        // domain. It loads the new preset's empty state, so the imports and the edited clip are
        // carried across it.
        List<Path> imported = new ArrayList<>(importedAnimationFiles);
        EditableClip edited = editableClip;
        attachPreset(created);
        importedAnimationFiles.addAll(imported);
        editableClip = edited;
        // The edited clip was put back after attachPreset reset the history. The baseline must be
        // taken again, or the first undo would restore the empty clip loaded from the new preset.
        resetClipHistory();
        // Copies each import into <preset folder>/animations, replacing same-named files and
        // skipping sources that no longer exist. The list saved next still holds the original
        // paths.
        if (!importedAnimationFiles.isEmpty()) {
            Path animDir = created.folder.resolve("animations");
            Files.createDirectories(animDir);
            for (Path src : importedAnimationFiles) {
                if (src != null && Files.exists(src)) {
                    Path dest = animDir.resolve(src.getFileName());
                    Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // preset is now set, so this save is allowed and writes the imports and the edited clip
        // into the new folder.
        saveInspectorState();
        return created;
    }

    /**
     * The FBXModel map is checked first. At most one map is filled by a given loader, so order
     * only matters when both are.
     */
    private String defaultAnimationName() {
        if (!assimpAnimations.isEmpty()) {
            return assimpAnimations.keySet().iterator().next();
        }
        if (!mmdAnimations.isEmpty()) {
            return mmdAnimations.keySet().iterator().next();
        }
        return "";
    }

    /**
     * Gives an empty clip neutral tracks for every named bone so there is something to edit.
     * Preview stays off because these flat keys would only hold the pose at neutral. The duration
     * is at least 120 frames, or the current range end when that is longer.
     */
    private void seedClipIfEmpty() {
        if (model == null) {
            return;
        }
        if (!editableClip.tracks().isEmpty()) {
            return;
        }
        editableClip.setName(activeAnimationName.isBlank() ? "Inspector Clip" : activeAnimationName);
        editableClip.setDurationFrames(Math.max(120, playback.rangeEnd()));
        for (Bone bone : model.bones) {
            if (bone == null || bone.name == null || bone.name.isBlank()) {
                continue;
            }
            String target = bone.name;
            addDefaultTrack(target, TrackChannel.POSITION_X, 0.0f);
            addDefaultTrack(target, TrackChannel.POSITION_Y, 0.0f);
            addDefaultTrack(target, TrackChannel.POSITION_Z, 0.0f);
            addDefaultTrack(target, TrackChannel.ROTATION_X, 0.0f);
            addDefaultTrack(target, TrackChannel.ROTATION_Y, 0.0f);
            addDefaultTrack(target, TrackChannel.ROTATION_Z, 0.0f);
            addDefaultTrack(target, TrackChannel.SCALE_X, 1.0f);
            addDefaultTrack(target, TrackChannel.SCALE_Y, 1.0f);
            addDefaultTrack(target, TrackChannel.SCALE_Z, 1.0f);
        }
        clipDirty = true;
        editablePreviewEnabled = false;
    }

    /**
     * A blank name, or one missing from the map, falls back to the first animation in insertion
     * order, and to null when the map is empty.
     */
    private FBXAnimation sourceAssimpAnimation() {
        if (!activeAnimationName.isBlank()) {
            FBXAnimation named = assimpAnimations.get(activeAnimationName);
            if (named != null) {
                return named;
            }
        }
        return assimpAnimations.values().stream().findFirst().orElse(null);
    }

    private VMDAnimation sourceMmdAnimation() {
        if (!activeAnimationName.isBlank()) {
            VMDAnimation named = mmdAnimations.get(activeAnimationName);
            if (named != null) {
                return named;
            }
        }
        return mmdAnimations.values().stream().findFirst().orElse(null);
    }

    private void rebuildEditableClipFromActiveAnimation(boolean force) {
        if (!force && !editableClip.tracks().isEmpty()) {
            ensureValidTimelineSelection();
            syncPlaybackToClip();
            return;
        }
        EditableClip rebuilt = mmdRuntime != null
                ? buildMmdClipFromActiveAnimation()
                : buildAssimpClipFromActiveAnimation();
        if (rebuilt != null && !rebuilt.tracks().isEmpty()) {
            editableClip = rebuilt;
            editablePreviewEnabled = false;
            clipDirty = true;
            ensureValidTimelineSelection();
            syncPlaybackToClip();
            resetClipHistory();
            return;
        }
        editableClip = new EditableClip();
        seedClipIfEmpty();
        ensureValidTimelineSelection();
        syncPlaybackToClip();
        resetClipHistory();
    }

    private EditableClip buildAssimpClipFromActiveAnimation() {
        FBXAnimation source = sourceAssimpAnimation();
        if (source == null || source.channels == null || source.channels.isEmpty()) {
            return null;
        }
        EditableClip clip = new EditableClip();
        clip.setName(activeAnimationName.isBlank() ? source.name : activeAnimationName);
        clip.setFps((int) Math.max(1L, Math.round(source.ticksPerSecond)));
        clip.setDurationFrames(Math.max(1, (int) Math.ceil(source.durationTicks)));

        for (Map.Entry<String, FBXAnimation.BoneChannel> entry : source.channels.entrySet()) {
            // Blank bone names are filed under "bone", so several unnamed channels merge into one
            // set of tracks.
            String bone = entry.getKey() == null || entry.getKey().isBlank() ? "bone" : entry.getKey();
            FBXAnimation.BoneChannel ch = entry.getValue();
            if (ch == null) {
                continue;
            }
            addVec3TrackKeys(clip, bone, TrackChannel.POSITION_X, ch.positionTimes, ch.positions, 0.0f, Component.X);
            addVec3TrackKeys(clip, bone, TrackChannel.POSITION_Y, ch.positionTimes, ch.positions, 0.0f, Component.Y);
            addVec3TrackKeys(clip, bone, TrackChannel.POSITION_Z, ch.positionTimes, ch.positions, 0.0f, Component.Z);
            addQuatTrackKeys(clip, bone, TrackChannel.ROTATION_X, ch.rotationTimes, ch.rotations, Component.X);
            addQuatTrackKeys(clip, bone, TrackChannel.ROTATION_Y, ch.rotationTimes, ch.rotations, Component.Y);
            addQuatTrackKeys(clip, bone, TrackChannel.ROTATION_Z, ch.rotationTimes, ch.rotations, Component.Z);
            addVec3TrackKeys(clip, bone, TrackChannel.SCALE_X, ch.scaleTimes, ch.scales, 1.0f, Component.X);
            addVec3TrackKeys(clip, bone, TrackChannel.SCALE_Y, ch.scaleTimes, ch.scales, 1.0f, Component.Y);
            addVec3TrackKeys(clip, bone, TrackChannel.SCALE_Z, ch.scaleTimes, ch.scales, 1.0f, Component.Z);
        }
        clip.recomputeDurationFromKeys();
        return clip;
    }

    private EditableClip buildMmdClipFromActiveAnimation() {
        VMDAnimation source = sourceMmdAnimation();
        if (source == null || source.file() == null) {
            return null;
        }
        EditableClip clip = new EditableClip();
        clip.setName(activeAnimationName.isBlank() ? source.name() : activeAnimationName);
        clip.setFps((int) Math.max(1L, Math.round(source.ticksPerSecond())));
        clip.setDurationFrames(Math.max(1, (int) Math.ceil(source.durationTicks())));
        VMDFile file = source.file();

        for (VMDFile.Motion motion : file.motions()) {
            if (motion == null) {
                continue;
            }
            String bone = motion.boneName() == null || motion.boneName().isBlank() ? "bone" : motion.boneName();
            int frame = Math.max(0, motion.frame());
            // A missing translation counts as the origin, so the rotation keys at that frame are
            // still written.
            Vector3f t = motion.translate() == null ? new Vector3f() : motion.translate();
            ensureTrack(clip, bone, TrackChannel.POSITION_X).addOrUpdateKey(frame, t.x);
            ensureTrack(clip, bone, TrackChannel.POSITION_Y).addOrUpdateKey(frame, t.y);
            ensureTrack(clip, bone, TrackChannel.POSITION_Z).addOrUpdateKey(frame, t.z);
            Vector3f euler = quaternionToDegrees(motion.quaternion());
            ensureTrack(clip, bone, TrackChannel.ROTATION_X).addOrUpdateKey(frame, euler.x);
            ensureTrack(clip, bone, TrackChannel.ROTATION_Y).addOrUpdateKey(frame, euler.y);
            ensureTrack(clip, bone, TrackChannel.ROTATION_Z).addOrUpdateKey(frame, euler.z);
        }
        for (VMDFile.Morph morph : file.morphs()) {
            if (morph == null || morph.blendShapeName() == null || morph.blendShapeName().isBlank()) {
                continue;
            }
            ensureTrack(clip, morph.blendShapeName(), TrackChannel.MORPH_WEIGHT)
                    .addOrUpdateKey(Math.max(0, morph.frame()), morph.weight());
        }
        for (VMDFile.IkKey ik : file.iks()) {
            if (ik == null || ik.infos() == null) {
                continue;
            }
            int frame = Math.max(0, ik.frame());
            for (VMDFile.IkInfo info : ik.infos()) {
                if (info == null || info.name() == null || info.name().isBlank()) {
                    continue;
                }
                EditableTrack track = ensureTrack(clip, info.name(), TrackChannel.IK_ENABLE);
                // Step interpolation keeps an IK switch fully on or off between keys instead of
                // blending through fractional values.
                track.setInterpolation(InterpolationMode.STEP);
                track.addOrUpdateKey(frame, info.enable() ? 1.0f : 0.0f);
            }
        }
        // Keys were appended in file order, which need not be frame order, so every track is
        // sorted once at the end.
        for (EditableTrack track : clip.tracks()) {
            track.sortKeys();
        }
        clip.recomputeDurationFromKeys();
        return clip;
    }

    /**
     * Playback adopts the clip's fps and a range of 0 to the duration recomputed from keys, at
     * least 1. Example: a last key at frame 0 still gives a range of 0..1.
     */
    private void syncPlaybackToClip() {
        if (editableClip == null) {
            playback.setFps(30);
            playback.setRange(0, 240);
            return;
        }
        editableClip.recomputeDurationFromKeys();
        playback.setFps(editableClip.fps());
        playback.setRange(0, Math.max(1, editableClip.durationFrames()));
    }

    /**
     * Keeps the timeline selection pointing at something that exists. An empty clip clears it. An
     * unknown track id, such as one from an older saved state, moves the selection to the first
     * track with no key selected. A key index outside the selected track's keys is cleared.
     */
    private void ensureValidTimelineSelection() {
        if (editableClip == null || editableClip.tracks().isEmpty()) {
            selection.setTrackId("");
            selection.setKeyIndex(-1);
            return;
        }
        if (editableClip.findTrack(selection.trackId()).isEmpty()) {
            selection.setTrackId(editableClip.tracks().get(0).id());
            selection.setKeyIndex(-1);
            return;
        }
        EditableTrack selectedTrack = editableClip.findTrack(selection.trackId()).orElse(null);
        if (selectedTrack == null) {
            selection.setTrackId("");
            selection.setKeyIndex(-1);
            return;
        }
        int keyIndex = selection.keyIndex();
        if (keyIndex < 0 || keyIndex >= selectedTrack.keys().size()) {
            selection.setKeyIndex(-1);
        }
    }

    /**
     * A blank target is filed under "target". Ids take the form "<target>::<CHANNEL>" and labels
     * "<target> | <channel label>", matching the lookups in the bone-channel methods.
     */
    private static EditableTrack ensureTrack(EditableClip clip, String target, TrackChannel channel) {
        String safeTarget = target == null || target.isBlank() ? "target" : target;
        String id = safeTarget + "::" + channel.name();
        String label = safeTarget + " | " + channel.label();
        return clip.ensureTrack(id, safeTarget, label, channel);
    }

    /**
     * Copies one axis of a vector key list into a track. With times, entries are paired by index
     * up to the shorter array and each time is rounded to a frame: 12.6 becomes 13 and -0.4
     * becomes 0. Without times, the array index is the frame. Null vectors are skipped. If nothing
     * was added, one key with defaultValue at frame 0 keeps the track from being empty.
     */
    private static void addVec3TrackKeys(
            EditableClip clip,
            String target,
            TrackChannel channel,
            double[] times,
            Vector3f[] values,
            float defaultValue,
            Component component
    ) {
        EditableTrack track = ensureTrack(clip, target, channel);
        int added = 0;
        if (values != null && values.length > 0) {
            if (times != null && times.length > 0) {
                int n = Math.min(values.length, times.length);
                for (int i = 0; i < n; i++) {
                    Vector3f v = values[i];
                    if (v == null) {
                        continue;
                    }
                    // Two times that round to the same frame hit the same key, and the later value
                    // is written through addOrUpdateKey.
                    int frame = Math.max(0, (int) Math.round(times[i]));
                    track.addOrUpdateKey(frame, component.of(v));
                    added++;
                }
            } else {
                for (int i = 0; i < values.length; i++) {
                    Vector3f v = values[i];
                    if (v == null) {
                        continue;
                    }
                    track.addOrUpdateKey(i, component.of(v));
                    added++;
                }
            }
        }
        if (added == 0) {
            track.addOrUpdateKey(0, defaultValue);
        } else {
            track.sortKeys();
        }
    }

    /**
     * Same pairing and frame rounding as addVec3TrackKeys, but each quaternion is turned into XYZ
     * Euler degrees and one axis is kept. Fallback is a 0-degree key at frame 0.
     */
    private static void addQuatTrackKeys(
            EditableClip clip,
            String target,
            TrackChannel channel,
            double[] times,
            Quaternionf[] values,
            Component component
    ) {
        EditableTrack track = ensureTrack(clip, target, channel);
        int added = 0;
        if (values != null && values.length > 0) {
            if (times != null && times.length > 0) {
                int n = Math.min(values.length, times.length);
                for (int i = 0; i < n; i++) {
                    Quaternionf q = values[i];
                    if (q == null) {
                        continue;
                    }
                    int frame = Math.max(0, (int) Math.round(times[i]));
                    Vector3f euler = quaternionToDegrees(q);
                    track.addOrUpdateKey(frame, component.of(euler));
                    added++;
                }
            } else {
                for (int i = 0; i < values.length; i++) {
                    Quaternionf q = values[i];
                    if (q == null) {
                        continue;
                    }
                    Vector3f euler = quaternionToDegrees(q);
                    track.addOrUpdateKey(i, component.of(euler));
                    added++;
                }
            }
        }
        if (added == 0) {
            track.addOrUpdateKey(0, 0.0f);
        } else {
            track.sortKeys();
        }
    }

    /**
     * A null quaternion counts as identity and gives (0, 0, 0). The angles come out in radians in
     * XYZ order and are scaled by 180/π. Example: 1.5708 rad × 57.29578 ≈ 90 degrees.
     */
    private static Vector3f quaternionToDegrees(Quaternionf q) {
        Quaternionf safe = q == null ? new Quaternionf() : new Quaternionf(q);
        Vector3f radians = safe.getEulerAnglesXYZ(new Vector3f());
        return radians.mul(57.29578f);
    }

    /**
     * Picks one axis of a vector, so a single helper can fill the X, Y and Z tracks.
     */
    private enum Component {
        X, Y, Z;

        float of(Vector3f v) {
            return switch (this) {
                case X -> v.x;
                case Y -> v.y;
                case Z -> v.z;
            };
        }
    }

    /**
     * Seeds into whichever clip is current at the time of the call.
     */
    private void addDefaultTrack(String target, TrackChannel channel, float defaultValue) {
        addDefaultTrack(editableClip, target, channel, defaultValue);
    }

    /**
     * Adds or overwrites one key at frame 0. Unlike ensureTrack, a blank target is skipped rather
     * than renamed.
     */
    private static void addDefaultTrack(EditableClip clip, String target, TrackChannel channel, float defaultValue) {
        if (clip == null || target == null || target.isBlank()) {
            return;
        }
        String id = target + "::" + channel.name();
        String label = target + " | " + channel.label();
        clip.ensureTrack(id, target, label, channel).addOrUpdateKey(0, defaultValue);
    }

    /**
     * Latest key frame in the clip, never below 1, with null keys ignored. Example: keys at 10 and
     * 90 give 90; keys only at frame 0 give 1.
     */
    private static int maxKeyFrame(EditableClip clip) {
        if (clip == null) {
            return 1;
        }
        int max = 1;
        for (EditableTrack track : clip.tracks()) {
            for (CurveKey key : track.keys()) {
                if (key != null && key.frame > max) {
                    max = key.frame;
                }
            }
        }
        return max;
    }

    /**
     * Neutral value per channel: 1 for scale (no change in size) and for IK (enabled), 0 for
     * position, rotation and morph weight. These match the values the seeding and the IK tracks
     * write.
     */
    private static float defaultChannelValue(TrackChannel channel) {
        if (channel == null) {
            return 0.0f;
        }
        return switch (channel) {
            case SCALE_X, SCALE_Y, SCALE_Z, IK_ENABLE -> 1.0f;
            default -> 0.0f;
        };
    }

    /**
     * Appends the lowest free suffix. Example: with "run" and "run_1" taken, "run" becomes
     * "run_2". A blank base becomes "clip".
     */
    private static String uniqueAnimationName(String base, Map<String, FBXAnimation> existing) {
        String seed = base == null || base.isBlank() ? "clip" : base;
        if (!existing.containsKey(seed)) {
            return seed;
        }
        int i = 1;
        while (existing.containsKey(seed + "_" + i)) {
            i++;
        }
        return seed + "_" + i;
    }

    /**
     * Removes only the last extension: "walk.anim.json" becomes "walk.anim". A leading dot is not
     * treated as one, so ".hidden" is kept whole.
     */
    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * "bone:12" gives 12. Anything without the prefix, or with a non-numeric rest such as
     * "bone:x", gives -1. "bone:-2" parses to -2, which callers reject as negative.
     */
    private static int parseBoneIndex(String sceneNodeId) {
        if (sceneNodeId == null || !sceneNodeId.startsWith("bone:")) {
            return -1;
        }
        try {
            return Integer.parseInt(sceneNodeId.substring("bone:".length()));
        } catch (Exception ignored) {
            return -1;
        }
    }

    public InspectorSourceRef sourceRef() { return sourceRef; }
    public ModelPreset preset() { return preset; }
    public FBXModel model() { return model; }
    public MmdRuntimeBundle mmdRuntime() { return mmdRuntime; }
    public ModelPresetConfig renderConfig() { return renderConfig; }
    public Path renderFolder() { return renderFolder; }
    /**
     * Returns the live map rather than a copy. Changes through it affect the session directly,
     * without setting dirty or rebuilding the scene tree.
     */
    public Map<String, FBXAnimation> assimpAnimations() { return assimpAnimations; }
    public Map<String, VMDAnimation> mmdAnimations() { return mmdAnimations; }
    public String activeAnimationName() { return activeAnimationName; }
    /**
     * Forces a rebuild from the named animation, which discards the current edited clip, turns
     * preview off and clears undo history.
     */
    public void setActiveAnimationName(String activeAnimationName) {
        this.activeAnimationName = activeAnimationName == null ? "" : activeAnimationName;
        rebuildEditableClipFromActiveAnimation(true);
        dirty = true;
    }
    public EditableClip editableClip() { return editableClip; }
    /**
     * Any replacement, including null as an empty clip, goes through markClipDirty. Preview
     * therefore turns on, a recompile follows and the new clip becomes the baseline for the next
     * edit.
     */
    public void setEditableClip(EditableClip editableClip) {
        this.editableClip = editableClip == null ? new EditableClip() : editableClip;
        ensureValidTimelineSelection();
        syncPlaybackToClip();
        markClipDirty();
    }
    public InspectorSceneNode sceneRoot() { return sceneRoot; }
    public InspectorPlaybackState playback() { return playback; }
    public InspectorSelectionState selection() { return selection; }
    public InspectorUndoRedoStack history() { return history; }
    public boolean dirty() { return dirty; }
    /**
     * Lets callers clear or raise the flag for changes the session does not track itself.
     */
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean showGrid() { return showGrid; }
    /**
     * This and the other view setters mark the session dirty, since saveInspectorState persists
     * each of these settings.
     */
    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
        this.dirty = true;
    }
    public InspectorPreviewSubjectMode previewSubjectMode() { return previewSubjectMode; }
    public void setPreviewSubjectMode(InspectorPreviewSubjectMode previewSubjectMode) {
        this.previewSubjectMode = previewSubjectMode == null ? InspectorPreviewSubjectMode.MANNEQUIN : previewSubjectMode;
        this.dirty = true;
    }
    public InspectorGizmoMode gizmoMode() { return gizmoMode; }
    public void setGizmoMode(InspectorGizmoMode gizmoMode) {
        this.gizmoMode = gizmoMode == null ? InspectorGizmoMode.TRANSLATE : gizmoMode;
        this.dirty = true;
    }
    public InspectorGizmoSpace gizmoSpace() { return gizmoSpace; }
    public void setGizmoSpace(InspectorGizmoSpace gizmoSpace) {
        this.gizmoSpace = gizmoSpace == null ? InspectorGizmoSpace.LOCAL : gizmoSpace;
        this.dirty = true;
    }
    public List<Path> importedAnimationFiles() { return importedAnimationFiles; }
    /**
     * Copies each bone's skin matrix so the result does not change when the next evaluation writes
     * new poses. With no bones it returns a single identity matrix, so the array is never empty.
     */
    public Matrix4f[] captureSkinMatrices() {
        if (model == null || model.bones == null || model.bones.length == 0) {
            return new Matrix4f[] { new Matrix4f() };
        }
        Matrix4f[] out = new Matrix4f[model.bones.length];
        for (int i = 0; i < model.bones.length; i++) {
            out[i] = new Matrix4f(model.bones[i].skinMatrix);
        }
        return out;
    }
    public InspectorStateDto loadedState() { return loadedState; }

    /**
     * hadKey false means restoring removes any key at the frame; keyValue then holds the channel's
     * neutral value.
     */
    public record ChannelSnapshot(boolean hadKey, float keyValue) {}
}
