/*
 * Holds a model's skeleton nodes, IK solvers and morphs, drives one animation frame through them,
 * then writes the resulting transforms into the bones of the wrapped FBXModel. Subclasses register
 * content through addNode, addIkSolver and addMorph, which keep each list and its name map in
 * step, and they supply the morph and node passes. updateAllAnimation runs the per-frame sequence,
 * and initializeAnimation returns everything to rest. Nodes and bones are paired purely by list
 * index in both directions, so node i is written to bone i. Under the UBO/VAO render mode, globals
 * are recomputed by a cached parent-first pass before the write-back.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.PresetRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.render.PresetRenderGlProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class MMDModel {
    private final Path sourcePath;
    private final FBXModel baseModel;
    /**
     * Owned by this model and stepped only while clothingSimulationEnabled is true.
     */
    private final MMDPhysics physics = new MMDPhysics();
    private boolean clothingSimulationEnabled = true;

    protected final List<MMDNode> nodes = new ArrayList<>();
    protected final List<MMDIkSolver> ikSolvers = new ArrayList<>();
    protected final List<MMDMorph> morphs = new ArrayList<>();

    protected final Map<String, MMDNode> nodeByName = new LinkedHashMap<>();
    protected final Map<String, MMDIkSolver> ikByName = new LinkedHashMap<>();
    protected final Map<String, MMDMorph> morphByName = new LinkedHashMap<>();
    /**
     * Three floats per source vertex. Both offset arrays are zeroed at the start of every frame by
     * clearMorphOffsets.
     */
    protected final float[] morphPositionOffsets;
    /**
     * Four floats per source vertex, sized and cleared like the position offsets.
     */
    protected final float[] morphUvOffsets;
    protected final int[][] meshSourceVertexIndices;
    /**
     * The value -1 means the topology cache was never built, so the first
     * ensureLinearTopologyCache call always rebuilds, even for zero nodes.
     */
    private int linearCacheNodeCount = -1;
    private int[] linearParentIndex = new int[0];
    private int[] linearNodeOrder = new int[0];

    protected MMDModel(
        Path sourcePath,
        FBXModel baseModel,
        int sourceVertexCount,
        int[][] meshSourceVertexIndices
    ) {
        this.sourcePath = sourcePath;
        this.baseModel = baseModel;
        // A negative count is clamped to zero so allocation cannot fail. For example, 100 vertices
        // give 300 position floats and 400 UV floats.
        this.morphPositionOffsets = new float[Math.max(0, sourceVertexCount) * 3];
        this.morphUvOffsets = new float[Math.max(0, sourceVertexCount) * 4];
        // A null argument becomes an empty array, so callers can iterate the result without a null
        // check.
        this.meshSourceVertexIndices = meshSourceVertexIndices == null ? new int[0][] : meshSourceVertexIndices;
    }

    public Path sourcePath() {
        return sourcePath;
    }

    public FBXModel baseModel() {
        return baseModel;
    }

    public MMDPhysics physics() {
        return physics;
    }

    public int[][] meshSourceVertexIndices() {
        return meshSourceVertexIndices;
    }

    public float[] morphPositionOffsets() {
        return morphPositionOffsets;
    }

    public float[] morphUvOffsets() {
        return morphUvOffsets;
    }

    public List<MMDNode> nodes() {
        return nodes;
    }

    public List<MMDIkSolver> ikSolvers() {
        return ikSolvers;
    }

    public List<MMDMorph> morphs() {
        return morphs;
    }

    /**
     * A null name yields null rather than reaching the map.
     */
    public MMDNode getNode(String nodeName) {
        if (nodeName == null) {
            return null;
        }
        return nodeByName.get(nodeName);
    }

    /**
     * An out-of-range index yields null instead of throwing.
     */
    public MMDNode getNode(int index) {
        if (index < 0 || index >= nodes.size()) {
            return null;
        }
        return nodes.get(index);
    }

    public MMDIkSolver getIkSolver(String ikName) {
        if (ikName == null) {
            return null;
        }
        return ikByName.get(ikName);
    }

    public MMDMorph getMorph(String name) {
        if (name == null) {
            return null;
        }
        return morphByName.get(name);
    }

    protected MMDNode addNode(MMDNode node) {
        // The index is set before the add, so it equals the node's list position. The linear cache
        // reads parents back through getIndex. With a duplicate name, both nodes stay in the list
        // but the map keeps only the later one.
        node.setIndex(nodes.size());
        nodes.add(node);
        nodeByName.put(node.getName(), node);
        return node;
    }

    protected MMDIkSolver addIkSolver(MMDIkSolver solver) {
        ikSolvers.add(solver);
        ikByName.put(solver.getName(), solver);
        return solver;
    }

    protected MMDMorph addMorph(MMDMorph morph) {
        morphs.add(morph);
        morphByName.put(morph.getName(), morph);
        return morph;
    }

    /**
     * Clears saved base state, zeroes every node's animation translation and rotation, sets all
     * morph weights to 0 and enables every IK solver, then rebuilds globals and writes the bones.
     */
    public void initializeAnimation() {
        clearBaseAnimation();

        for (MMDNode node : nodes) {
            node.setAnimationTranslate(new Vector3f());
            node.setAnimationRotate(new Quaternionf().identity());
            node.updateLocalTransform();
        }

        for (MMDMorph morph : morphs) {
            morph.setWeight(0.0f);
        }

        for (MMDIkSolver ikSolver : ikSolvers) {
            ikSolver.enable(true);
        }

        // Only parentless nodes receive updateGlobalTransform here, so children are updated only
        // if that call descends into them.
        for (MMDNode node : nodes) {
            if (node.getParent() == null) {
                node.updateGlobalTransform();
            }
        }

        syncBaseModelBonesFromNodes();
    }

    /**
     * Save, load and clear each apply one operation to nodes, then morphs, then IK solvers.
     */
    public void saveBaseAnimation() {
        for (MMDNode node : nodes) {
            node.saveBaseAnimation();
        }
        for (MMDMorph morph : morphs) {
            morph.saveBaseAnimation();
        }
        for (MMDIkSolver ikSolver : ikSolvers) {
            ikSolver.saveBaseAnimation();
        }
    }

    public void loadBaseAnimation() {
        for (MMDNode node : nodes) {
            node.loadBaseAnimation();
        }
        for (MMDMorph morph : morphs) {
            morph.loadBaseAnimation();
        }
        for (MMDIkSolver ikSolver : ikSolvers) {
            ikSolver.loadBaseAnimation();
        }
    }

    public void clearBaseAnimation() {
        for (MMDNode node : nodes) {
            node.clearBaseAnimation();
        }
        for (MMDMorph morph : morphs) {
            morph.clearBaseAnimation();
        }
        for (MMDIkSolver ikSolver : ikSolvers) {
            ikSolver.clearBaseAnimation();
        }
    }

    /**
     * Opens a frame on every node and zeroes the morph offsets. endAnimation closes the frame.
     */
    public void beginAnimation() {
        for (MMDNode node : nodes) {
            node.beginUpdateTransform();
        }
        clearMorphOffsets();
    }

    public void endAnimation() {
        for (MMDNode node : nodes) {
            node.endUpdateTransform();
        }
    }

    public abstract void updateMorphAnimation();

    public abstract void updateNodeAnimation(boolean afterPhysicsAnim);

    public void resetPhysics() {
        physics.reset();
    }

    /**
     * When simulation is disabled, the elapsed time is dropped, not accumulated for later.
     */
    public void updatePhysicsAnimation(float elapsed) {
        if (!clothingSimulationEnabled) {
            return;
        }
        physics.step(elapsed);
    }

    public boolean isClothingSimulationEnabled() {
        return clothingSimulationEnabled;
    }

    public void setClothingSimulationEnabled(boolean enabled) {
        clothingSimulationEnabled = enabled;
    }

    /**
     * Same as the four-argument form with lockInPlace false.
     */
    public void updateAllAnimation(VMDAnimation vmdAnim, float vmdFrame, float physicsElapsed) {
        updateAllAnimation(vmdAnim, vmdFrame, physicsElapsed, false);
    }

    public void updateAllAnimation(VMDAnimation vmdAnim, float vmdFrame, float physicsElapsed, boolean lockInPlace) {
        // This order is fixed: clear offsets, evaluate VMD, lock roots, morphs, the first node pass,
        // physics, the after-physics node pass, end, then copy into bones.
        beginAnimation();

        // A null animation skips evaluation, so nodes keep whatever animation values they already
        // hold.
        if (vmdAnim != null) {
            vmdAnim.evaluate(vmdFrame, 1.0f);
        }

        // This runs after evaluate, otherwise the VMD values would overwrite it. Only root
        // translation is zeroed, so rotation and child motion remain and the model animates in
        // place.
        if (lockInPlace) {
            for (MMDNode node : nodes) {
                if (node.getParent() == null) {
                    node.setAnimationTranslate(new Vector3f());
                }
            }
        }

        updateMorphAnimation();
        // The first node pass runs with false before physics. The second runs with true after
        // physics, so its results can depend on the simulated bodies.
        updateNodeAnimation(false);
        updatePhysicsAnimation(physicsElapsed);
        updateNodeAnimation(true);
        endAnimation();

        syncBaseModelBonesFromNodes();
    }

    /**
     * Pairs nodes and bones by index, like the write-back. The global is rebuilt as
     * inverse(globalInverseTransform) times skinMatrix times inverse(offsetMatrix). With no offset
     * matrix, the offset factor is skipped.
     */
    public void updateNodesFromBones() {
        // With no model or bones this does nothing. Nodes beyond the bone count are left
        // untouched.
        if (baseModel == null || baseModel.bones == null) {
            return;
        }

        int count = Math.min(baseModel.bones.length, nodes.size());
        for (int i = 0; i < count; i++) {
            Bone bone = baseModel.bones[i];
            MMDNode node = nodes.get(i);

            node.setLocalTransform(bone.localTransform);

            // The matrix is copied before inverting because JOML's invert works in place and would
            // otherwise change baseModel.globalInverseTransform.
            Matrix4f global = new Matrix4f(baseModel.globalInverseTransform).invert().mul(bone.skinMatrix);
            if (bone.offsetMatrix != null) {
                global.mul(new Matrix4f(bone.offsetMatrix).invert());
            }
            node.setGlobalTransform(global);
        }
    }

    /**
     * Solvers run in list order, and the bones are written once after all of them.
     */
    public void runIk() {
        for (MMDIkSolver solver : ikSolvers) {
            solver.solve();
        }
        syncBaseModelBonesFromNodes();
    }

    protected final void clearMorphOffsets() {
        for (int i = 0; i < morphPositionOffsets.length; i++) {
            morphPositionOffsets[i] = 0.0f;
        }
        for (int i = 0; i < morphUvOffsets.length; i++) {
            morphUvOffsets[i] = 0.0f;
        }
    }

    /**
     * skinMatrix is built as globalInverseTransform times node global times offsetMatrix, which
     * undoes updateNodesFromBones. On the fast path, every global is first recomputed from locals,
     * so node globals need not be current beforehand.
     */
    protected final void syncBaseModelBonesFromNodes() {
        if (baseModel == null || baseModel.bones == null) {
            return;
        }

        if (useUboVaoFastPath()) {
            updateAllNodeGlobalTransformsLinear();
            // Taking the minimum means surplus bones or surplus nodes are ignored on both paths.
            int count = Math.min(baseModel.bones.length, nodes.size());
            Matrix4f globalInverse = baseModel.globalInverseTransform;
            for (int i = 0; i < count; i++) {
                Bone bone = baseModel.bones[i];
                MMDNode node = nodes.get(i);
                bone.localTransform.set(node.localRef());
                bone.skinMatrix.set(globalInverse).mul(node.globalRef()).mul(bone.offsetMatrix);
            }
            return;
        }

        int count = Math.min(baseModel.bones.length, nodes.size());
        for (int i = 0; i < count; i++) {
            Bone bone = baseModel.bones[i];
            MMDNode node = nodes.get(i);
            bone.localTransform.set(node.getLocalTransform());
            bone.skinMatrix.set(baseModel.globalInverseTransform)
                .mul(node.getGlobalTransform())
                .mul(bone.offsetMatrix);
        }
    }

    public final void syncToBaseModelBones() {
        syncBaseModelBonesFromNodes();
    }

    /**
     * The mode is read on every call, so a change of GL mode takes effect at the next sync.
     */
    protected final boolean useUboVaoFastPath() {
        return PresetRenderGlProfile.activeMode() == PresetRenderGlobalSettingsStore.GlMode.GL_32_UBO_VAO;
    }

    /**
     * Each global becomes parent global times local, visiting nodes in cached order so a parent is
     * always finished before its children. A parent index outside the list is treated as a root.
     */
    protected final void updateAllNodeGlobalTransformsLinear() {
        ensureLinearTopologyCache();
        int n = nodes.size();
        for (int order = 0; order < n; order++) {
            int nodeIndex = linearNodeOrder[order];
            MMDNode node = nodes.get(nodeIndex);
            int parentIndex = linearParentIndex[nodeIndex];
            Matrix4f global = node.globalRef();
            if (parentIndex >= 0 && parentIndex < n) {
                global.set(nodes.get(parentIndex).globalRef()).mul(node.localRef());
            } else {
                global.set(node.localRef());
            }
        }
    }

    /**
     * The cache is keyed only on node count and array lengths. Reparenting nodes without changing
     * the count keeps the old order.
     */
    private void ensureLinearTopologyCache() {
        int n = nodes.size();
        if (n == linearCacheNodeCount && linearParentIndex.length >= n && linearNodeOrder.length >= n) {
            return;
        }
        linearCacheNodeCount = n;
        linearParentIndex = new int[n];
        linearNodeOrder = new int[n];
        if (n == 0) {
            return;
        }

        // Index order is already parent-first when every parent index is smaller than its child's.
        // For example, parents [-1,0,1] give order 0,1,2.
        boolean naturalTopologicalOrder = true;
        for (int i = 0; i < n; i++) {
            MMDNode parent = nodes.get(i).getParent();
            int parentIndex = (parent == null) ? -1 : parent.getIndex();
            linearParentIndex[i] = parentIndex;
            // A parent index at or after the child, including a node that is its own parent, rules
            // out plain index order.
            if (parentIndex >= i && parentIndex >= 0) {
                naturalTopologicalOrder = false;
            }
        }
        if (naturalTopologicalOrder) {
            for (int i = 0; i < n; i++) {
                linearNodeOrder[i] = i;
            }
            return;
        }

        // Parents come after some children: order nodes parent-first (Kahn's algorithm).
        int[] indegree = new int[n];
        // Each node has at most one parent, so indegree is 0 or 1.
        int[] childCounts = new int[n];
        for (int i = 0; i < n; i++) {
            int p = linearParentIndex[i];
            if (p >= 0 && p < n) {
                indegree[i]++;
                childCounts[p]++;
            }
        }

        // Children are stored in ascending index order because the fill loop walks i upward.
        int[][] children = new int[n][];
        for (int i = 0; i < n; i++) {
            children[i] = new int[childCounts[i]];
        }

        int[] childWrite = new int[n];
        for (int i = 0; i < n; i++) {
            int p = linearParentIndex[i];
            if (p >= 0 && p < n) {
                children[p][childWrite[p]++] = i;
            }
        }

        // The queue is seeded with roots in index order. Each node is enqueued at most once, so n
        // slots suffice. For example, parents [2,-1,1] give order 1,2,0.
        int[] queue = new int[n];
        int qHead = 0;
        int qTail = 0;
        for (int i = 0; i < n; i++) {
            if (indegree[i] == 0) {
                queue[qTail++] = i;
            }
        }

        int out = 0;
        while (qHead < qTail) {
            int node = queue[qHead++];
            linearNodeOrder[out++] = node;
            int[] nodeChildren = children[node];
            for (int c = 0; c < nodeChildren.length; c++) {
                int child = nodeChildren[c];
                indegree[child]--;
                if (indegree[child] == 0) {
                    queue[qTail++] = child;
                }
            }
        }

        // A cycle left nodes unvisited; fall back to index order.
        if (out != n) {
            for (int i = 0; i < n; i++) {
                linearNodeOrder[i] = i;
            }
        }
    }
}
