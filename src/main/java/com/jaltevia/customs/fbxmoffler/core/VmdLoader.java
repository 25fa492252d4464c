/*
 * Reads a VMD motion file into an FBXAnimation, optionally retargeting its bone names and rest
 * offsets to a base model. load walks the buffer in a fixed order: header, bone keyframe records,
 * four skipped sections, then IK on/off events, with later sections read only if bytes remain.
 * Bone names are matched against lookup tables built once per call from the base model. Each
 * bone's keys are sorted, deduplicated, offset by the bind pose and packed into one channel with a
 * Bezier curve per segment. IK events are grouped into one left and one right toggle track.
 */
package com.jaltevia.customs.fbxmoffler.core;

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

public final class VmdLoader {
    /**
     * Names inside the file are fixed-width Shift_JIS byte fields; readFixedString decodes them
     * with this charset.
     */
    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");
    /**
     * The file opens with a 30-byte signature, a 20-byte model name and a 4-byte bone record
     * count, so load needs at least 54 bytes before parsing.
     */
    private static final int HEADER_BYTES = 30;
    private static final int MODEL_NAME_BYTES = 20;
    private static final int BONE_NAME_BYTES = 15;
    /**
     * One bone key is 15 name bytes, a 4-byte frame, 12 bytes of position, 16 bytes of quaternion
     * and a 64-byte interpolation block: 15 + 4 + 12 + 16 + 64 = 111.
     */
    private static final int BONE_FRAME_RECORD_BYTES = 111;
    /**
     * These sizes are used only to jump over whole sections, so the fields inside those records
     * are never read.
     */
    private static final int MORPH_RECORD_BYTES = 23;
    private static final int CAMERA_RECORD_BYTES = 61;
    private static final int LIGHT_RECORD_BYTES = 28;
    private static final int SHADOW_RECORD_BYTES = 9;
    private static final int IK_NAME_BYTES = 20;
    /**
     * An IK info entry is a 20-byte name plus a 1-byte enabled flag.
     */
    private static final int IK_INFO_RECORD_BYTES = 21;
    /**
     * Frame numbers are used directly as ticks, so a key at frame 90 plays at 3 seconds.
     */
    private static final double DEFAULT_TICKS_PER_SECOND = 30.0;
    private static final boolean ENABLE_CONTAINS_FALLBACK = false;

    private VmdLoader() {
    }

    /**
     * With no base model, names stay as written in the file, no bind pose is applied, and mmdMode
     * is off.
     */
    public static FBXAnimation load(Path path) throws IOException {
        return load(path, null, false, true);
    }

    /**
     * Same as the full overload with mmdMode off and bind pose compensation on.
     */
    public static FBXAnimation load(Path path, FBXModel baseModel) throws IOException {
        return load(path, baseModel, false, true);
    }

    public static FBXAnimation load(Path path, FBXModel baseModel, boolean mmdMode) throws IOException {
        return load(path, baseModel, mmdMode, true);
    }

    /**
     * mmdMode mirrors positions and rotations across the Z axis and limits name matching to the
     * strict lookup; bindPoseCompensation adds the base model's local transform to every key. The
     * whole file is read into memory and parsed in place. Throws IOException when the file is too
     * short, the signature does not match, or a name field runs past the end of the data.
     */
    public static FBXAnimation load(Path path, FBXModel baseModel, boolean mmdMode, boolean bindPoseCompensation) throws IOException {
        byte[] raw = Files.readAllBytes(path);
        if (raw.length < HEADER_BYTES + MODEL_NAME_BYTES + 4) {
            throw new IOException("VMD file is too small.");
        }

        ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Only the start of the 30-byte field is checked, so any trailing text after the signature
        // is accepted.
        String signature = readFixedString(bb, HEADER_BYTES);
        if (!signature.startsWith("Vocaloid Motion Data")) {
            throw new IOException("Invalid VMD signature: '" + signature + "'");
        }
        // The model name is read only to advance the buffer to the bone record count.
        readFixedString(bb, MODEL_NAME_BYTES);

        // The count is an unsigned 32-bit value. It is capped by the number of whole records left,
        // so a count of 4,000,000,000 with 1,110 bytes remaining reads 10 records.
        long motionCountUnsigned = Integer.toUnsignedLong(bb.getInt());
        int maxPossible = bb.remaining() / BONE_FRAME_RECORD_BYTES;
        int motionCount = (int) Math.min(motionCountUnsigned, Math.max(0, maxPossible));

        Map<String, List<BoneFrame>> byBone = new LinkedHashMap<>();
        Map<String, List<IkFrame>> ikByName = new LinkedHashMap<>();
        Map<String, BindPose> bindPoses = buildBindPoseMap(baseModel);
        ModelBoneLookup modelBoneLookup = buildModelBoneLookup(baseModel);
        double maxFrame = 0.0;

        // Each pass consumes exactly 111 bytes, which keeps the buffer aligned for the next record
        // and for the sections after this loop.
        for (int i = 0; i < motionCount && bb.remaining() >= BONE_FRAME_RECORD_BYTES; i++) {
            String boneName = readFixedString(bb, BONE_NAME_BYTES);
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

            // The record is skipped only after all of its bytes are read, so dropping it does not
            // shift later records.
            if (boneName.isBlank()) {
                continue;
            }

            // Negating z mirrors positions across the XY plane to match the rotation mirroring
            // applied below.
            Vector3f pos = mmdMode
                    ? new Vector3f(px, py, -pz)
                    : new Vector3f(px, py, pz);
            Quaternionf rot = new Quaternionf(rx, ry, rz, rw);
            // A non-finite or near-zero quaternion becomes identity, so later multiplication and
            // normalization never work on NaN or zero length.
            if (!Float.isFinite(rot.x) || !Float.isFinite(rot.y) || !Float.isFinite(rot.z) || !Float.isFinite(rot.w) || rot.lengthSquared() < 1.0e-8f) {
                rot.identity();
            } else {
                rot.normalize();
            }
            // The rotation is mirrored after normalization, so convertInvZRotation always receives
            // a unit quaternion.
            if (mmdMode) {
                rot = convertInvZRotation(rot);
            }
            // Indices 0 to 3 select the X, Y, Z and rotation curves inside the same 64-byte block;
            // see readVmdBezier for the byte layout.
            FBXAnimation.VmdBezier txBezier = readVmdBezier(interpolation, 0);
            FBXAnimation.VmdBezier tyBezier = readVmdBezier(interpolation, 1);
            FBXAnimation.VmdBezier tzBezier = readVmdBezier(interpolation, 2);
            FBXAnimation.VmdBezier rotBezier = readVmdBezier(interpolation, 3);

            // Keys are grouped by the raw name from the file. Renaming to model bones happens
            // later, so two file names can still end up on one channel.
            byBone.computeIfAbsent(boneName, ignored -> new ArrayList<>())
                    .add(new BoneFrame(frame, pos, rot, txBezier, tyBezier, tzBezier, rotBezier));
            if (frame > maxFrame) {
                maxFrame = frame;
            }
        }

        // VMD spec order: motions -> morphs -> cameras -> lights -> shadows -> property events(ik)
        skipFixedRecordSection(bb, MORPH_RECORD_BYTES);
        skipFixedRecordSection(bb, CAMERA_RECORD_BYTES);
        skipFixedRecordSection(bb, LIGHT_RECORD_BYTES);
        skipFixedRecordSection(bb, SHADOW_RECORD_BYTES);
        // Skipped sections may be absent in short files. The IK section can extend the duration
        // past the last bone key.
        maxFrame = Math.max(maxFrame, parseIkSection(bb, ikByName));

        Map<String, FBXAnimation.BoneChannel> channels = new LinkedHashMap<>();
        for (Map.Entry<String, List<BoneFrame>> e : byBone.entrySet()) {
            // When no model bone matches, the file's own name is used as the channel name.
            String channelName = resolveModelBoneName(e.getKey(), modelBoneLookup, mmdMode);
            List<BoneFrame> sorted = new ArrayList<>(e.getValue());
            // List.sort is stable, so keys on the same frame keep file order and
            // collapseDuplicateFrames keeps the one that came last in the file.
            sorted.sort(Comparator.comparingLong(BoneFrame::frame));
            sorted = collapseDuplicateFrames(sorted);
            if (sorted.isEmpty()) {
                continue;
            }

            // The bind pose is looked up by the resolved model name first, then by the raw file
            // name, both normalized the same way as in buildBindPoseMap.
            BindPose bind = bindPoses.get(normalizeBoneName(channelName));
            if (bind == null) {
                bind = bindPoses.get(normalizeBoneName(e.getKey()));
            }

            int n = sorted.size();
            double[] pt = new double[n];
            Vector3f[] pv = new Vector3f[n];
            double[] rt = new double[n];
            Quaternionf[] rv = new Quaternionf[n];
            // There is one curve per segment between consecutive keys. Segment i takes the curves
            // stored on key i + 1, so the first key's curves are not kept.
            FBXAnimation.VmdBezier[] bx = new FBXAnimation.VmdBezier[Math.max(0, n - 1)];
            FBXAnimation.VmdBezier[] by = new FBXAnimation.VmdBezier[Math.max(0, n - 1)];
            FBXAnimation.VmdBezier[] bz = new FBXAnimation.VmdBezier[Math.max(0, n - 1)];
            FBXAnimation.VmdBezier[] br = new FBXAnimation.VmdBezier[Math.max(0, n - 1)];
            for (int i = 0; i < n; i++) {
                BoneFrame f = sorted.get(i);
                double t = f.frame;
                pt[i] = t;
                Vector3f pos = new Vector3f(f.position);
                // Keys are offsets from the rest pose, so the bind translation is added. A key at
                // (0, 1, 0) on a bone resting at (0, 5, 0) becomes (0, 6, 0).
                if (bindPoseCompensation && bind != null) {
                    pos.add(bind.translation);
                }
                pv[i] = pos;
                rt[i] = t;
                Quaternionf rot = new Quaternionf(f.rotation);
                if (bindPoseCompensation && bind != null) {
                    // Multiplication order differs by mode: in mmdMode the key rotation is
                    // multiplied on the left of the bind rotation, otherwise the bind rotation is
                    // multiplied on the left of the key.
                    if (mmdMode) {
                        rot = new Quaternionf(rot).mul(bind.rotation);
                    } else {
                        rot = new Quaternionf(bind.rotation).mul(rot);
                    }
                }
                // Sanitized again because the product with the bind rotation can lose unit length.
                if (!Float.isFinite(rot.x) || !Float.isFinite(rot.y) || !Float.isFinite(rot.z) || !Float.isFinite(rot.w) || rot.lengthSquared() < 1.0e-8f) {
                    rot.identity();
                } else {
                    rot.normalize();
                }
                rv[i] = rot;
                // For keys at frames 0, 10 and 30, bx[0] holds key 10's curve for segment 0 to 10
                // and bx[1] holds key 30's curve for segment 10 to 30.
                if (i > 0) {
                    bx[i - 1] = f.txBezier;
                    by[i - 1] = f.tyBezier;
                    bz[i - 1] = f.tzBezier;
                    br[i - 1] = f.rotBezier;
                }
            }
            // VMD has no scale keys, so scale is a single constant key at time 0, taken from the
            // bind pose or left at 1.
            double[] st = new double[] {0.0};
            Vector3f scale = (bind == null) ? new Vector3f(1.0f, 1.0f, 1.0f) : new Vector3f(bind.scale);
            Vector3f[] sv = new Vector3f[] {scale};

            FBXAnimation.BoneChannel channel = new FBXAnimation.BoneChannel(pt, pv, rt, rv, st, sv, bx, by, bz, br);
            FBXAnimation.BoneChannel previous = channels.get(channelName);
            // When several file names resolve to the same model bone, the channel with more
            // position keys wins. On a tie the earlier one stays.
            if (previous == null || channel.positionTimes.length > previous.positionTimes.length) {
                channels.put(channelName, channel);
            }
        }

        // Either track is null when no IK name in the file is detected as that side.
        FBXAnimation.MmdIkToggleTrack leftIkTrack = buildIkTrackForSide(ikByName, IkSide.LEFT);
        FBXAnimation.MmdIkToggleTrack rightIkTrack = buildIkTrackForSide(ikByName, IkSide.RIGHT);

        String animName = animationNameFromPath(path);
        // Duration is at least one tick, so a file whose only keys are at frame 0 still gets a
        // duration of 1.
        double durationTicks = Math.max(1.0, maxFrame);
        return new FBXAnimation(animName, durationTicks, DEFAULT_TICKS_PER_SECOND, channels, mmdMode, leftIkTrack, rightIkTrack);
    }

    /**
     * For component c, the four control values sit at bytes c, c + 4, c + 8 and c + 12, and each
     * is divided by 127. For the X curve (c = 0), bytes 20, 20, 107, 107 give roughly (0.157,
     * 0.157) and (0.843, 0.843).
     */
    public static FBXAnimation.VmdBezier readVmdBezier(byte[] interpolation, int componentOffset) {
        // VMD stores 4 control bytes per component block; each maps to [0,127] interpolation params.
        float x0 = unsignedByte(interpolation, componentOffset) / 127.0f;
        float y0 = unsignedByte(interpolation, componentOffset + 4) / 127.0f;
        float x1 = unsignedByte(interpolation, componentOffset + 8) / 127.0f;
        float y1 = unsignedByte(interpolation, componentOffset + 12) / 127.0f;
        return new FBXAnimation.VmdBezier(x0, y0, x1, y1);
    }

    /**
     * An index outside the array reads as 0 instead of throwing, so a short or null block yields
     * zero control values.
     */
    private static int unsignedByte(byte[] bytes, int index) {
        if (bytes == null || index < 0 || index >= bytes.length) {
            return 0;
        }
        return Byte.toUnsignedInt(bytes[index]);
    }

    /**
     * Reads a section's unsigned record count and moves past its records. If fewer than four bytes
     * remain, nothing is read and the position is unchanged, so a file that ends early simply has
     * no later sections.
     */
    private static void skipFixedRecordSection(ByteBuffer bb, int recordBytes) {
        if (bb == null || bb.remaining() < Integer.BYTES || recordBytes <= 0) {
            return;
        }
        long count = Integer.toUnsignedLong(bb.getInt());
        if (count <= 0) {
            return;
        }
        long maxPossible = bb.remaining() / recordBytes;
        // The count is capped at the whole records that remain, so skipBytes never exceeds
        // remaining and the int cast cannot overflow.
        int safeCount = (int) Math.min(count, maxPossible);
        long skipBytes = (long) safeCount * (long) recordBytes;
        bb.position(Math.min(bb.limit(), bb.position() + (int) skipBytes));
    }

    /**
     * Each event is a frame, a 1-byte flag, an info count and that many 21-byte name and enabled
     * entries. Every entry is appended under its name with the event's frame. Parsing stops at the
     * first truncated event, and entries read before that point are kept. Returns the largest
     * event frame read.
     */
    private static double parseIkSection(ByteBuffer bb, Map<String, List<IkFrame>> ikByName) throws IOException {
        if (bb == null || bb.remaining() < Integer.BYTES) {
            return 0.0;
        }

        long ikCount = Integer.toUnsignedLong(bb.getInt());
        double maxFrame = 0.0;
        for (long i = 0; i < ikCount; i++) {
            // An event needs at least its frame, flag byte and info count (9 bytes). Anything
            // shorter ends the section.
            if (bb.remaining() < Integer.BYTES + 1 + Integer.BYTES) {
                break;
            }
            long frame = Integer.toUnsignedLong(bb.getInt());
            if (frame > maxFrame) {
                maxFrame = frame;
            }
            bb.get(); // showIk (currently unused)
            if (bb.remaining() < Integer.BYTES) {
                break;
            }
            long infoCount = Integer.toUnsignedLong(bb.getInt());
            boolean truncated = false;
            for (long j = 0; j < infoCount; j++) {
                if (bb.remaining() < IK_INFO_RECORD_BYTES) {
                    truncated = true;
                    break;
                }
                String ikName = readFixedString(bb, IK_NAME_BYTES);
                boolean enabled = bb.get() != 0;
                // Blank names are consumed but not stored, keeping the buffer aligned.
                if (!ikName.isBlank()) {
                    ikByName.computeIfAbsent(ikName, ignored -> new ArrayList<>())
                            .add(new IkFrame(frame, enabled));
                }
            }
            // A truncated entry list leaves the buffer misaligned, so the outer loop cannot
            // continue.
            if (truncated) {
                break;
            }
        }
        return maxFrame;
    }

    /**
     * Merges the events of every IK name detected as the given side into one track. With two
     * left-side names both keyed at frame 0, the merged list keeps only the one whose name was
     * stored later.
     */
    private static FBXAnimation.MmdIkToggleTrack buildIkTrackForSide(Map<String, List<IkFrame>> ikByName, IkSide side) {
        if (ikByName == null || ikByName.isEmpty() || side == IkSide.UNKNOWN) {
            return null;
        }
        List<IkFrame> merged = new ArrayList<>();
        for (Map.Entry<String, List<IkFrame>> e : ikByName.entrySet()) {
            if (detectIkSide(e.getKey()) != side) {
                continue;
            }
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                merged.addAll(e.getValue());
            }
        }
        if (merged.isEmpty()) {
            return null;
        }
        // Stable sort, so same-frame events keep map insertion order before collapsing.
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

    /**
     * First looks for canonical keys containing "ik" that start with left_ or right_. Only when
     * none match does it fall back to the normalized name's leading side character or an embedded
     * left or right. A name that reads as both sides, or as neither, is UNKNOWN and goes into no
     * track.
     */
    private static IkSide detectIkSide(String ikName) {
        if (ikName == null || ikName.isBlank()) {
            return IkSide.UNKNOWN;
        }
        boolean left = false;
        boolean right = false;
        for (String canonical : BoneNameMatching.canonicalKeys(ikName)) {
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
            String n = normalizeBoneName(ikName);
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

    /**
     * Keeps one event per frame, the last one in list order. Frames 0, 5, 5, 9 become 0, 5
     * (second), 9.
     */
    private static List<IkFrame> collapseDuplicateIkFrames(List<IkFrame> sorted) {
        if (sorted == null || sorted.isEmpty()) {
            return List.of();
        }
        List<IkFrame> out = new ArrayList<>(sorted.size());
        IkFrame current = sorted.get(0);
        for (int i = 1; i < sorted.size(); i++) {
            IkFrame next = sorted.get(i);
            if (next.frame == current.frame) {
                // Prefer latest state for identical frame times.
                current = next;
            } else {
                out.add(current);
                current = next;
            }
        }
        out.add(current);
        return out;
    }

    /**
     * Builds one bind pose per normalized bone name from the model's local transforms. When two
     * bones normalize to the same key, the first one in model order is kept.
     */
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
            Matrix4f m = new Matrix4f(bone.localTransform);
            Vector3f t = m.getTranslation(new Vector3f());
            // The unnormalized rotation is read from the matrix and then sanitized below, so a
            // degenerate matrix yields identity instead of NaN.
            Quaternionf r = m.getUnnormalizedRotation(new Quaternionf());
            if (!Float.isFinite(r.x) || !Float.isFinite(r.y) || !Float.isFinite(r.z) || !Float.isFinite(r.w) || r.lengthSquared() < 1.0e-8f) {
                r.identity();
            } else {
                r.normalize();
            }
            Vector3f s = m.getScale(new Vector3f());
            // A zero or non-finite scale axis resets all three axes to 1, so the constant scale
            // key never collapses the bone.
            if (!Float.isFinite(s.x) || !Float.isFinite(s.y) || !Float.isFinite(s.z)
                    || Math.abs(s.x) < 1.0e-8f || Math.abs(s.y) < 1.0e-8f || Math.abs(s.z) < 1.0e-8f) {
                s.set(1.0f, 1.0f, 1.0f);
            }
            out.putIfAbsent(key, new BindPose(t, r, s));
        }
        return out;
    }

    /**
     * Indexes each model bone under several key forms. Every form except byRaw is filled through
     * putUnique, so a key shared by two different bones is marked ambiguous and never resolves.
     */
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
            // byRaw keeps the first bone for an exact name and does not mark duplicates, unlike
            // the other maps.
            out.byRaw.putIfAbsent(raw, raw);
            String norm = normalizeBoneName(raw);
            if (!norm.isEmpty()) {
                putUnique(out.byNormalized, norm, raw);
            }
            String stripped = normalizeBoneName(stripBonePath(raw));
            if (!stripped.isEmpty()) {
                putUnique(out.byStripped, stripped, raw);
            }
            String compact = compactBoneName(raw);
            if (!compact.isEmpty()) {
                putUnique(out.byCompact, compact, raw);
            }
            // The compact form of the stripped name goes into the same byCompact map, so either
            // form can match.
            String compactStripped = compactBoneName(stripped);
            if (!compactStripped.isEmpty()) {
                putUnique(out.byCompact, compactStripped, raw);
            }
            for (String canonical : BoneNameMatching.canonicalKeys(raw)) {
                putUnique(out.byCanonical, canonical, raw);
            }
        }
        return out;
    }

    /**
     * Non-strict matching tries exact key forms before looser ones: normalized, stripped against
     * stripped, stripped against normalized, canonical keys, then compact candidates. The first
     * unambiguous hit wins, so adding a bone that collides with an existing key can change which
     * tier answers.
     */
    private static String resolveModelBoneName(String sourceName, ModelBoneLookup lookup, boolean strictMmdMatch) {
        if (sourceName == null || sourceName.isBlank() || lookup == null) {
            return sourceName;
        }

        // In mmdMode only the exact and near-exact tiers are used, so no aliases or compact forms
        // are tried.
        if (strictMmdMatch) {
            return resolveModelBoneNameStrict(sourceName, lookup);
        }

        String normalized = normalizeBoneName(sourceName);
        String direct = getUnique(lookup.byNormalized, normalized);
        if (direct != null) {
            return direct;
        }

        String stripped = normalizeBoneName(stripBonePath(sourceName));
        direct = getUnique(lookup.byStripped, stripped);
        if (direct != null) {
            return direct;
        }

        direct = getUnique(lookup.byNormalized, stripped);
        if (direct != null) {
            return direct;
        }

        for (String canonical : BoneNameMatching.canonicalKeys(sourceName)) {
            direct = getUnique(lookup.byCanonical, canonical);
            if (direct != null) {
                return direct;
            }
        }

        // Candidates keep insertion order: the source name, its stripped form, the fixed aliases,
        // then the canonical keys, all run through compactBoneName and deduplicated.
        Set<String> candidates = new LinkedHashSet<>();
        addCandidateCompact(candidates, sourceName);
        addCandidateCompact(candidates, stripped);
        for (String alias : mmdAliases(normalized)) {
            addCandidateCompact(candidates, alias);
        }
        for (String canonical : BoneNameMatching.canonicalKeys(sourceName)) {
            addCandidateCompact(candidates, canonical);
        }
        for (String key : candidates) {
            direct = getUnique(lookup.byCompact, key);
            if (direct != null) {
                return direct;
            }
        }

        if (ENABLE_CONTAINS_FALLBACK) {
            String containsMatch = resolveByContains(candidates, lookup.byCompact);
            if (containsMatch != null) {
                return containsMatch;
            }
        }

        // Returning the source name unchanged lets load still build a channel under the file's own
        // name.
        return sourceName;
    }

    /**
     * An exact raw match is accepted first, even when other bones share the name in normalized
     * form.
     */
    private static String resolveModelBoneNameStrict(String sourceName, ModelBoneLookup lookup) {
        if (sourceName == null || sourceName.isBlank() || lookup == null) {
            return sourceName;
        }
        String direct = lookup.byRaw.get(sourceName);
        if (direct != null && !direct.isBlank()) {
            return direct;
        }

        String normalized = normalizeBoneName(sourceName);
        direct = getUnique(lookup.byNormalized, normalized);
        if (direct != null) {
            return direct;
        }

        String stripped = normalizeBoneName(stripBonePath(sourceName));
        direct = getUnique(lookup.byStripped, stripped);
        if (direct != null) {
            return direct;
        }

        direct = getUnique(lookup.byNormalized, stripped);
        if (direct != null) {
            return direct;
        }

        return sourceName;
    }

    private static String resolveByContains(Set<String> candidates, Map<String, String> targetCompacts) {
        String best = null;
        int bestScore = -1;
        boolean tie = false;
        for (String candidate : candidates) {
            int candidateMin = BoneNameMatching.minContainsMatchLength(candidate);
            if (candidate == null || candidate.length() < candidateMin) {
                continue;
            }
            for (Map.Entry<String, String> e : targetCompacts.entrySet()) {
                String targetKey = e.getKey();
                String targetName = e.getValue();
                if (targetName == null || targetName.isEmpty()) {
                    continue;
                }
                int targetMin = BoneNameMatching.minContainsMatchLength(targetKey);
                if (targetKey == null || targetKey.length() < targetMin) {
                    continue;
                }
                if (targetKey.contains(candidate) || candidate.contains(targetKey)) {
                    int score = Math.min(targetKey.length(), candidate.length());
                    if (score > bestScore) {
                        bestScore = score;
                        best = targetName;
                        tie = false;
                    } else if (score == bestScore && best != null && !best.equals(targetName)) {
                        tie = true;
                    }
                }
            }
        }
        if (bestScore < 2 || tie) {
            return null;
        }
        return best;
    }

    /**
     * Empty compact forms are dropped so they cannot match the lookup.
     */
    private static void addCandidateCompact(Set<String> out, String raw) {
        String compact = compactBoneName(raw);
        if (!compact.isEmpty()) {
            out.add(compact);
        }
    }

    private static String compactBoneName(String s) {
        return BoneNameMatching.compactBoneName(s);
    }

    private static String stripBonePath(String name) {
        return BoneNameMatching.stripBonePath(name);
    }

    /**
     * Produces alias names for the six whole names listed here and for a left or right side
     * character followed by one of four suffixes. Any other name yields an empty list.
     */
    private static List<String> mmdAliases(String normalized) {
        List<String> out = new ArrayList<>();
        if (normalized == null || normalized.isBlank()) {
            return out;
        }

        switch (normalized) {
            case "全ての親" -> {
                out.add("root");
                out.add("master");
            }
            case "センター" -> {
                out.add("center");
                out.add("hips");
                out.add("pelvis");
            }
            case "グルーブ" -> {
                out.add("groove");
                out.add("pelvis");
            }
            case "腰" -> {
                out.add("waist");
                out.add("hips");
                out.add("pelvis");
            }
            case "上半身" -> {
                out.add("upperbody");
                out.add("spine");
                out.add("chest");
            }
            case "下半身" -> {
                out.add("lowerbody");
                out.add("hips");
                out.add("pelvis");
            }
            default -> {
            }
        }

        // Only the first character is examined for the side. The rest of the name must match a
        // suffix exactly, so a left-side name with the ankle suffix yields leftankle and leftfoot.
        if (normalized.startsWith("左") || normalized.startsWith("右")) {
            String side = normalized.startsWith("左") ? "left" : "right";
            String rest = normalized.substring(1);
            switch (rest) {
                case "足" -> {
                    out.add(side + "leg");
                    out.add(side + "thigh");
                    out.add(side + "upleg");
                }
                case "ひざ" -> {
                    out.add(side + "knee");
                    out.add(side + "calf");
                    out.add(side + "leg");
                }
                case "足首" -> {
                    out.add(side + "ankle");
                    out.add(side + "foot");
                }
                case "つま先" -> {
                    out.add(side + "toe");
                    out.add(side + "toebase");
                    out.add(side + "toe1");
                }
                default -> {
                }
            }
        }
        return out;
    }

    /**
     * The first bone to claim a key owns it. A different second bone replaces the value with an
     * empty string, the ambiguity marker; the same bone claiming it again changes nothing.
     */
    private static void putUnique(Map<String, String> map, String key, String value) {
        if (key == null || key.isBlank() || value == null || value.isBlank()) {
            return;
        }
        String prev = map.putIfAbsent(key, value);
        if (prev != null && !prev.equals(value)) {
            map.put(key, "");
        }
    }

    /**
     * Treats a missing key, a blank key and an ambiguous key alike, returning null for each.
     */
    private static String getUnique(Map<String, String> map, String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        String value = map.get(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value;
    }

    /**
     * Expects input sorted by frame and keeps the last key of each run of equal frames. An empty
     * list is returned as-is.
     */
    private static List<BoneFrame> collapseDuplicateFrames(List<BoneFrame> sorted) {
        if (sorted.isEmpty()) {
            return sorted;
        }
        List<BoneFrame> out = new ArrayList<>(sorted.size());
        BoneFrame current = sorted.get(0);
        for (int i = 1; i < sorted.size(); i++) {
            BoneFrame next = sorted.get(i);
            if (next.frame == current.frame) {
                // Prefer latest key for identical frame times.
                current = next;
            } else {
                out.add(current);
                current = next;
            }
        }
        out.add(current);
        return out;
    }

    /**
     * Strips the last extension: dance.vmd gives dance. A name that starts with a dot, such as
     * .vmd, or has no dot, is kept whole.
     */
    private static String animationNameFromPath(Path path) {
        String filename = path.getFileName().toString();
        int dot = filename.lastIndexOf('.');
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    private static String normalizeBoneName(String s) {
        return BoneNameMatching.normalizeBoneName(s);
    }

    /**
     * Always consumes exactly byteCount bytes, whatever the string length, so fixed-width fields
     * stay aligned.
     */
    private static String readFixedString(ByteBuffer bb, int byteCount) throws IOException {
        if (bb.remaining() < byteCount) {
            throw new IOException("Unexpected EOF while reading fixed-length string.");
        }
        byte[] bytes = new byte[byteCount];
        bb.get(bytes);
        int len = 0;
        // The text ends at the first zero byte. Bytes after it are ignored.
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        if (len == 0) {
            return "";
        }
        String s;
        // If the Shift_JIS decode throws, the same bytes are decoded as UTF-8 instead.
        try {
            s = new String(bytes, 0, len, SHIFT_JIS);
        } catch (Exception ignored) {
            s = new String(bytes, 0, len, StandardCharsets.UTF_8);
        }
        return s.replace('\0', ' ').trim();
    }

    /**
     * Mirrors a rotation across the XY plane by conjugating its matrix with a Z flip. A rotation
     * about Z comes out unchanged, while rotations about X or Y reverse direction. Null input and
     * degenerate results both yield identity.
     */
    public static Quaternionf convertInvZRotation(Quaternionf src) {
        if (src == null) {
            return new Quaternionf();
        }

        // M' = Tz * M * Tz, with Tz = diag(1,1,-1).
        Matrix4f invZ = new Matrix4f().scaling(1.0f, 1.0f, -1.0f);
        Matrix4f rot = new Matrix4f().rotation(src);
        Matrix4f converted = new Matrix4f(invZ).mul(rot).mul(invZ);
        // The product is still a pure rotation, because the two Z flips cancel in the determinant,
        // so reading the rotation from the matrix is valid.
        Quaternionf out = converted.getUnnormalizedRotation(new Quaternionf());
        if (!Float.isFinite(out.x) || !Float.isFinite(out.y) || !Float.isFinite(out.z) || !Float.isFinite(out.w) || out.lengthSquared() < 1.0e-8f) {
            return new Quaternionf();
        }
        return out.normalize();
    }

    /**
     * One bone key as read from the file, before sorting and before any bind pose offset. frame
     * holds the unsigned 32-bit frame number.
     */
    private static final class BoneFrame {
        final long frame;
        final Vector3f position;
        final Quaternionf rotation;
        final FBXAnimation.VmdBezier txBezier;
        final FBXAnimation.VmdBezier tyBezier;
        final FBXAnimation.VmdBezier tzBezier;
        final FBXAnimation.VmdBezier rotBezier;

        BoneFrame(long frame, Vector3f position, Quaternionf rotation,
                  FBXAnimation.VmdBezier txBezier,
                  FBXAnimation.VmdBezier tyBezier,
                  FBXAnimation.VmdBezier tzBezier,
                  FBXAnimation.VmdBezier rotBezier) {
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

    /**
     * One IK enabled state for one IK name at one frame.
     */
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

    /**
     * UNKNOWN marks names that are ambiguous or have no side, and buildIkTrackForSide returns null
     * for it.
     */
    private enum IkSide {
        LEFT,
        RIGHT,
        UNKNOWN
    }

    /**
     * A model bone's local transform split into translation, normalized rotation and non-zero
     * scale.
     */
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

    /**
     * Maps from each key form to the real model bone name. An empty value means the key is
     * ambiguous.
     */
    private static final class ModelBoneLookup {
        /**
         * Keyed by the exact bone name; used only by the strict resolver.
         */
        final Map<String, String> byRaw = new LinkedHashMap<>();
        final Map<String, String> byNormalized = new LinkedHashMap<>();
        final Map<String, String> byStripped = new LinkedHashMap<>();
        /**
         * Holds compact forms of both the full name and the stripped name.
         */
        final Map<String, String> byCompact = new LinkedHashMap<>();
        final Map<String, String> byCanonical = new LinkedHashMap<>();
    }
}
