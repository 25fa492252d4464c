/*
 * Holds the camera helper values as process-wide static state behind the class lock and clamps
 * each value on every write. The values are stored as pretty-printed JSON under
 * fbxmoffler/camera_helper.json in the loader's config directory. load resets to defaults first,
 * then passes each stored field through the same setters, so out-of-range or non-finite numbers in
 * the file are corrected as they are read. Wrapper-typed stored fields let load tell a missing key
 * from false or zero and fall back to older key names. save writes only the current keys.
 */
package com.jaltevia.custom.camerahelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class CameraHelperSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
        .resolve("fbxmoffler")
        .resolve("camera_helper.json");

    private static final float OFFSET_LIMIT = 8.0F;
    /**
     * Threshold used by hasTranslationOffset: a translation of 0.00005 counts as no offset, while
     * 0.001 counts as one.
     */
    private static final float OFFSET_EPSILON = 0.0001F;
    private static final float ROTATION_LIMIT = 180.0F;
    private static final float DEFAULT_DISTANCE = 4.0F;
    private static final float MIN_DISTANCE = 0.5F;
    private static final float MAX_DISTANCE = 16.0F;
    /**
     * Range of the integer grid segment count; setCubeFaceGridSegments clamps into it, so a stored
     * 600 becomes 512 and a stored 10 becomes 24.
     */
    private static final int MIN_CUBE_GRID_SEGMENTS = 24;
    private static final int MAX_CUBE_GRID_SEGMENTS = 512;
    private static final int DEFAULT_CUBE_GRID_SEGMENTS = 160;
    private static final float MIN_CUBE_STRENGTH = 0.0F;
    private static final float MAX_CUBE_STRENGTH = 1.0F;
    private static final float DEFAULT_CUBE_STRENGTH = 1.0F;

    private static float translationX = 0.0F;
    private static float translationY = 0.0F;
    private static float translationZ = 0.0F;
    private static float rotationX = 0.0F;
    private static float rotationY = 0.0F;
    private static float rotationZ = 0.0F;
    private static float distance = DEFAULT_DISTANCE;
    private static boolean cubeFacePostEffectEnabled = true;
    private static int cubeFaceGridSegments = DEFAULT_CUBE_GRID_SEGMENTS;
    private static float cubeFaceStrength = DEFAULT_CUBE_STRENGTH;
    private static boolean postEffectSafeFallbackEnabled = true;

    private CameraHelperSettings() {
    }

    /**
     * Loading starts from defaults, so keys missing from the file keep default values. If an
     * exception is thrown partway, such as on malformed JSON, only the setters that already ran
     * have changed anything, and the failure is only logged.
     */
    public static synchronized void load() {
        resetToDefaults();
        if (!Files.exists(CONFIG_PATH)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            StoredSettings stored = GSON.fromJson(reader, StoredSettings.class);
            // Gson returns null for an empty file, which leaves every default in place.
            if (stored == null) {
                return;
            }
            // Absent numeric keys keep the StoredSettings initializers (0 or DEFAULT_DISTANCE),
            // and each value still goes through its clamping setter.
            setTranslationX(stored.translationX);
            setTranslationY(stored.translationY);
            setTranslationZ(stored.translationZ);
            setRotationX(stored.rotationX);
            setRotationY(stored.rotationY);
            setRotationZ(stored.rotationZ);
            setDistance(stored.distance);
            // Current keys take precedence; older config keys are used as fallbacks
            boolean enabled = stored.cubeFacePostEffectEnabled != null
                ? stored.cubeFacePostEffectEnabled
                : (stored.cylindricalPostEffectEnabled != null
                ? stored.cylindricalPostEffectEnabled
                : (stored.multiFrustumEnabled != null ? stored.multiFrustumEnabled : true));
            // Example: a file holding only multiFrustumEnabled false yields false here, while a
            // file with none of the three keys yields true.
            setCubeFacePostEffectEnabled(enabled);
            boolean safeFallback = stored.postEffectSafeFallbackEnabled != null
                ? stored.postEffectSafeFallbackEnabled
                : (stored.multiFrustumSafeFallbackEnabled != null ? stored.multiFrustumSafeFallbackEnabled : true);
            setPostEffectSafeFallbackEnabled(safeFallback);
            // Leaves the current default untouched when neither the current key nor the older one
            // is present.
            if (stored.cubeFaceGridSegments != null) {
                setCubeFaceGridSegments(stored.cubeFaceGridSegments);
            } else if (stored.cylindricalSegmentCount != null) {
                setCubeFaceGridSegments(stored.cylindricalSegmentCount);
            }
            if (stored.cubeFaceStrength != null) {
                setCubeFaceStrength(stored.cubeFaceStrength);
            } else if (stored.cylindricalStrength != null) {
                setCubeFaceStrength(stored.cylindricalStrength);
            }
        } catch (Exception exception) {
            FBXMoffler.LOGGER.warn("[CameraHelper] Failed to load camera settings: {}", exception.getMessage());
        }
    }

    /**
     * Snapshots the live values into a fresh StoredSettings so the JSON carries the current key
     * names only; older keys are dropped from the file on the next save.
     */
    public static synchronized void save() {
        StoredSettings stored = new StoredSettings();
        stored.translationX = translationX;
        stored.translationY = translationY;
        stored.translationZ = translationZ;
        stored.rotationX = rotationX;
        stored.rotationY = rotationY;
        stored.rotationZ = rotationZ;
        stored.distance = distance;
        stored.cubeFacePostEffectEnabled = cubeFacePostEffectEnabled;
        stored.cubeFaceGridSegments = cubeFaceGridSegments;
        stored.cubeFaceStrength = cubeFaceStrength;
        stored.postEffectSafeFallbackEnabled = postEffectSafeFallbackEnabled;

        try {
            // Creates the fbxmoffler folder on first save. Any I/O failure is logged rather than
            // thrown, so a shutdown hook calling this cannot fail from it.
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(stored, writer);
            }
        } catch (Exception exception) {
            FBXMoffler.LOGGER.warn("[CameraHelper] Failed to save camera settings: {}", exception.getMessage());
        }
    }

    /**
     * Matches the field initializers; load depends on this to give absent keys their default
     * values.
     */
    public static synchronized void resetToDefaults() {
        translationX = 0.0F;
        translationY = 0.0F;
        translationZ = 0.0F;
        rotationX = 0.0F;
        rotationY = 0.0F;
        rotationZ = 0.0F;
        distance = DEFAULT_DISTANCE;
        cubeFacePostEffectEnabled = true;
        cubeFaceGridSegments = DEFAULT_CUBE_GRID_SEGMENTS;
        cubeFaceStrength = DEFAULT_CUBE_STRENGTH;
        postEffectSafeFallbackEnabled = true;
    }

    public static synchronized float getTranslationX() {
        return translationX;
    }

    public static synchronized float getTranslationY() {
        return translationY;
    }

    public static synchronized float getTranslationZ() {
        return translationZ;
    }

    public static synchronized float getRotationX() {
        return rotationX;
    }

    public static synchronized float getRotationY() {
        return rotationY;
    }

    public static synchronized float getRotationZ() {
        return rotationZ;
    }

    public static synchronized float getDistance() {
        return distance;
    }

    public static synchronized boolean isCubeFacePostEffectEnabled() {
        return cubeFacePostEffectEnabled;
    }

    public static synchronized int getCubeFaceGridSegments() {
        return cubeFaceGridSegments;
    }

    public static synchronized float getCubeFaceStrength() {
        return cubeFaceStrength;
    }

    public static synchronized boolean isPostEffectSafeFallbackEnabled() {
        return postEffectSafeFallbackEnabled;
    }

    /**
     * Non-finite components and those within OFFSET_EPSILON of zero count as no offset.
     */
    public static synchronized boolean hasTranslationOffset() {
        return hasNonZeroOffset(translationX) || hasNonZeroOffset(translationY) || hasNonZeroOffset(translationZ);
    }

    public static synchronized void setTranslationX(float value) {
        // Limited to plus or minus 8; for example, 12.5 becomes 8.0.
        translationX = clamp(value, -OFFSET_LIMIT, OFFSET_LIMIT);
    }

    public static synchronized void setTranslationY(float value) {
        translationY = clamp(value, -OFFSET_LIMIT, OFFSET_LIMIT);
    }

    public static synchronized void setTranslationZ(float value) {
        translationZ = clamp(value, -OFFSET_LIMIT, OFFSET_LIMIT);
    }

    public static synchronized void setRotationX(float value) {
        rotationX = clamp(value, -ROTATION_LIMIT, ROTATION_LIMIT);
    }

    public static synchronized void setRotationY(float value) {
        rotationY = clamp(value, -ROTATION_LIMIT, ROTATION_LIMIT);
    }

    public static synchronized void setRotationZ(float value) {
        rotationZ = clamp(value, -ROTATION_LIMIT, ROTATION_LIMIT);
    }

    public static synchronized void setDistance(float value) {
        // Any non-finite input falls to the lower bound through clamp, so positive infinity gives
        // 0.5, not 16.
        distance = clamp(value, MIN_DISTANCE, MAX_DISTANCE);
    }

    public static synchronized void setCubeFacePostEffectEnabled(boolean enabled) {
        cubeFacePostEffectEnabled = enabled;
    }

    public static synchronized void setCubeFaceGridSegments(int segments) {
        // Integers need no finiteness check, so plain min and max clamping to 24..512 is enough
        // here.
        cubeFaceGridSegments = Math.max(MIN_CUBE_GRID_SEGMENTS, Math.min(MAX_CUBE_GRID_SEGMENTS, segments));
    }

    public static synchronized void setCubeFaceStrength(float strength) {
        cubeFaceStrength = clamp(strength, MIN_CUBE_STRENGTH, MAX_CUBE_STRENGTH);
    }

    public static synchronized void setPostEffectSafeFallbackEnabled(boolean enabled) {
        postEffectSafeFallbackEnabled = enabled;
    }

    /**
     * Non-finite input returns min rather than max, so NaN and both infinities land on the lower
     * bound; for a rotation that is -180.
     */
    private static float clamp(float value, float min, float max) {
        if (!Float.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    private static boolean hasNonZeroOffset(float value) {
        // Non-finite values are reported as no offset instead of letting NaN pass the comparison.
        return Float.isFinite(value) && Math.abs(value) > OFFSET_EPSILON;
    }

    /**
     * Gson maps these field names one to one onto JSON keys. Boolean, Integer and Float are boxed
     * so that a missing key reads as null rather than as false or zero.
     */
    private static final class StoredSettings {
        float translationX = 0.0F;
        float translationY = 0.0F;
        float translationZ = 0.0F;
        float rotationX = 0.0F;
        float rotationY = 0.0F;
        float rotationZ = 0.0F;
        float distance = DEFAULT_DISTANCE;
        Boolean cubeFacePostEffectEnabled;
        Integer cubeFaceGridSegments;
        Float cubeFaceStrength;
        Boolean postEffectSafeFallbackEnabled;
        // Older config keys, only read when loading
        Boolean cylindricalPostEffectEnabled;
        Integer cylindricalSegmentCount;
        Float cylindricalStrength;
        Boolean multiFrustumEnabled;
        Boolean multiFrustumSafeFallbackEnabled;
    }
}
