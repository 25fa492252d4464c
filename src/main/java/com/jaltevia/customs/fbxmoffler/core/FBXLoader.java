/*
 * Turns a model file into plain Java data through LWJGL's Assimp binding, and separately pulls
 * material texture paths or embedded texture images out of the same kind of file. load imports the
 * scene, then buildModel runs in a fixed order: bone offsets from every mesh, a depth-first node
 * walk that keeps only nodes named as bones, per-mesh geometry flattened to one vertex per
 * triangle corner with skin weights, then animation keys. Every value is copied into Java objects
 * before the native scene is released, so nothing returned points into Assimp memory. Each of the
 * three importing methods holds ASSIMP_IMPORT_LOCK around its own import and release.
 */
package com.jaltevia.customs.fbxmoffler.core;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.assimp.AIAnimation;
import org.lwjgl.assimp.AIBone;
import org.lwjgl.assimp.AIFace;
import org.lwjgl.assimp.AIMaterial;
import org.lwjgl.assimp.AIMatrix4x4;
import org.lwjgl.assimp.AIMesh;
import org.lwjgl.assimp.AINode;
import org.lwjgl.assimp.AINodeAnim;
import org.lwjgl.assimp.AIQuatKey;
import org.lwjgl.assimp.AIQuaternion;
import org.lwjgl.assimp.AIScene;
import org.lwjgl.assimp.AIString;
import org.lwjgl.assimp.AITexel;
import org.lwjgl.assimp.AITexture;
import org.lwjgl.assimp.AIVector3D;
import org.lwjgl.assimp.AIVectorKey;
import org.lwjgl.assimp.AIVertexWeight;
import org.lwjgl.assimp.Assimp;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Loads FBX files into engine-agnostic {@link FBXModel} objects using LWJGL Assimp.
 *
 * <h2>Bone offset resolution</h2>
 * Assimp stores each mesh's per-bone offset matrices separately in
 * {@code aiMesh.mBones[i]->mOffsetMatrix}. The offset for a bone is
 * looked up by node name, not by array order, so it is independent of the
 * iteration order. Avoids loader-specific metadata properties.
 */
public final class FBXLoader {

    // ── Assimp import flags ───────────────────────────────────────────────────
    private static final Object ASSIMP_IMPORT_LOCK = new Object();
    /**
     * Triangulate matters most here: extractMesh reads exactly three indices per face, so without
     * it polygons would lose corners. GenNormals fills normals when the file has none, and FlipUVs
     * flips the V coordinate at import time, so nothing downstream flips it again.
     */
    private static final int IMPORT_FLAGS = Assimp.aiProcess_CalcTangentSpace | Assimp.aiProcess_Triangulate
            | Assimp.aiProcess_GenNormals | Assimp.aiProcess_FlipUVs;

    /**
     * Only static methods exist, so no instance is ever made.
     */
    private FBXLoader() { }

    // ── Primary API ───────────────────────────────────────────────────────────

    /**
     * Loads an FBX file from disk and returns a fully-populated {@link FBXModel}.
     *
     * @param fbxPath path to the .fbx file
     * @return populated {@link FBXModel}; never {@code null}
     * @throws IOException if Assimp cannot import the file
     */
    public static FBXModel load(Path fbxPath) throws IOException {
        // Runs before any Assimp call, so the native functions are bound before aiImportFile is
        // reached.
        NativeLibraryLoader.ensureAssimpLoaded();
        String pathStr = fbxPath.toAbsolutePath().toString();
        FBXMoffler.LOGGER.info("[FBXMoffler] Loading: {}", pathStr);

        // Imports are serialised, and aiGetErrorString reports the last error, so reading it
        // inside the lock keeps the message paired with this failed import.
        synchronized (ASSIMP_IMPORT_LOCK) {
            AIScene scene = Assimp.aiImportFile(pathStr, IMPORT_FLAGS);
            if (scene == null) {
                throw new IOException(
                        "Assimp failed on '" + fbxPath.getFileName() + "': " + Assimp.aiGetErrorString());
            }
            // An incomplete scene is only logged, not rejected; the model is still built and may
            // come back with zero meshes but usable animations.
            if ((scene.mFlags() & Assimp.AI_SCENE_FLAGS_INCOMPLETE) != 0) {
                // Animation-only FBX files may load as INCOMPLETE.
                FBXMoffler.LOGGER.warn(
                        "[FBXMoffler] '{}' loaded with INCOMPLETE flag (animation-only file?)",
                        fbxPath.getFileName());
            }
            try {
                return buildModel(scene, fbxPath.getFileName().toString());
            } finally {
                // Releases the native scene even if buildModel throws; this is safe for the
                // returned model because buildModel copies every name, matrix and key into Java
                // objects first.
                Assimp.aiReleaseImport(scene);
            }
        }
    }

    // ── Model construction ────────────────────────────────────────────────────

    private static FBXModel buildModel(AIScene scene, String name) {

        // Step 1 — collect per-bone offset matrices from all mesh bone arrays.
        // aiBone.mOffsetMatrix is the inverse-bind-pose matrix (model-space → bone-space).
        Map<String, Matrix4f> boneOffsets = new LinkedHashMap<>();
        // Offsets must be gathered before the walk, because walkNode decides which nodes are bones
        // purely by whether their name is a key of this map.
        collectBoneOffsets(scene, boneOffsets);

        // Step 2 — walk the node hierarchy depth-first to build the bone array.
        // Only nodes whose names appear in boneOffsets become skeleton bones.
        Bone[] bones = buildSkeleton(scene, boneOffsets);

        // Name-to-index lookup used by extractMesh to turn each Assimp bone name into a skeleton
        // slot; bones absent from the hierarchy have no entry here.
        Map<String, Integer> boneIndexMap = new HashMap<>(bones.length * 2);
        for (Bone b : bones) boneIndexMap.put(b.name, b.index);

        // Step 3 — extract meshes (vertices, normals, UVs, bone weights, indices)
        FBXMesh[] meshes = extractMeshes(scene, boneIndexMap);

        // Step 4 — extract animation clips
        Map<String, FBXAnimation> animations = extractAnimations(scene);

        // Step 5 — global inverse transform from the root node
        Matrix4f globalInverse = aiMat4ToMatrix4f(scene.mRootNode().mTransformation()).invert();

        FBXMoffler.LOGGER.info(
                "[FBXMoffler] {} — meshes={} bones={} animations={}",
                name, meshes.length, bones.length, animations.size());

        // FBXModel wraps animations in an unmodifiable view and builds its own name-to-index map
        // from the same bone array.
        return new FBXModel(name, meshes, bones, animations, globalInverse);
    }

    // ── Bone offset collection ────────────────────────────────────────────────

    /**
     * Iterates all meshes and collects aiBone.mOffsetMatrix for every bone by name.
     */
    private static void collectBoneOffsets(AIScene scene, Map<String, Matrix4f> out) {
        int meshCount = scene.mNumMeshes();
        PointerBuffer meshes = scene.mMeshes();

        for (int m = 0; m < meshCount; m++) {
            // Meshes are read in scene order, and a bone name seen in several meshes keeps the
            // matrix from the lowest-numbered mesh.
            AIMesh mesh = AIMesh.create(meshes.get(m));
            int numBones = mesh.mNumBones();
            if (numBones == 0) continue;

            // The raw accessor is used so a null bone array shows up as null instead of failing
            // inside the wrapper.
            PointerBuffer boneBuf = AIMesh.nmBones(mesh.address());
            if (boneBuf == null) {
                FBXMoffler.LOGGER.debug("[FBXMoffler] Mesh {} reports bones but has null bone pointer; skipping.", m);
                continue;
            }

            for (int b = 0; b < numBones; b++) {
                // createSafe yields null for a zero pointer, which is skipped rather than
                // dereferenced.
                AIBone bone = AIBone.createSafe(boneBuf.get(b));
                if (bone == null) continue;
                // This name must equal a node name for the bone to reach the skeleton; walkNode
                // matches them exactly.
                String boneName = bone.mName().dataString();
                // Use putIfAbsent: first occurrence of a bone name wins
                out.putIfAbsent(boneName, aiMat4ToMatrix4f(bone.mOffsetMatrix()));
            }
        }
    }

    // ── Skeleton ──────────────────────────────────────────────────────────────

    private static Bone[] buildSkeleton(AIScene scene, Map<String, Matrix4f> boneOffsets) {
        List<Bone> ordered = new ArrayList<>();
        // Starting with parent index -1 makes the first bone found on each branch a root bone.
        walkNode(scene.mRootNode(), -1, boneOffsets, ordered);
        return ordered.toArray(new Bone[0]);
    }

    /**
     * Depth-first traversal of the Assimp scene graph.
     * Nodes whose names appear in {@code boneOffsets} become skeleton bones.
     * Their {@code localTransform} is set from the Assimp node transform.
     */
    private static void walkNode(AINode node, int parentIdx,
                                         Map<String, Matrix4f> boneOffsets, List<Bone> out) {
        String nodeName = node.mName().dataString();
        // Non-bone nodes pass their parent's index straight through, so a bone under a chain of
        // plain nodes attaches to its nearest bone ancestor. Example: Root, then Armature, then
        // Hips, then Spine gives Hips index 0 with parent -1 and Spine index 1 with parent 0.
        int thisIdx = parentIdx;

        if (boneOffsets.containsKey(nodeName)) {
            // The index is the list position at insertion, and parents are added before their
            // children, so every parentIndex is lower than its bone's index.
            thisIdx = out.size();
            Bone bone = new Bone(nodeName, thisIdx, boneOffsets.get(nodeName));
            bone.parentIndex = parentIdx;
            // Set localTransform from Assimp node transformation (bind pose)
            bone.localTransform.set(aiMat4ToMatrix4f(node.mTransformation()));
            // Added before recursing into children so that the children receive this bone's index
            // as their parent.
            out.add(bone);
        }

        // Leaf nodes skip reading the children pointer entirely.
        int nc = node.mNumChildren();
        if (nc > 0) {
            PointerBuffer ch = node.mChildren();
            for (int c = 0; c < nc; c++)
                walkNode(AINode.create(ch.get(c)), thisIdx, boneOffsets, out);
        }
    }

    // ── Meshes ────────────────────────────────────────────────────────────────

    private static FBXMesh[] extractMeshes(AIScene scene, Map<String, Integer> boneIndexMap) {
        // The output array keeps scene mesh order, so out[m] matches Assimp mesh m.
        int n = scene.mNumMeshes();
        PointerBuffer ptrs = scene.mMeshes();
        FBXMesh[] out = new FBXMesh[n];
        for (int m = 0; m < n; m++)
            out[m] = extractMesh(AIMesh.create(ptrs.get(m)), boneIndexMap);
        return out;
    }

    /**
     * Builds skin data per original vertex first, then expands every triangle corner into its own
     * output vertex, copying position, normal, UV and the four bone slots. The output is
     * non-indexed: the index array is simply 0, 1, 2 and so on.
     */
    private static FBXMesh extractMesh(AIMesh aiMesh, Map<String, Integer> boneIndexMap) {

        // ── Per-vertex bone weight accumulation ───────────────────────────────
        int origVc = aiMesh.mNumVertices();
        // Layout is vertex-major: the influences of vertex vi occupy entries vi*4 to vi*4+3 when
        // BONES_PER_VERTEX is 4.
        int[]   origBoneIds = new int[origVc * FBXMesh.BONES_PER_VERTEX];
        float[] origBoneWts = new float[origVc * FBXMesh.BONES_PER_VERTEX];
        // Counts filled influence slots per vertex; it stops growing at BONES_PER_VERTEX.
        int[]   slotUsed    = new int[origVc];

        int nb = aiMesh.mNumBones();
        if (nb > 0) {
            PointerBuffer bp = AIMesh.nmBones(aiMesh.address());
            if (bp == null) {
                FBXMoffler.LOGGER.debug("[FBXMoffler] Mesh '{}' reports bones but has null bone pointer; ignoring weights.",
                        aiMesh.mName().dataString());
            } else {
                for (int b = 0; b < nb; b++) {
                    AIBone bone = AIBone.createSafe(bp.get(b));
                    if (bone == null) continue;
                    String boneName = bone.mName().dataString();
                    // Null when the bone's name matched no node during the skeleton walk; that
                    // bone's weights are dropped.
                    Integer skelIdx = boneIndexMap.get(boneName);
                    if (skelIdx == null) {
                        FBXMoffler.LOGGER.warn("[FBXMoffler] Bone '{}' missing from skeleton", boneName);
                        continue;
                    }
                    int wn = bone.mNumWeights();
                    // Reads the weight array pointer directly, so a zero pointer is caught before
                    // a buffer is wrapped around it.
                    long weightsPtr = MemoryUtil.memGetAddress(bone.address() + AIBone.MWEIGHTS);
                    if (wn <= 0 || weightsPtr == 0) continue;
                    AIVertexWeight.Buffer wts = AIVertexWeight.create(weightsPtr, wn);
                    // Caps the loop at what the wrapped buffer can actually supply.
                    int wLimit = Math.min(wn, wts.remaining());
                    for (int w = 0; w < wLimit; w++) {
                        AIVertexWeight vw = wts.get(w);
                        int vi = vw.mVertexId();
                        // Vertex ids outside this mesh are ignored instead of writing past the
                        // arrays.
                        if (vi < 0 || vi >= origVc) continue;
                        int slot = slotUsed[vi];
                        // Slots fill in the order bones and weights are visited, so a fifth
                        // influence is dropped whatever its size; the first four kept are not
                        // necessarily the largest.
                        if (slot < FBXMesh.BONES_PER_VERTEX) {
                            origBoneIds[vi * FBXMesh.BONES_PER_VERTEX + slot] = skelIdx;
                            origBoneWts[vi * FBXMesh.BONES_PER_VERTEX + slot] = vw.mWeight();
                            slotUsed[vi]++;
                        }
                    }
                }
            }
        }
        // Normalise weights so each vertex sums to 1
        for (int i = 0; i < origVc; i++) {
            // Example: kept weights 0.6 and 0.3 sum to 0.9 and become about 0.667 and 0.333;
            // weights already summing to 1 are unchanged.
            float sum = 0;
            for (int s = 0; s < FBXMesh.BONES_PER_VERTEX; s++)
                sum += origBoneWts[i * FBXMesh.BONES_PER_VERTEX + s];
            // Near-zero totals cannot be divided safely, so slot 0 gets weight 1 and the vertex
            // follows whatever id sits there, which stays 0 when no influence was recorded.
            if (sum > 1e-5f)
                for (int s = 0; s < FBXMesh.BONES_PER_VERTEX; s++)
                    origBoneWts[i * FBXMesh.BONES_PER_VERTEX + s] /= sum;
            else
                origBoneWts[i * FBXMesh.BONES_PER_VERTEX] = 1f; // fallback to bone 0
        }

        // ── Flatten triangles into per-triangle-vertex buffers ────────────────
        AIVector3D.Buffer posB  = aiMesh.mVertices();
        // Null when the mesh has no normals; the output normals then stay zero-filled.
        AIVector3D.Buffer normB = aiMesh.mNormals();
        // Only UV set 0 is read, and only its x and y; null leaves the output UVs zero.
        AIVector3D.Buffer uvB   = aiMesh.mTextureCoords(0);
        // Faces with fewer than three indices (lines, points) are skipped; the rest are read as
        // triangles.
        int fc = aiMesh.mNumFaces();
        AIFace.Buffer faceB = aiMesh.mFaces();

        // Upper bound assuming every face yields a triangle; the arrays are trimmed afterwards if
        // some faces are skipped.
        int outVc = fc * 3;
        float[] verts    = new float[outVc * 3];
        float[] norms    = new float[outVc * 3];
        float[] uvs      = new float[outVc * 2];
        int[]   boneIds  = new int[outVc * FBXMesh.BONES_PER_VERTEX];
        float[] boneWts  = new float[outVc * FBXMesh.BONES_PER_VERTEX];
        int[]   idx      = new int[outVc];

        // Running count of written corners; it is both the write position and the final vertex
        // count.
        int out = 0;
        for (int f = 0; f < fc; f++) {
            IntBuffer ib = faceB.get(f).mIndices();
            // Faces with fewer than three indices are skipped; on a face with more, only its first
            // three are read.
            if (ib.remaining() < 3) continue;
            for (int k = 0; k < 3; k++) {
                int vi = ib.get(k);
                AIVector3D p = posB.get(vi);
                verts[out*3]   = p.x(); verts[out*3+1] = p.y(); verts[out*3+2] = p.z();
                if (normB != null) { AIVector3D n = normB.get(vi); norms[out*3]=n.x(); norms[out*3+1]=n.y(); norms[out*3+2]=n.z(); }
                if (uvB   != null) { AIVector3D u = uvB.get(vi);   uvs[out*2]=u.x(); uvs[out*2+1]=u.y(); }
                // Copies the vertex's four bone slots, so every corner sharing a source vertex
                // carries identical skin data.
                System.arraycopy(origBoneIds, vi*FBXMesh.BONES_PER_VERTEX, boneIds, out*FBXMesh.BONES_PER_VERTEX, FBXMesh.BONES_PER_VERTEX);
                System.arraycopy(origBoneWts, vi*FBXMesh.BONES_PER_VERTEX, boneWts, out*FBXMesh.BONES_PER_VERTEX, FBXMesh.BONES_PER_VERTEX);
                // An identity index, since each corner already has its own vertex entry.
                idx[out] = out;
                out++;
            }
        }

        // Example: 10 faces where 2 are lines gives capacity 30 but 24 written corners, so every
        // array is cut to 24 vertices.
        if (out < outVc) {
            verts   = Arrays.copyOf(verts, out * 3);
            norms   = Arrays.copyOf(norms, out * 3);
            uvs     = Arrays.copyOf(uvs, out * 2);
            boneIds = Arrays.copyOf(boneIds, out * FBXMesh.BONES_PER_VERTEX);
            boneWts = Arrays.copyOf(boneWts, out * FBXMesh.BONES_PER_VERTEX);
            idx     = Arrays.copyOf(idx, out);
        }

        // The material index is passed through unchanged and is the same slot number used as a key
        // by the texture extraction methods.
        return new FBXMesh(aiMesh.mName().dataString(), aiMesh.mMaterialIndex(),
                verts, norms, uvs, boneIds, boneWts, idx);
    }

    // ── Animations ────────────────────────────────────────────────────────────

    private static Map<String, FBXAnimation> extractAnimations(AIScene scene) {
        // Insertion order follows the scene's animation order.
        int n = scene.mNumAnimations();
        Map<String, FBXAnimation> out = new LinkedHashMap<>(n);
        if (n == 0) return out;
        PointerBuffer ptrs = scene.mAnimations();
        for (int i = 0; i < n; i++) {
            FBXAnimation anim = extractAnimation(AIAnimation.create(ptrs.get(i)));
            // Two clips with the same name collapse into one entry holding the later clip, at the
            // earlier one's position.
            out.put(anim.name, anim);
        }
        return out;
    }

    /**
     * Channels are keyed by node name, so a later channel for the same node replaces the earlier
     * one.
     */
    private static FBXAnimation extractAnimation(AIAnimation ai) {
        int numCh = ai.mNumChannels();
        Map<String, FBXAnimation.BoneChannel> channels = new LinkedHashMap<>(numCh);
        PointerBuffer chPtrs = ai.mChannels();
        for (int c = 0; c < numCh; c++) {
            AINodeAnim nc = AINodeAnim.create(chPtrs.get(c));
            channels.put(nc.mNodeName().dataString(), extractBoneChannel(nc));
        }
        // Duration and ticks per second are kept in Assimp's units, not converted to seconds.
        double duration = ai.mDuration();
        // A zero or negative duration is replaced by the latest final key time found across all
        // channels.
        if (duration <= 0) duration = FBXLoader.inferDurationFromChannels(channels);
        return new FBXAnimation(ai.mName().dataString(), duration, ai.mTicksPerSecond(), channels);
    }

    /**
     * Copies every key into JOML objects and plain arrays so the channel outlives the native
     * scene; position, rotation and scale keys keep separate times and may differ in count.
     */
    private static FBXAnimation.BoneChannel extractBoneChannel(AINodeAnim nc) {
        int np = nc.mNumPositionKeys();
        double[] pt = new double[np]; Vector3f[] pv = new Vector3f[np];
        AIVectorKey.Buffer pk = nc.mPositionKeys();
        for (int i = 0; i < np; i++) { AIVectorKey k=pk.get(i); pt[i]=k.mTime(); pv[i]=new Vector3f(k.mValue().x(),k.mValue().y(),k.mValue().z()); }

        int nr = nc.mNumRotationKeys();
        double[] rt = new double[nr]; Quaternionf[] rv = new Quaternionf[nr];
        AIQuatKey.Buffer rk = nc.mRotationKeys();
        // Assimp quaternions are passed to JOML in x, y, z, w order as its constructor expects.
        for (int i = 0; i < nr; i++) { AIQuatKey k=rk.get(i); rt[i]=k.mTime(); AIQuaternion q=k.mValue(); rv[i]=new Quaternionf(q.x(),q.y(),q.z(),q.w()); }

        int ns = nc.mNumScalingKeys();
        double[] st = new double[ns]; Vector3f[] sv = new Vector3f[ns];
        AIVectorKey.Buffer sk = nc.mScalingKeys();
        for (int i = 0; i < ns; i++) { AIVectorKey k=sk.get(i); st[i]=k.mTime(); sv[i]=new Vector3f(k.mValue().x(),k.mValue().y(),k.mValue().z()); }

        return new FBXAnimation.BoneChannel(pt, pv, rt, rv, st, sv);
    }

    /**
     * Example: one channel's positions end at 30 and its rotations at 45, another ends at 20, so
     * the result is 45; no keys anywhere gives 0.
     */
    private static double inferDurationFromChannels(Map<String, FBXAnimation.BoneChannel> channels) {
        double max = 0.0;
        if (channels == null || channels.isEmpty()) return max;
        for (FBXAnimation.BoneChannel channel : channels.values()) {
            if (channel == null) continue;
            max = Math.max(max, lastTime(channel.positionTimes));
            max = Math.max(max, lastTime(channel.rotationTimes));
            max = Math.max(max, lastTime(channel.scaleTimes));
        }
        return max;
    }

    /**
     * Takes the final entry, which is the largest time only when the keys are in ascending order.
     */
    private static double lastTime(double[] times) {
        if (times == null || times.length == 0) return 0.0;
        return times[times.length - 1];
    }

    // ── Matrix conversion ─────────────────────────────────────────────────────

    /** Converts an Assimp row-major matrix to a column-major JOML {@link Matrix4f} */
    private static Matrix4f aiMat4ToMatrix4f(AIMatrix4x4 m) {
        // JOML's sixteen-float constructor takes columns, so each group of four passes one Assimp
        // column. Example: Assimp keeps translation in a4, b4 and c4, which land in the last
        // column where JOML stores translation.
        return new Matrix4f(
                m.a1(), m.b1(), m.c1(), m.d1(),
                m.a2(), m.b2(), m.c2(), m.d2(),
                m.a3(), m.b3(), m.c3(), m.d3(),
                m.a4(), m.b4(), m.c4(), m.d4());
    }

    /**
     * Unit-scale factor of the model; currently always {@code 1.0}.
     *
     * @param modelPath path to the .fbx file
     * @return {@code 1.0}
     */
    public static float readUnitScaleFactor(Path modelPath) {
        // Relies on core model transforms (bone offsets, node transforms, keyframes)
        // instead of loader-specific metadata keys.
        return 1.0f;
    }

    // ── Material texture extraction ───────────────────────────────────────────

    /**
     * Extracts the diffuse texture path declared in each material slot of an FBX file
     * using {@code aiGetMaterialTexture}.
     *
     * @param modelPath path to the .fbx file
     * @return ordered map from material slot index → texture path as stored in the FBX,
     *         or an empty map if no texture paths are found or the file cannot be parsed
     */
    public static Map<Integer, String> extractMaterialTextures(Path modelPath) {
        // Keys are material slot indices; a slot with no diffuse path gets no entry.
        Map<Integer, String> result = new LinkedHashMap<>();

        try {
            NativeLibraryLoader.ensureAssimpLoaded();

            synchronized (ASSIMP_IMPORT_LOCK) {
                // Use NO post-processing flags — just parse, don't transform geometry
                AIScene scene = Assimp.aiImportFile(modelPath.toAbsolutePath().toString(), 0);
                // Returning here needs no release, because no scene was created.
                if (scene == null) return result;

                try {
                int numMats = scene.mNumMaterials();
                // Early return still releases the scene through the finally below.
                if (numMats == 0 || scene.mMaterials() == null) return result;

                    try (MemoryStack stack = MemoryStack.stackPush()) {
                        // One string buffer on the stack is reused for every material and freed
                        // when the stack frame closes.
                        AIString texPath = AIString.malloc(stack);

                        for (int i = 0; i < numMats; i++) {
                            AIMaterial mat = AIMaterial.create(scene.mMaterials().get(i));

                            // Only the first diffuse texture of each material is asked for; the
                            // nulls skip the optional mapping, UV, blend, op and map mode outputs.
                            int ret = Assimp.aiGetMaterialTexture(mat, Assimp.aiTextureType_DIFFUSE, 0,
                                    texPath,
                                    (IntBuffer) null, // mapping mode
                                    null,
                                    null,
                                    null,
                                    null,
                                    null);

                            if (ret == Assimp.aiReturn_SUCCESS) {
                                String raw = texPath.dataString();
                                // The path is stored exactly as written in the file, relative or
                                // absolute, with blank paths left out.
                                if (!raw.isBlank()) {
                                    result.put(i, raw);
                                }
                            }
                        }
                    }
                } finally {
                    // Always release the import on every exit path
                    Assimp.aiReleaseImport(scene);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the map is still returned, holding whatever entries were
            // added before the exception.
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not extract material textures from {}: {}",
                    modelPath.getFileName(), e.getMessage());
        }

        return result;
    }

    /**
     * Extracts textures embedded directly in the FBX as Assimp embedded texture blobs.
     *
     * <p>Each returned map entry points to a file written into {@code outputDir}.
     * The value is a filename relative to {@code outputDir} (e.g. {@code embedded_0.png}).</p>
     *
     * <p>Materials that reference embedded textures using {@code *index} paths are
     * mapped to their extracted filenames in the result.</p>
     */
    public static Map<Integer, String> extractEmbeddedMaterialTextures(Path modelPath, Path outputDir) {
        // Keys are material slots; values are file names inside outputDir, not full paths.
        Map<Integer, String> result = new LinkedHashMap<>();

        try {
            NativeLibraryLoader.ensureAssimpLoaded();

            synchronized (ASSIMP_IMPORT_LOCK) {
                AIScene scene = Assimp.aiImportFile(modelPath.toAbsolutePath().toString(), 0);
                if (scene == null) return result;

                try {
                    int numTextures = scene.mNumTextures();
                    // Both embedded textures and materials are required, since only material
                    // references produce entries.
                    if (numTextures == 0 || scene.mTextures() == null) return result;
                    if (scene.mNumMaterials() == 0 || scene.mMaterials() == null) return result;

                    // Creates the output folder only after the file is known to contain embedded
                    // textures.
                    Files.createDirectories(outputDir);

                    // Indexed by embedded texture number; an entry stays null when
                    // writeEmbeddedTexture produced no file.
                    String[] extractedFiles = new String[numTextures];
                    PointerBuffer texturePtrs = scene.mTextures();

                    for (int i = 0; i < numTextures; i++) {
                        AITexture tex = AITexture.create(texturePtrs.get(i));
                        // Every embedded texture is written, including ones no material refers to,
                        // and existing files of the same name are overwritten.
                        extractedFiles[i] = writeEmbeddedTexture(tex, i, outputDir);
                    }

                    try (MemoryStack stack = MemoryStack.stackPush()) {
                        int numMats = scene.mNumMaterials();
                        AIString texPath = AIString.malloc(stack);

                        for (int m = 0; m < numMats; m++) {
                            AIMaterial mat = AIMaterial.create(scene.mMaterials().get(m));
                            int ret = Assimp.aiGetMaterialTexture(mat, Assimp.aiTextureType_DIFFUSE, 0,
                                    texPath,
                                    (IntBuffer) null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null);

                            if (ret == Assimp.aiReturn_SUCCESS) {
                                // Paths not of the form star-number give -1 and the material gets
                                // no entry.
                                int embeddedIdx = parseEmbeddedTextureIndex(texPath.dataString());
                                // Guards against a material pointing at a texture number the scene
                                // does not have.
                                if (embeddedIdx >= 0 && embeddedIdx < extractedFiles.length) {
                                    String fileName = extractedFiles[embeddedIdx];
                                    if (fileName != null && !fileName.isBlank()) {
                                        result.put(m, fileName);
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Runs on every path after a successful import, including the early returns
                    // above.
                    Assimp.aiReleaseImport(scene);
                }
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not extract embedded textures from {}: {}",
                    modelPath.getFileName(), e.getMessage());
        }

        return result;
    }

    /**
     * Parses Assimp embedded texture material paths of the form {@code *index}.
     */
    private static int parseEmbeddedTextureIndex(String rawPath) {
        // Examples: "*3" gives 3, " *12abc" gives 12 after trimming, while "*", "tex.png" and null
        // give -1.
        if (rawPath == null) return -1;
        String s = rawPath.trim();
        if (!s.startsWith("*")) return -1;

        int end = 1;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        // Only a star with no digits after it reaches this check with end still 1.
        if (end <= 1) return -1;

        try {
            // A digit run too long for an int throws here and is turned into -1.
            return Integer.parseInt(s.substring(1, end));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Writes one embedded texture blob to {@code outputDir}, returning the produced filename.
     */
    private static String writeEmbeddedTexture(AITexture tex, int index, Path outputDir) throws IOException {
        if (tex == null) return null;

        // A height of 0 marks a compressed image stored as raw file bytes; any other height means
        // an uncompressed texel grid of width by height.
        if (tex.mHeight() == 0) {
            ByteBuffer dataBuf = tex.pcDataCompressed();
            if (dataBuf == null || !dataBuf.hasRemaining()) return null;

            String ext = inferCompressedTextureExtension(tex);
            String outName = "embedded_" + index + "." + ext;
            Path outPath = outputDir.resolve(outName);

            // Copies through a duplicate so the native buffer's own position is left untouched.
            ByteBuffer dup = dataBuf.duplicate();
            byte[] bytes = new byte[dup.remaining()];
            dup.get(bytes);
            Files.write(outPath, bytes);
            return outName;
        }

        int w = tex.mWidth();
        int h = tex.mHeight();
        if (w <= 0 || h <= 0) return null;

        // Texels are read row by row, so entry y*w+x is pixel (x, y).
        AITexel.Buffer texels = tex.pcData();
        if (texels == null) return null;

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                AITexel p = texels.get(y * w + x);
                // Java bytes are signed, so a channel value of 200 would read as -56 without this
                // unsigned conversion.
                int r = Byte.toUnsignedInt(p.r());
                int g = Byte.toUnsignedInt(p.g());
                int b = Byte.toUnsignedInt(p.b());
                int a = Byte.toUnsignedInt(p.a());
                // Example: alpha 255, red 200, green 0 and blue 0 pack to 0xFFC80000.
                int argb = (a << 24) | (r << 16) | (g << 8) | b;
                image.setRGB(x, y, argb);
            }
        }

        // Uncompressed texels are always re-encoded as PNG regardless of any format hint.
        String outName = "embedded_" + index + ".png";
        ImageIO.write(image, "png", outputDir.resolve(outName).toFile());
        return outName;
    }

    private static String inferCompressedTextureExtension(AITexture tex) {
        // Prefer the format hint, then the embedded filename's extension.
        String hint = normalizeExtension(tex.achFormatHintString());
        // The format hint wins when it names a known extension; otherwise the stored file name's
        // extension is tried.
        if (hint != null) return hint;

        String filename = tex.mFilename().dataString();
        int dot = filename.lastIndexOf('.');
        // Requires at least one character after the dot, so "name." is not treated as having an
        // extension.
        if (dot >= 0 && dot < filename.length() - 1) {
            hint = normalizeExtension(filename.substring(dot + 1));
            if (hint != null) return hint;
        }

        // Used when neither source names a known image type, so the bytes are still written.
        return "bin";
    }

    private static String normalizeExtension(String ext) {
        if (ext == null) return null;
        // Locale.ROOT keeps lower-casing the same in every default locale.
        String e = ext.trim().toLowerCase(Locale.ROOT);
        if (e.isEmpty()) return null;
        // Example: ".PNG" becomes "png", while "tif" or an empty string gives null.
        if (e.startsWith(".")) e = e.substring(1);
        return switch (e) {
            case "png", "jpg", "jpeg", "bmp", "tga", "dds", "ktx", "webp" -> e;
            default -> null;
        };
    }
}
