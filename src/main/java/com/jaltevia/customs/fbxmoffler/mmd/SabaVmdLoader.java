package com.jaltevia.customs.fbxmoffler.mmd;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Loads MMD VMD motion into FBXAnimation bind-pose deltas.
 *
 * Notes:
 * - VMD is MMD-coordinate based (left-handed). FBXAnimation channels are expected in the model local/parent space,
 *   which typically matches the imported rig after axis conversion.
 * - We must convert VMD deltas into FBXAnimation's channel space by compensating with bind pose.
 */
public final class SabaVmdLoader {
    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");
    private static final int HEADER_BYTES = 30;
    private static final int MODEL_NAME_BYTES = 20;
    private static final int BONE_NAME_BYTES = 15;
    private static final int BONE_FRAME_RECORD_BYTES = BONE_NAME_BYTES + 4 + (3 * 4) + (4 * 4) + 64;
    private static final int MORPH_RECORD_BYTES = 15 + 4 + 4;
    private static final int CAMERA_RECORD_BYTES = 4 + 4 + 4 * 3 + 4 * 3 + 24 + 4 + 1;
    private static final int LIGHT_RECORD_BYTES = 4 + 4 * 3 + 4 * 3;
    private static final int SHADOW_RECORD_BYTES = 4 + 1 + 4;
    private static final int IK_NAME_BYTES = 20;
    private static final int IK_INFO_RECORD_BYTES = IK_NAME_BYTES + 1;
    private static final double DEFAULT_TICKS_PER_SECOND = 30.0;

    private SabaVmdLoader() {}

    public static FBXAnimation load(Path vmdFile) throws IOException {
        return load(vmdFile, null, false, true);
    }

    public static FBXAnimation load(Path vmdFile, FBXModel model) throws IOException {
        return load(vmdFile, model, false, true);
    }

    public static FBXAnimation load(Path vmdFile, FBXModel model, boolean mmdMode) throws IOException {
        return load(vmdFile, model, mmdMode, true);
    }

    public static FBXAnimation load(Path vmdFile, FBXModel model, boolean mmdMode, boolean applyBindPoseCompensation)
            throws IOException {
        byte[] bytes = Files.readAllBytes(vmdFile);
        if (bytes.length < HEADER_BYTES + MODEL_NAME_BYTES + 4) {
            throw new IOException("VMD file is too small.");
        }

        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        String signature = readFixedString(bb, HEADER_BYTES);
        if (!signature.startsWith("Vocaloid Motion Data")) {
            throw new IOException("Invalid VMD signature: '" + signature + "'");
        }

        readFixedString(bb, MODEL_NAME_BYTES);
        long keyframeCountLong = Integer.toUnsignedLong(bb.getInt());

        int maxPossible = bb.remaining() / BONE_FRAME_RECORD_BYTES;
        int keyframeCount = (int) Math.min(keyframeCountLong, Math.max(0, maxPossible));

        Map<String, List<BoneFrame>> raw = new LinkedHashMap<>();
        Map<String, List<IkFrame>> rawIks = new LinkedHashMap<>();
        Map<String, BindPose> bindPoseByBone = buildBindPoseMap(model);
        ModelBoneLookup lookup = buildModelBoneLookup(model);
        double maxFrame = 0.0;

        for (int i = 0; i < keyframeCount && bb.remaining() >= BONE_FRAME_RECORD_BYTES; i++) {
            String name = readFixedString(bb, BONE_NAME_BYTES);
            long frame = Integer.toUnsignedLong(bb.getInt());
            float px = bb.getFloat();
            float py = bb.getFloat();
            float pz = bb.getFloat();
            float rx = bb.getFloat();
            float ry = bb.getFloat();
            float rz = bb.getFloat();
            float rw = bb.getFloat();
            byte[] interpolation = new byte[64];
            bb.get(interpolation);

            if (name.isBlank()) {
                continue;
            }

            Vector3f translation = mmdMode
                    ? new Vector3f(px, py, -pz)
                    : new Vector3f(px, py, pz);

            Quaternionf rotation = new Quaternionf(rx, ry, rz, rw);
            if (!Float.isFinite(rotation.x) || !Float.isFinite(rotation.y)
                    || !Float.isFinite(rotation.z) || !Float.isFinite(rotation.w)
                    || rotation.lengthSquared() < 1.0e-8f) {
                rotation.identity();
            } else {
                rotation.normalize();
            }
            if (mmdMode) {
                rotation = convertInvZRotation(rotation);
            }

            FBXAnimation.VmdBezier tx = readVmdBezier(interpolation, 0);
            FBXAnimation.VmdBezier ty = readVmdBezier(interpolation, 1);
            FBXAnimation.VmdBezier tz = readVmdBezier(interpolation, 2);
            FBXAnimation.VmdBezier rot = readVmdBezier(interpolation, 3);

            raw.computeIfAbsent(name, ignored -> new ArrayList<>())
                    .add(new BoneFrame(frame, translation, rotation, tx, ty, tz, rot));
            if (frame > maxFrame) {
                maxFrame = frame;
            }
        }

        skipFixedRecordSection(bb, MORPH_RECORD_BYTES);            // Skip morph keys.
        skipFixedRecordSection(bb, CAMERA_RECORD_BYTES);           // Skip camera keys.
        skipFixedRecordSection(bb, LIGHT_RECORD_BYTES);            // Skip light keys.
        skipFixedRecordSection(bb, SHADOW_RECORD_BYTES);           // Skip self-shadow keys.

        double ikMaxFrame = parseIkSection(bb, rawIks);
        maxFrame = Math.max(maxFrame, ikMaxFrame);

        Map<String, FBXAnimation.BoneChannel> channels = new LinkedHashMap<>();
        for (Map.Entry<String, List<BoneFrame>> entry : raw.entrySet()) {
            String sourceMmdBoneName = entry.getKey();
            String channelBoneName = resolveModelBoneName(sourceMmdBoneName, lookup, mmdMode);

            List<BoneFrame> frames = new ArrayList<>(entry.getValue());
            frames.sort(Comparator.comparingLong(BoneFrame::frame));
            frames = collapseDuplicateFrames(frames);
            if (frames.isEmpty()) {
                continue;
            }

            BindPose bind = bindPoseByBone.get(normalizeBoneName(channelBoneName));
            if (bind == null) {
                bind = bindPoseByBone.get(normalizeBoneName(sourceMmdBoneName));
            }

            int n = frames.size();
            double[] positionTimes = new double[n];
            Vector3f[] positionValues = new Vector3f[n];
            double[] rotationTimes = new double[n];
            Quaternionf[] rotationValues = new Quaternionf[n];
            FBXAnimation.VmdBezier[] positionBezierX = new FBXAnimation.VmdBezier[Math.max(0, n - 1)];
            FBXAnimation.VmdBezier[] positionBezierY = new FBXAnimation.VmdBezier[Math.max(0, n - 1)];
            FBXAnimation.VmdBezier[] positionBezierZ = new FBXAnimation.VmdBezier[Math.max(0, n - 1)];
            FBXAnimation.VmdBezier[] rotationBezier = new FBXAnimation.VmdBezier[Math.max(0, n - 1)];

            for (int i = 0; i < n; i++) {
                BoneFrame k = frames.get(i);
                double t = k.frame;
                positionTimes[i] = t;
                Vector3f p = new Vector3f(k.position);
                if (applyBindPoseCompensation && bind != null) {
                    p.add(bind.translation);
                }
                positionValues[i] = p;

                rotationTimes[i] = t;
                Quaternionf r = new Quaternionf(k.rotation);
                if (applyBindPoseCompensation && bind != null) {
                    if (mmdMode) {
                        r = new Quaternionf(r).mul(bind.rotation);
                    } else {
                        r = new Quaternionf(bind.rotation).mul(r);
                    }
                }
                if (!Float.isFinite(r.x) || !Float.isFinite(r.y)
                        || !Float.isFinite(r.z) || !Float.isFinite(r.w)
                        || r.lengthSquared() < 1.0e-8f) {
                    r.identity();
                } else {
                    r.normalize();
                }
                rotationValues[i] = r;
                if (i > 0) {
                    positionBezierX[i - 1] = k.txBezier;
                    positionBezierY[i - 1] = k.tyBezier;
                    positionBezierZ[i - 1] = k.tzBezier;
                    rotationBezier[i - 1] = k.rotBezier;
                }
            }

            double[] scaleTimes = new double[]{0.0};
            Vector3f scale = (bind == null)
                    ? new Vector3f(1.0f, 1.0f, 1.0f)
                    : new Vector3f(bind.scale);
            Vector3f[] scaleValues = new Vector3f[]{scale};

            FBXAnimation.BoneChannel channel = new FBXAnimation.BoneChannel(
                    positionTimes, positionValues,
                    rotationTimes, rotationValues,
                    scaleTimes, scaleValues,
                    positionBezierX,
                    positionBezierY,
                    positionBezierZ,
                    rotationBezier
            );
            FBXAnimation.BoneChannel previous = channels.get(channelBoneName);
            if (previous == null || channel.positionTimes.length > previous.positionTimes.length) {
                channels.put(channelBoneName, channel);
            }
        }

        FBXAnimation.MmdIkToggleTrack leftIkTrack = buildIkTrackForSide(rawIks, IkSide.LEFT);
        FBXAnimation.MmdIkToggleTrack rightIkTrack = buildIkTrackForSide(rawIks, IkSide.RIGHT);

        String animationName = animationNameFromPath(vmdFile);
        double durationTicks = Math.max(1.0, maxFrame);
        return new FBXAnimation(
                animationName,
                durationTicks,
                DEFAULT_TICKS_PER_SECOND,
                channels,
                mmdMode,
                leftIkTrack,
                rightIkTrack
        );
    }

    private static FBXAnimation.VmdBezier readVmdBezier(byte[] interpolationMatrix, int componentOffset) {
        float x0 = unsignedByte(interpolationMatrix, componentOffset) / 127.0f;
        float y0 = unsignedByte(interpolationMatrix, componentOffset + 4) / 127.0f;
        float x1 = unsignedByte(interpolationMatrix, componentOffset + 8) / 127.0f;
        float y1 = unsignedByte(interpolationMatrix, componentOffset + 12) / 127.0f;
        return new FBXAnimation.VmdBezier(x0, y0, x1, y1);
    }

    private static int unsignedByte(byte[] data, int index) {
        if (data == null || index < 0 || index >= data.length) {
            return 0;
        }
        return Byte.toUnsignedInt(data[index]);
    }

    private static void skipFixedRecordSection(ByteBuffer bb, int perRecordBytes) {
        if (bb == null || bb.remaining() < 4 || perRecordBytes <= 0) {
            return;
        }
        long count = Integer.toUnsignedLong(bb.getInt());
        if (count <= 0L) {
            return;
        }
        long remainingPossible = bb.remaining() / perRecordBytes;
        int safeCount = (int) Math.min(count, remainingPossible);
        int delta = safeCount * perRecordBytes;
        bb.position(bb.position() + delta);
    }

    private static double parseIkSection(ByteBuffer bb, Map<String, List<IkFrame>> destination) throws IOException {
        if (bb == null || bb.remaining() < 4) {
            return 0.0;
        }
        long ikKeyCount = Integer.toUnsignedLong(bb.getInt());
        double maxFrame = 0.0;
        for (long i = 0; i < ikKeyCount; i++) {
            if (bb.remaining() < 4 + 1 + 4) {
                break;
            }
            long frame = Integer.toUnsignedLong(bb.getInt());
            if (frame > maxFrame) {
                maxFrame = frame;
            }
            bb.get(); // Show flag. Not used by ik toggle model.
            if (bb.remaining() < 4) {
                break;
            }
            long infoCount = Integer.toUnsignedLong(bb.getInt());
            for (long j = 0; j < infoCount; j++) {
                if (bb.remaining() < IK_INFO_RECORD_BYTES) {
                    return maxFrame;
                }
                String ikName = readFixedString(bb, IK_NAME_BYTES);
                boolean enabled = bb.get() != 0;
                if (ikName.isBlank()) {
                    continue;
                }
                destination.computeIfAbsent(ikName, ignored -> new ArrayList<>())
                        .add(new IkFrame(frame, enabled));
            }
        }
        return maxFrame;
    }

    private static FBXAnimation.MmdIkToggleTrack buildIkTrackForSide(Map<String, List<IkFrame>> byName, IkSide side) {
        if (byName == null || byName.isEmpty() || side == IkSide.UNKNOWN) {
            return null;
        }
        List<IkFrame> merged = new ArrayList<>();
        for (Map.Entry<String, List<IkFrame>> entry : byName.entrySet()) {
            if (detectIkSide(entry.getKey()) != side) {
                continue;
            }
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            merged.addAll(entry.getValue());
        }
        if (merged.isEmpty()) {
            return null;
        }
        merged.sort(Comparator.comparingLong(IkFrame::frame));
        merged = collapseDuplicateIkFrames(merged);
        if (merged.isEmpty()) {
            return null;
        }
        int n = merged.size();
        double[] times = new double[n];
        boolean[] enabled = new boolean[n];
        for (int i = 0; i < n; i++) {
            IkFrame frame = merged.get(i);
            times[i] = frame.frame;
            enabled[i] = frame.enabled;
        }
        return new FBXAnimation.MmdIkToggleTrack(times, enabled);
    }

    private static IkSide detectIkSide(String name) {
        if (name == null || name.isBlank()) {
            return IkSide.UNKNOWN;
        }
        boolean left = false;
        boolean right = false;
        for (String canonical : MmdBoneNameMatching.canonicalKeys(name)) {
            if (canonical == null || !canonical.contains("ik")) {
                continue;
            }
            if (canonical.startsWith("left_")) {
                left = true;
            }
            if (canonical.startsWith("right_")) {
                right = true;
            }
        }
        if (!left && !right) {
            String n = normalizeBoneName(name);
            if (n.startsWith("左") || n.contains("left")) {
                left = true;
            }
            if (n.startsWith("右") || n.contains("right")) {
                right = true;
            }
        }
        if (left == right) {
            return IkSide.UNKNOWN;
        }
        return left ? IkSide.LEFT : IkSide.RIGHT;
    }

    private static List<IkFrame> collapseDuplicateIkFrames(List<IkFrame> frames) {
        if (frames == null || frames.isEmpty()) {
            return List.of();
        }
        List<IkFrame> out = new ArrayList<>(frames.size());
        IkFrame current = frames.get(0);
        for (int i = 1; i < frames.size(); i++) {
            IkFrame next = frames.get(i);
            if (next.frame == current.frame) {
                current = next;
            } else {
                out.add(current);
                current = next;
            }
        }
        out.add(current);
        return out;
    }

    private static Map<String, BindPose> buildBindPoseMap(FBXModel model) {
        Map<String, BindPose> out = new LinkedHashMap<>();
        if (model == null || model.bones == null) {
            return out;
        }
        for (Bone bone : model.bones) {
            if (bone == null || bone.name == null || bone.localTransform == null) {
                continue;
            }
            String key = normalizeBoneName(bone.name);
            if (key.isEmpty()) {
                continue;
            }
            Matrix4f local = new Matrix4f(bone.localTransform);
            Vector3f t = local.getTranslation(new Vector3f());
            Quaternionf r = local.getUnnormalizedRotation(new Quaternionf());
            if (!Float.isFinite(r.x) || !Float.isFinite(r.y)
                    || !Float.isFinite(r.z) || !Float.isFinite(r.w)
                    || r.lengthSquared() < 1.0e-8f) {
                r.identity();
            } else {
                r.normalize();
            }
            Vector3f s = local.getScale(new Vector3f());
            if (!Float.isFinite(s.x) || !Float.isFinite(s.y) || !Float.isFinite(s.z)
                    || Math.abs(s.x) < 1.0e-8f || Math.abs(s.y) < 1.0e-8f || Math.abs(s.z) < 1.0e-8f) {
                s.set(1.0f, 1.0f, 1.0f);
            }
            out.putIfAbsent(key, new BindPose(t, r, s));
        }
        return out;
    }

    private static ModelBoneLookup buildModelBoneLookup(FBXModel model) {
        ModelBoneLookup out = new ModelBoneLookup();
        if (model == null || model.bones == null) {
            return out;
        }
        for (Bone bone : model.bones) {
            if (bone == null || bone.name == null) {
                continue;
            }
            String raw = bone.name;
            out.byRaw.putIfAbsent(raw, raw);
            String normalized = normalizeBoneName(raw);
            if (!normalized.isEmpty()) {
                putUnique(out.byNormalized, normalized, raw);
            }
            String stripped = normalizeBoneName(stripBonePath(raw));
            if (!stripped.isEmpty()) {
                putUnique(out.byStripped, stripped, raw);
            }
            String compact = compactBoneName(raw);
            if (!compact.isEmpty()) {
                putUnique(out.byCompact, compact, raw);
            }
            String compactStripped = compactBoneName(stripped);
            if (!compactStripped.isEmpty()) {
                putUnique(out.byCompact, compactStripped, raw);
            }
            for (String canon : MmdBoneNameMatching.canonicalKeys(raw)) {
                putUnique(out.byCanonical, canon, raw);
            }
        }
        return out;
    }

    private static String resolveModelBoneName(String sourceMmdBoneName, ModelBoneLookup lookup, boolean mmdMode) {
        if (sourceMmdBoneName == null || sourceMmdBoneName.isBlank() || lookup == null) {
            return sourceMmdBoneName;
        }

        // Saba-style conversion keeps VMD bone names and performs binding in model-domain.
        // MMD mode should stay strict (only exact/normalized/path-stripped matches) to avoid accidental remaps.
        if (mmdMode) {
            return resolveModelBoneNameStrict(sourceMmdBoneName, lookup);
        }

        String normalized = normalizeBoneName(sourceMmdBoneName);
        String direct = getUnique(lookup.byNormalized, normalized);
        if (direct != null) {
            return direct;
        }

        String stripped = normalizeBoneName(stripBonePath(sourceMmdBoneName));
        direct = getUnique(lookup.byStripped, stripped);
        if (direct != null) {
            return direct;
        }

        direct = getUnique(lookup.byNormalized, stripped);
        if (direct != null) {
            return direct;
        }

        for (String canon : MmdBoneNameMatching.canonicalKeys(sourceMmdBoneName)) {
            direct = getUnique(lookup.byCanonical, canon);
            if (direct != null) {
                return direct;
            }
        }

        Set<String> candidates = new LinkedHashSet<>();
        addCandidateCompact(candidates, sourceMmdBoneName);
        addCandidateCompact(candidates, stripped);
        for (String alias : mmdAliases(normalized)) {
            addCandidateCompact(candidates, alias);
        }
        for (String canon : MmdBoneNameMatching.canonicalKeys(sourceMmdBoneName)) {
            addCandidateCompact(candidates, canon);
        }

        for (String key : candidates) {
            direct = getUnique(lookup.byCompact, key);
            if (direct != null) {
                return direct;
            }
        }

        if (ENABLE_CONTAINS_FALLBACK) {
            direct = resolveByContains(candidates, lookup.byCompact);
            if (direct != null) {
                return direct;
            }
        }

        return sourceMmdBoneName;
    }

    private static String resolveModelBoneNameStrict(String sourceMmdBoneName, ModelBoneLookup lookup) {
        if (sourceMmdBoneName == null || sourceMmdBoneName.isBlank() || lookup == null) {
            return sourceMmdBoneName;
        }

        String direct = lookup.byRaw.get(sourceMmdBoneName);
        if (direct != null && !direct.isBlank()) {
            return direct;
        }

        String normalized = normalizeBoneName(sourceMmdBoneName);
        direct = getUnique(lookup.byNormalized, normalized);
        if (direct != null) {
            return direct;
        }

        String stripped = normalizeBoneName(stripBonePath(sourceMmdBoneName));
        direct = getUnique(lookup.byStripped, stripped);
        if (direct != null) {
            return direct;
        }

        direct = getUnique(lookup.byNormalized, stripped);
        if (direct != null) {
            return direct;
        }

        return sourceMmdBoneName;
    }

    private static String resolveByContains(Set<String> candidates, Map<String, String> targetCompacts) {
        String bestValue = null;
        int bestLen = -1;
        boolean tied = false;

        for (String candidate : candidates) {
            int candidateMin = MmdBoneNameMatching.minContainsMatchLength(candidate);
            if (candidate == null || candidate.length() < candidateMin) {
                continue;
            }
            for (Map.Entry<String, String> e : targetCompacts.entrySet()) {
                String targetKey = e.getKey();
                String targetValue = e.getValue();
                if (targetValue == null || targetValue.isEmpty()) {
                    continue;
                }
                int targetMin = MmdBoneNameMatching.minContainsMatchLength(targetKey);
                if (targetKey == null || targetKey.length() < targetMin) {
                    continue;
                }
                if (!(targetKey.contains(candidate) || candidate.contains(targetKey))) {
                    continue;
                }
                int score = Math.min(targetKey.length(), candidate.length());
                if (score > bestLen) {
                    bestLen = score;
                    bestValue = targetValue;
                    tied = false;
                } else if (score == bestLen && bestValue != null && !bestValue.equals(targetValue)) {
                    tied = true;
                }
            }
        }

        if (bestLen >= 2 && !tied) {
            return bestValue;
        }
        return null;
    }

    private static final boolean ENABLE_CONTAINS_FALLBACK = false;

    private static void addCandidateCompact(Set<String> out, String rawName) {
        String compact = compactBoneName(rawName);
        if (!compact.isEmpty()) {
            out.add(compact);
        }
    }

    private static String compactBoneName(String name) {
        return MmdBoneNameMatching.compactBoneName(name);
    }

    private static String stripBonePath(String name) {
        return MmdBoneNameMatching.stripBonePath(name);
    }

    private static List<String> mmdAliases(String normalized) {
        List<String> aliases = new ArrayList<>();
        if (normalized == null || normalized.isBlank()) {
            return aliases;
        }

        switch (normalized) {
            case "センター":
                aliases.add("center");
                aliases.add("hips");
                aliases.add("pelvis");
                break;
            case "グルーブ":
                aliases.add("groove");
                aliases.add("pelvis");
                break;
            case "上半身":
                aliases.add("upperbody");
                aliases.add("spine");
                aliases.add("chest");
                break;
            case "下半身":
                aliases.add("lowerbody");
                aliases.add("hips");
                aliases.add("pelvis");
                break;
            case "腰":
                aliases.add("waist");
                aliases.add("hips");
                aliases.add("pelvis");
                break;
            case "全ての親":
                aliases.add("root");
                aliases.add("master");
                break;
            default:
                break;
        }

        if (normalized.startsWith("左") || normalized.startsWith("右")) {
            String side = normalized.startsWith("左") ? "left" : "right";
            String rest = normalized.substring(1);
            switch (rest) {
                case "足":
                    aliases.add(side + "leg");
                    aliases.add(side + "thigh");
                    aliases.add(side + "upleg");
                    break;
                case "ひざ":
                    aliases.add(side + "knee");
                    aliases.add(side + "calf");
                    aliases.add(side + "leg");
                    break;
                case "足首":
                    aliases.add(side + "ankle");
                    aliases.add(side + "foot");
                    break;
                case "つま先":
                    aliases.add(side + "toe");
                    aliases.add(side + "toebase");
                    aliases.add(side + "toe1");
                    break;
                default:
                    break;
            }
        }

        return aliases;
    }

    private static void putUnique(Map<String, String> map, String key, String value) {
        if (key == null || key.isBlank() || value == null || value.isBlank()) {
            return;
        }
        String prev = map.putIfAbsent(key, value);
        if (prev != null && !prev.equals(value)) {
            map.put(key, "");
        }
    }

    private static String getUnique(Map<String, String> map, String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        String value = map.get(key);
        return (value == null || value.isEmpty()) ? null : value;
    }

    private static List<BoneFrame> collapseDuplicateFrames(List<BoneFrame> frames) {
        if (frames.isEmpty()) {
            return frames;
        }
        List<BoneFrame> out = new ArrayList<>(frames.size());
        BoneFrame current = frames.get(0);
        for (int i = 1; i < frames.size(); i++) {
            BoneFrame next = frames.get(i);
            if (next.frame == current.frame) {
                current = next;
            } else {
                out.add(current);
                current = next;
            }
        }
        out.add(current);
        return out;
    }

    private static String animationNameFromPath(Path path) {
        String filename = path.getFileName().toString();
        int dot = filename.lastIndexOf('.');
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    private static String normalizeBoneName(String name) {
        return MmdBoneNameMatching.normalizeBoneName(name);
    }

    private static String readFixedString(ByteBuffer bb, int byteCount) throws IOException {
        if (bb.remaining() < byteCount) {
            throw new IOException("Unexpected EOF while reading fixed-length string.");
        }
        byte[] raw = new byte[byteCount];
        bb.get(raw);

        int len = 0;
        while (len < raw.length && raw[len] != 0) {
            len++;
        }
        if (len == 0) {
            return "";
        }

        String value;
        try {
            value = new String(raw, 0, len, SHIFT_JIS);
        } catch (Exception ignored) {
            value = new String(raw, 0, len, StandardCharsets.UTF_8);
        }
        return value.replace('\u0000', ' ').trim();
    }

    /**
     * Saba-like left/right-handed bridge: InvZ(q) = M * R(q) * M, where M = diag(1,1,-1).
     * This keeps quaternion handedness coherent without flipping translation handedness.
     */
    private static Quaternionf convertInvZRotation(Quaternionf q) {
        if (q == null) {
            return new Quaternionf();
        }
        Matrix4f mirrorZ = new Matrix4f().scaling(1.0f, 1.0f, -1.0f);
        Matrix4f r = new Matrix4f().rotation(q);
        Matrix4f converted = new Matrix4f(mirrorZ).mul(r).mul(mirrorZ);
        Quaternionf out = converted.getUnnormalizedRotation(new Quaternionf());
        if (!Float.isFinite(out.x) || !Float.isFinite(out.y)
                || !Float.isFinite(out.z) || !Float.isFinite(out.w)
                || out.lengthSquared() < 1.0e-8f) {
            return new Quaternionf();
        }
        return out.normalize();
    }

    private static final class BindPose {
        final Vector3f translation;
        final Quaternionf rotation;
        final Vector3f scale;

        BindPose(Vector3f translation, Quaternionf rotation, Vector3f scale) {
            this.translation = translation;
            this.rotation = rotation;
            this.scale = scale;
        }
    }

    private static final class ModelBoneLookup {
        final Map<String, String> byRaw = new LinkedHashMap<>();
        final Map<String, String> byNormalized = new LinkedHashMap<>();
        final Map<String, String> byStripped = new LinkedHashMap<>();
        final Map<String, String> byCompact = new LinkedHashMap<>();
        final Map<String, String> byCanonical = new LinkedHashMap<>();
    }

    private static final class IkFrame {
        final long frame;
        final boolean enabled;

        IkFrame(long frame, boolean enabled) {
            this.frame = frame;
            this.enabled = enabled;
        }

        long frame() {
            return frame;
        }
    }

    private enum IkSide {
        LEFT,
        RIGHT,
        UNKNOWN
    }

    private static final class BoneFrame {
        final long frame;
        final Vector3f position;
        final Quaternionf rotation;
        final FBXAnimation.VmdBezier txBezier;
        final FBXAnimation.VmdBezier tyBezier;
        final FBXAnimation.VmdBezier tzBezier;
        final FBXAnimation.VmdBezier rotBezier;

        BoneFrame(
                long frame,
                Vector3f position,
                Quaternionf rotation,
                FBXAnimation.VmdBezier txBezier,
                FBXAnimation.VmdBezier tyBezier,
                FBXAnimation.VmdBezier tzBezier,
                FBXAnimation.VmdBezier rotBezier
        ) {
            this.frame = frame;
            this.position = position;
            this.rotation = rotation;
            this.txBezier = txBezier;
            this.tyBezier = tyBezier;
            this.tzBezier = tzBezier;
            this.rotBezier = rotBezier;
        }

        long frame() {
            return frame;
        }
    }
}
