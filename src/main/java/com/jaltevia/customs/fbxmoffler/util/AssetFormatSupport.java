/*
 * Classifies asset files by their lowercase extension and produces the matching error text and
 * file-dialog filters for imports. Models may be .fbx, .obj, .glb, .pmx or .pmd. A .pmx or .pmd
 * model accepts only .vmd animations; any other model accepts .fbx, .glb or .gltf animations. An
 * AnimationFormatGate is derived from either a model name or an animation name, and the same gate
 * then selects the checker, the error message, the dialog patterns and the dialog title. Every
 * method that takes a gate treats null as NONE, which accepts both animation families.
 */
package com.jaltevia.customs.fbxmoffler.util;

import java.util.Locale;

public final class AssetFormatSupport {

    /**
     * As a filter, NONE accepts both animation families. As the result of gateForAnimationFile, it
     * means the extension was not recognised.
     */
    public enum AnimationFormatGate {
        ASSIMP_ONLY,
        VMD_ONLY,
        NONE
    }

    private AssetFormatSupport() {
    }

    /**
     * .gltf is accepted for animations but not for models.
     */
    public static boolean isSupportedModelFile(String fileName) {
        String ext = extensionOf(fileName);
        return ".fbx".equals(ext)
                || ".obj".equals(ext)
                || ".glb".equals(ext)
                || ".pmx".equals(ext)
                || ".pmd".equals(ext);
    }

    public static boolean isMmdModelFile(String fileName) {
        String ext = extensionOf(fileName);
        return ".pmx".equals(ext) || ".pmd".equals(ext);
    }

    public static boolean requiresVmdAnimations(String modelFileName) {
        return isMmdModelFile(modelFileName);
    }

    /**
     * A null, blank or extensionless model name has no MMD extension, so it gets ASSIMP_ONLY,
     * never NONE.
     */
    public static AnimationFormatGate gateForModelFile(String modelFileName) {
        return requiresVmdAnimations(modelFileName)
                ? AnimationFormatGate.VMD_ONLY
                : AnimationFormatGate.ASSIMP_ONLY;
    }

    /**
     * An unknown or missing extension gives NONE here, and passing that gate on to
     * isSupportedAnimationFile would then accept either family.
     */
    public static AnimationFormatGate gateForAnimationFile(String animationFileName) {
        if (isVmdAnimationFile(animationFileName)) return AnimationFormatGate.VMD_ONLY;
        if (isAssimpAnimationFile(animationFileName)) return AnimationFormatGate.ASSIMP_ONLY;
        return AnimationFormatGate.NONE;
    }

    public static boolean isAssimpAnimationFile(String animationFileName) {
        String ext = extensionOf(animationFileName);
        return ".fbx".equals(ext) || ".glb".equals(ext) || ".gltf".equals(ext);
    }

    public static boolean isVmdAnimationFile(String animationFileName) {
        return ".vmd".equals(extensionOf(animationFileName));
    }

    public static boolean isSupportedAnimationFile(String animationFileName, AnimationFormatGate gate) {
        AnimationFormatGate effectiveGate = gate == null ? AnimationFormatGate.NONE : gate;
        return switch (effectiveGate) {
            case ASSIMP_ONLY -> isAssimpAnimationFile(animationFileName);
            case VMD_ONLY -> isVmdAnimationFile(animationFileName);
            case NONE -> isAssimpAnimationFile(animationFileName) || isVmdAnimationFile(animationFileName);
        };
    }


    /**
     * For example, walk.vmd with hero.pmx gives VMD_ONLY and is accepted, while walk.vmd with
     * hero.fbx gives ASSIMP_ONLY and is rejected.
     */
    public static boolean isSupportedAnimationFile(String animationFileName, String modelFileName) {
        return isSupportedAnimationFile(animationFileName, gateForModelFile(modelFileName));
    }

    public static String modelImportError() {
        return "Unsupported model format. Allowed: .fbx, .obj, .glb, .pmx, .pmd";
    }

    public static String animationImportError(String modelFileName) {
        return animationImportError(gateForModelFile(modelFileName));
    }

    public static String animationImportError(AnimationFormatGate gate) {
        AnimationFormatGate effectiveGate = gate == null ? AnimationFormatGate.NONE : gate;
        return switch (effectiveGate) {
            case ASSIMP_ONLY -> "Unsupported animation format. Allowed: .fbx, .glb, .gltf";
            case VMD_ONLY -> "Only .vmd animations are accepted.";
            case NONE -> "Unsupported animation format. Allowed: .fbx, .glb, .gltf, .vmd";
        };
    }

    /**
     * Each extension is listed in lower and upper case only, so a mixed-case name such as Hero.Fbx
     * does not match these patterns even though isSupportedModelFile accepts it.
     */
    public static String[] modelDialogPatterns() {
        return new String[]{"*.fbx", "*.FBX", "*.obj", "*.OBJ", "*.glb", "*.GLB", "*.pmx", "*.PMX", "*.pmd", "*.PMD"};
    }

    public static String modelDialogTitle() {
        return "Model Files (*.fbx, *.obj, *.glb, *.pmx, *.pmd)";
    }

    public static String[] animationDialogPatterns(String modelFileName) {
        return animationDialogPatterns(gateForModelFile(modelFileName));
    }

    public static String[] animationDialogPatterns(AnimationFormatGate gate) {
        AnimationFormatGate effectiveGate = gate == null ? AnimationFormatGate.NONE : gate;
        return switch (effectiveGate) {
            case ASSIMP_ONLY -> new String[]{"*.fbx", "*.FBX", "*.glb", "*.GLB", "*.gltf", "*.GLTF"};
            case VMD_ONLY -> new String[]{"*.vmd", "*.VMD"};
            case NONE -> new String[]{"*.fbx", "*.FBX", "*.glb", "*.GLB", "*.gltf", "*.GLTF", "*.vmd", "*.VMD"};
        };
    }

    public static String animationDialogTitle(String modelFileName) {
        return animationDialogTitle(gateForModelFile(modelFileName));
    }

    public static String animationDialogTitle(AnimationFormatGate gate) {
        AnimationFormatGate effectiveGate = gate == null ? AnimationFormatGate.NONE : gate;
        return switch (effectiveGate) {
            case ASSIMP_ONLY -> "Animation Files (*.fbx, *.glb, *.gltf)";
            case VMD_ONLY -> "Animation Files (*.vmd)";
            case NONE -> "Animation Files (*.fbx, *.glb, *.gltf, *.vmd)";
        };
    }

    /**
     * Returns the extension including its dot, in lowercase, or "" when there is none. For
     * example, " C:\models/Hero.PMX " is trimmed, cut after the last separator of either kind to
     * give Hero.PMX, and yields .pmx. The name file. yields "", and .vmd yields .vmd because a dot
     * at index 0 is allowed.
     */
    public static String extensionOf(String fileName) {
        if (fileName == null) return "";
        String path = fileName.trim();

        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        // When the path ends in a separator it is left whole, so dir/ has no dot and gives "".
        if (slash >= 0 && slash + 1 < path.length()) {
            path = path.substring(slash + 1);
        }

        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1) return "";
        return path.substring(dot).toLowerCase(Locale.ROOT);
    }
}
