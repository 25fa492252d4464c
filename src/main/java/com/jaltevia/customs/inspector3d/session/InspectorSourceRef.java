/*
 * Immutable reference to what the inspector loads: either a preset given by id and domain, or a
 * raw model path, plus a list of animation paths. withAnimationPath returns a new instance and
 * leaves the original unchanged.
 */
package com.jaltevia.customs.inspector3d.session;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InspectorSourceRef {
    public enum SourceMode {
        PRESET,
        RAW
    }

    public enum PresetDomain {
        PLAYER,
        ITEM
    }

    private final SourceMode mode;
    private final PresetDomain presetDomain;
    private final String presetId;
    private final Path modelPath;
    private final List<Path> animationPaths;

    private InspectorSourceRef(
            SourceMode mode,
            PresetDomain presetDomain,
            String presetId,
            Path modelPath,
            List<Path> animationPaths
    ) {
        this.mode = mode;
        // A null domain defaults to PLAYER and a null preset id to the empty string.
        this.presetDomain = presetDomain == null ? PresetDomain.PLAYER : presetDomain;
        this.presetId = presetId == null ? "" : presetId;
        this.modelPath = modelPath;
        // The list is copied before being wrapped, so later changes to the caller's list do not
        // reach this instance.
        this.animationPaths = Collections.unmodifiableList(new ArrayList<>(animationPaths));
    }

    public static InspectorSourceRef preset(String presetId) {
        return preset(presetId, PresetDomain.PLAYER);
    }

    public static InspectorSourceRef preset(String presetId, PresetDomain domain) {
        // Preset references carry a null model path and no animations.
        return new InspectorSourceRef(SourceMode.PRESET, domain, presetId, null, List.of());
    }

    public static InspectorSourceRef raw(Path modelPath) {
        // Raw references always use the PLAYER domain and an empty preset id; the model path is
        // stored as given, without the normalization applied to animation paths.
        return new InspectorSourceRef(SourceMode.RAW, PresetDomain.PLAYER, "", modelPath, List.of());
    }

    public InspectorSourceRef withAnimationPath(Path path) {
        List<Path> next = new ArrayList<>(animationPaths);
        if (path != null) {
            // Added paths are made absolute and normalized; a null path adds nothing but still
            // yields a new instance, and duplicates are kept.
            next.add(path.toAbsolutePath().normalize());
        }
        return new InspectorSourceRef(mode, presetDomain, presetId, modelPath, next);
    }

    public SourceMode mode() {
        return mode;
    }

    public PresetDomain presetDomain() {
        return presetDomain;
    }

    public String presetId() {
        return presetId;
    }

    public Path modelPath() {
        return modelPath;
    }

    public List<Path> animationPaths() {
        return animationPaths;
    }
}
