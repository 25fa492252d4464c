/*
 * Builds an animatable MMD model from a PMX file and evaluates its bones and morphs each frame.
 * load pairs the mesh from MmdModelBuilder with the bone, morph, IK, rigid-body and joint records
 * from PMXRuntimeData. initializeRuntime then turns those records into PMXNode objects, IK solvers
 * and per-type morph tables. updateMorphAnimation adds weighted morph offsets into the base-class
 * buffers and bone poses, and updateNodeAnimation evaluates the nodes of one physics phase in
 * deform-depth order. File-space positions, offsets and rotations are mirrored by negating z as
 * they are read.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PMXModel extends MMDModel {
    /**
     * Bit masks tested against each bone's boneFlag in initializeRuntime to enable IK, local
     * append, rotation append, translation append and post-physics evaluation.
     */
    private static final int BONE_FLAG_IK = 0x0020;
    private static final int BONE_FLAG_APPEND_LOCAL = 0x0080;
    private static final int BONE_FLAG_APPEND_ROTATE = 0x0100;
    private static final int BONE_FLAG_APPEND_TRANSLATE = 0x0200;
    private static final int BONE_FLAG_DEFORM_AFTER_PHYSICS = 0x1000;

    private final PMXFile sourceFile;
    private final PMXRuntimeData runtimeData;

    /**
     * A bone node that can add a weighted share of another node's motion ("append") and can own
     * the IK solver for which it is the IK bone.
     */
    private static final class PMXNode extends MMDNode {
        /**
         * Sort key for sortedNodes; stays -1 until initializeRuntime copies the bone's
         * deformDepth.
         */
        private int deformDepth = -1;
        private boolean deformAfterPhysics = false;
        private PMXNode appendNode;
        private boolean appendRotate = false;
        private boolean appendTranslate = false;
        private boolean appendLocal = false;
        /**
         * Share of the source node's motion that is applied; it is set only when the bone's append
         * index is in range, so otherwise it stays 0.
         */
        private float appendWeight = 0.0f;

        /**
         * Results of the last updateAppendTransform, read by onUpdateLocalTransform and by nodes
         * that chain from this one.
         */
        private final Vector3f appendTranslateValue = new Vector3f();
        private final Quaternionf appendRotateValue = new Quaternionf().identity();

        private MMDIkSolver ikSolver;

        int getDeformDepth() {
            return deformDepth;
        }

        void setDeformDepth(int deformDepth) {
            this.deformDepth = deformDepth;
        }

        boolean isDeformAfterPhysics() {
            return deformAfterPhysics;
        }

        void setDeformAfterPhysics(boolean deformAfterPhysics) {
            this.deformAfterPhysics = deformAfterPhysics;
        }

        PMXNode getAppendNode() {
            return appendNode;
        }

        void setAppendNode(PMXNode appendNode) {
            this.appendNode = appendNode;
        }

        void setAppendRotate(boolean appendRotate) {
            this.appendRotate = appendRotate;
        }

        void setAppendTranslate(boolean appendTranslate) {
            this.appendTranslate = appendTranslate;
        }

        void setAppendLocal(boolean appendLocal) {
            this.appendLocal = appendLocal;
        }

        void setAppendWeight(float appendWeight) {
            this.appendWeight = appendWeight;
        }

        /**
         * Returns copies, so callers such as updateAppendTransform can multiply the result without
         * altering the stored value.
         */
        Quaternionf getAppendRotate() {
            return new Quaternionf(appendRotateValue);
        }

        Vector3f getAppendTranslate() {
            return new Vector3f(appendTranslateValue);
        }

        MMDIkSolver getIkSolver() {
            return ikSolver;
        }

        void setIkSolver(MMDIkSolver ikSolver) {
            this.ikSolver = ikSolver;
        }

        /**
         * Recomputes the append offsets from appendNode and then rebuilds the local matrix; the
         * caller still has to refresh the global transform.
         */
        void updateAppendTransform() {
            if (appendNode == null) {
                return;
            }

            if (this.appendRotate) {
                Quaternionf appendRotate;
                // A local append, or a source with no append of its own, uses the source's
                // animated rotation; otherwise this node inherits the source's own weighted
                // append, so chains pass motion along.
                if (appendLocal) {
                    appendRotate = appendNode.animateRotate();
                } else if (appendNode.getAppendNode() != null) {
                    appendRotate = appendNode.getAppendRotate();
                } else {
                    appendRotate = appendNode.animateRotate();
                }

                // When the source is moved by IK, its IK rotation is put in front so this node
                // follows the solved pose rather than only the keyframed one.
                if (appendNode.isIK()) {
                    appendRotate = appendNode.getIKRotate().mul(appendRotate);
                }

                // Slerps from identity by appendWeight; for example, a weight of 0.5 turns a 90°
                // source rotation about Y into 45°.
                appendRotateValue.set(new Quaternionf().identity().slerp(appendRotate, appendWeight));
            }

            if (this.appendTranslate) {
                Vector3f appendTranslate = new Vector3f();
                if (appendLocal) {
                    // Uses the displacement from rest: a source moved from (0,1,0) to (0,3,0)
                    // gives (0,2,0), and a weight of 0.5 gives (0,1,0).
                    appendTranslate.set(appendNode.getTranslate()).sub(appendNode.getInitialTranslate());
                } else if (appendNode.getAppendNode() != null) {
                    appendTranslate.set(appendNode.getAppendTranslate());
                } else {
                    appendTranslate.set(appendNode.getTranslate()).sub(appendNode.getInitialTranslate());
                }

                appendTranslateValue.set(appendTranslate.mul(appendWeight));
            }

            updateLocalTransform();
        }

        @Override
        protected void onBeginUpdateTransform() {
            appendTranslateValue.zero();
            appendRotateValue.identity();
        }

        @Override
        protected void onUpdateLocalTransform() {
            Vector3f t = animateTranslate();
            if (appendTranslate) {
                t.add(appendTranslateValue);
            }

            Quaternionf r = animateRotate();
            if (isIK()) {
                r = getIKRotate().mul(r);
            }
            if (appendRotate) {
                r.mul(appendRotateValue);
            }

            Vector3f s = getScale();
            setLocalTransform(new Matrix4f().identity().translation(t).rotate(r).scale(s));
        }
    }

    private enum MorphType {
        NONE,
        POSITION,
        UV,
        MATERIAL,
        BONE,
        GROUP
    }

    /**
     * dataIndex points into the data list that matches morphType; material and unrecognised morphs
     * keep -1 and are ignored by morph().
     */
    private static final class PMXMorph extends MMDMorph {
        MorphType morphType = MorphType.NONE;
        int dataIndex = -1;
    }

    /**
     * A vertex index and a z-mirrored offset; an index of -1 is skipped by morphPosition.
     */
    private static final class PositionMorph {
        int index = -1;
        final Vector3f position = new Vector3f();
    }

    private static final class PositionMorphData {
        final List<PositionMorph> vertices  = new ArrayList<>();
    }

    private static final class UVMorphData {
        final List<PMXRuntimeData.UVMorph> uvs = new ArrayList<>();
    }

    /**
     * A bone morph target resolved to its node, with a z-mirrored offset and rotation ready to
     * blend in morphBone.
     */
    private static final class BoneMorphElement {
        MMDNode node;
        final Vector3f position = new Vector3f();
        final Quaternionf rotate = new Quaternionf();
    }

    private static final class BoneMorphData {
        final List<BoneMorphElement> boneMorphs = new ArrayList<>();
    }

    private static final class GroupMorphData {
        final List<PMXRuntimeData.GroupMorph> groupMorphs = new ArrayList<>();
    }

    /**
     * All nodes ordered by deform depth; both branches of updateNodeAnimation walk this list, not
     * nodes.
     */
    private final List<PMXNode> sortedNodes = new ArrayList<>();
    /**
     * Per-type morph payloads, indexed by PMXMorph.dataIndex in the order the morphs were read.
     */
    private final List<PositionMorphData> positionMorphDatas = new ArrayList<>();
    private final List<UVMorphData> uvMorphDatas = new ArrayList<>();
    private final List<BoneMorphData> boneMorphDatas = new ArrayList<>();
    private final List<GroupMorphData> groupMorphDatas = new ArrayList<>();

    private PMXModel(PMXFile sourceFile, PMXRuntimeData runtimeData, FBXModel baseModel, int[][] meshSourceVertexIndices) {
        super(sourceFile.path(), baseModel, runtimeData.vertexCount(), meshSourceVertexIndices);
        this.sourceFile = sourceFile;
        this.runtimeData = runtimeData;
    }

    /**
     * Throws IOException for a null file; the mesh build and the runtime-data read both work from
     * the same file path.
     */
    public static PMXModel load(PMXFile file) throws IOException {
        if (file == null) {
            throw new IOException("PMX file is null.");
        }

        MmdModelBuilder.BuildResult build = MmdModelBuilder.build(file);
        PMXRuntimeData runtimeData = PMXRuntimeData.read(file.path());

        PMXModel model = new PMXModel(file, runtimeData, build.baseModel(), build.meshSourceVertexIndices());
        // Runtime initialisation must come first, because the physics setup that follows is given
        // the node list it creates.
        model.initializeRuntime();
        model.initializeAnimation();
        model.physics().configureFromPmxRuntime(model.nodes(), runtimeData.rigidBodies(), runtimeData.joints());
        model.resetPhysics();

        FBXMoffler.LOGGER.info(
                "[FBXMoffler] PMX parsed: '{}' vertices={} indices={} materials={} bones={} meshes={} morphs={} ikSolvers={}",
                file.path().getFileName(),
                file.vertices().size(),
                file.faceVertexIndices().length,
                file.materials().size(),
                build.baseModel().bones.length,
                build.baseModel().meshes.length,
                runtimeData.morphs().size(),
                model.ikSolvers().size());
        return model;
    }

    public PMXFile sourceFile() {
        return sourceFile;
    }

    public PMXRuntimeData runtimeData() {
        return runtimeData;
    }

    @Override
    public void updateMorphAnimation() {
        for (MMDMorph m : morphs) {
            if (m instanceof PMXMorph morph) {
                this.morph(morph, morph.getWeight());
            }
        }
    }

    @Override
    public void updateNodeAnimation(boolean afterPhysicsAnim) {
        // This branch refreshes global transforms with the base class's linear pass instead of
        // walking down from root nodes.
        if (this.useUboVaoFastPath()) {
            for (PMXNode node : sortedNodes) {
                if (node.isDeformAfterPhysics() != afterPhysicsAnim) {
                    continue;
                }
                node.updateLocalTransform();
            }

            updateAllNodeGlobalTransformsLinear();

            // The second linear pass runs only if some node had an append or IK step, which skips
            // it when there is nothing to redo.
            boolean touchedAppendOrIk = false;
            for (PMXNode node : sortedNodes) {
                if (node.isDeformAfterPhysics() != afterPhysicsAnim) {
                    continue;
                }
                if (node.getAppendNode() != null) {
                    // Sorted order lets a source node with a lower deform depth finish its own
                    // append before a node that chains from it reads the result.
                    node.updateAppendTransform();
                    node.updateGlobalTransform();
                    touchedAppendOrIk = true;
                }

                if (node.getIkSolver() != null) {
                    node.getIkSolver().solve();
                    node.updateGlobalTransform();
                    touchedAppendOrIk = true;
                }
            }

            if (touchedAppendOrIk) {
                updateAllNodeGlobalTransformsLinear();
            }
            return;
        }

        for (PMXNode node : sortedNodes) {
            if (node.isDeformAfterPhysics() != afterPhysicsAnim) {
                continue;
            }
            node.updateLocalTransform();
        }

        // Only parentless nodes are updated here, so child global transforms depend on that root
        // update.
        for (PMXNode node : sortedNodes) {
            if (node.isDeformAfterPhysics() != afterPhysicsAnim || node.getParent() != null) {
                continue;
            }
            node.updateGlobalTransform();
        }

        for (PMXNode node : sortedNodes) {
            if (node.isDeformAfterPhysics() != afterPhysicsAnim) {
                continue;
            }

            if (node.getAppendNode() != null) {
                node.updateAppendTransform();
                node.updateGlobalTransform();
            }

            if (node.getIkSolver() != null) {
                node.getIkSolver().solve();
                node.updateGlobalTransform();
            }
        }

        // Append and IK changes have moved nodes, so globals are rebuilt from the roots once more.
        for (PMXNode node : sortedNodes) {
            if (node.isDeformAfterPhysics() != afterPhysicsAnim || node.getParent() != null) {
                continue;
            }
            node.updateGlobalTransform();
        }
    }

    /**
     * Builds nodes, hierarchy, append links, IK solvers and morph tables from the runtime records,
     * then cuts cycles among group morphs.
     */
    private void initializeRuntime() {
        List<PMXRuntimeData.Bone> bones = runtimeData.bones();

        // All nodes are created before linking, so parent, append and IK indices may refer to
        // bones that come later in the list.
        for (PMXRuntimeData.Bone bone : bones) {
            PMXNode node = new PMXNode();
            node.setName(bone.name);
            addNode(node);
        }

        for (int i = 0; i < bones.size(); i++) {
            PMXRuntimeData.Bone bone = bones.get(i);
            PMXNode node = (PMXNode) getNode(i);

            // An out-of-range parent index makes the bone a root. The local offset is the
            // difference from the parent, mirrored in z: a bone at (1,2,3) under a parent at
            // (1,1,1) gets (0,1,-2).
            if (bone.parentBoneIndex >= 0 && bone.parentBoneIndex < bones.size()) {
                PMXRuntimeData.Bone parentBone = bones.get(bone.parentBoneIndex);

                PMXNode parent = (PMXNode) getNode(bone.parentBoneIndex);
                parent.addChild(node);

                Vector3f localPos = new Vector3f(bone.position).sub(parentBone.position);
                localPos.z *= -1.0f;
                node.setTranslate(localPos);
            } else {
                Vector3f localPos = new Vector3f(bone.position);
                localPos.z *= -1.0f;
                node.setTranslate(localPos);
            }

            // The rest pose global transform is set before calculateInverseInitTransform so that
            // the inverse is taken from the bind position.
            Matrix4f init = new Matrix4f().identity().translation(bone.position.x, bone.position.y, -bone.position.z);
            node.setGlobalTransform(init);
            node.calculateInverseInitTransform();
            node.setDeformDepth(bone.deformDepth);
            node.setDeformAfterPhysics((bone.boneFlag & BONE_FLAG_DEFORM_AFTER_PHYSICS) != 0);

            boolean appendRotate = (bone.boneFlag & BONE_FLAG_APPEND_ROTATE) != 0;
            boolean appendTranslate = (bone.boneFlag & BONE_FLAG_APPEND_TRANSLATE) != 0;

            node.setAppendRotate(appendRotate);
            node.setAppendTranslate(appendTranslate);

            // The append link is made only when an append flag is set and the source index is
            // valid; otherwise the node has no appendNode and updateAppendTransform returns at
            // once.
            if ((appendRotate || appendTranslate) && bone.appendBoneIndex >= 0 && bone.appendBoneIndex < bones.size()) {
                node.setAppendLocal((bone.boneFlag & BONE_FLAG_APPEND_LOCAL) != 0);
                node.setAppendNode((PMXNode) getNode(bone.appendBoneIndex));
                node.setAppendWeight(bone.appendWeight);
            }

            // Saves the rest TRS after setTranslate; updateAppendTransform measures translation
            // appends against this saved translate.
            node.saveInitialTRS();
        }

        sortedNodes.clear();
        for (MMDNode node : nodes) {
            sortedNodes.add((PMXNode) node);
        }

        // List.sort is stable, so bones with equal deform depth keep their file order.
        sortedNodes.sort(Comparator.comparingInt(PMXNode::getDeformDepth));

        for (int i = 0; i < bones.size(); i++) {
            PMXRuntimeData.Bone bone = bones.get(i);
            if ((bone.boneFlag & BONE_FLAG_IK) == 0) {
                continue;
            }

            // IK bones whose target index is out of range get no solver; link entries with bad
            // indices are also skipped.
            if (bone.ikTargetBoneIndex < 0 || bone.ikTargetBoneIndex >= bones.size()) {
                continue;
            }

            MMDIkSolver solver = new MMDIkSolver();
            PMXNode ikNode = (PMXNode) getNode(i);
            solver.setIKNode(ikNode);
            solver.setTargetNode(getNode(bone.ikTargetBoneIndex));

            ikNode.setIkSolver(solver);

            for (PMXRuntimeData.IKLink ikLink : bone.ikLinks) {
                if (ikLink.ikBoneIndex < 0 || ikLink.ikBoneIndex >= nodes.size()) {
                    continue;
                }

                PMXNode linkNode = (PMXNode) getNode(ikLink.ikBoneIndex);

                // Mirroring z negates the x and y rotation angles, so those bounds swap and change
                // sign while z stays the same; for example, an x range of [-0.5, 0.1] becomes
                // [-0.1, 0.5].
                if (ikLink.enableLimit) {
                    Vector3f limitMax = new Vector3f(ikLink.limitMin).mul(-1.0f, -1.0f, 1.0f);
                    Vector3f limitMin = new Vector3f(ikLink.limitMax).mul(-1.0f, -1.0f, 1.0f);

                    limitMax.x = -ikLink.limitMin.x;
                    limitMax.y = -ikLink.limitMin.y;
                    limitMax.z = ikLink.limitMax.z;

                    limitMin.y = -ikLink.limitMax.y;
                    limitMin.x = -ikLink.limitMax.x;
                    limitMin.z = ikLink.limitMin.z;

                    solver.addIKChain(linkNode, true, limitMin, limitMax);
                } else {
                    solver.addIKChain(linkNode);
                }

                // Marks the link node as IK-driven, so it takes its IK rotation in
                // onUpdateLocalTransform and in the append of nodes that follow it.
                linkNode.enableIK(true);
            }

            solver.setIterateCount(bone.ikIterationCount);
            solver.setLimitAngle(bone.ikLimit);

            addIkSolver(solver);
        }

        // Each morph is added in file order, so morph indices match those used by group entries.
        for (PMXRuntimeData.Morph runtimeMorph : runtimeData.morphs()) {
            PMXMorph morph = new PMXMorph();
            morph.setName(runtimeMorph.name);
            morph.setWeight(0.0f);
            morph.morphType = MorphType.NONE;

            switch (runtimeMorph.morphType) {
                case POSITION -> {
                    morph.morphType = MorphType.POSITION;
                    morph.dataIndex = positionMorphDatas.size();

                    PositionMorphData data = new PositionMorphData();
                    for (PMXRuntimeData.PositionMorph pm : runtimeMorph.positionMorph) {
                        PositionMorph v = new PositionMorph();
                        v.index = pm.vertexIndex;
                        // Offsets are mirrored in z to match the node and vertex space set up
                        // above.
                        v.position.set(pm.position).mul(1.0f, 1.0f, -1.0f);
                        data.vertices.add(v);
                    }
                    positionMorphDatas.add(data);
                }
                case UV, ADD_UV1, ADD_UV2, ADD_UV3, ADD_UV4 -> {
                    morph.morphType = MorphType.UV;
                    morph.dataIndex = uvMorphDatas.size();

                    UVMorphData data = new UVMorphData();
                    // Base UV and all additional-UV morphs share one table and write to the same
                    // four-component UV offsets.
                    data.uvs.addAll(runtimeMorph.uvMorph);
                    uvMorphDatas.add(data);
                }
                case BONE -> {
                    morph.morphType = MorphType.BONE;
                    morph.dataIndex = boneMorphDatas.size();

                    BoneMorphData data = new BoneMorphData();
                    for (PMXRuntimeData.BoneMorph bm : runtimeMorph.boneMorph) {
                        if (bm.boneIndex < 0 || bm.boneIndex >= nodes.size()) {
                            continue;
                        }

                        BoneMorphElement elem = new BoneMorphElement();
                        elem.node = getNode(bm.boneIndex);
                        elem.position.set(bm.position).mul(1.0f, 1.0f, -1.0f);
                        // Converts the file rotation into the mirrored space; see invZ.
                        elem.rotate.set(invZ(bm.quaternion));
                        data.boneMorphs.add(elem);
                    }
                    boneMorphDatas.add(data);
                }
                case MATERIAL -> {
                    morph.morphType = MorphType.MATERIAL;
                    morph.dataIndex = -1;
                }
                case GROUP, FLIP -> {
                    // FLIP morphs are evaluated like group morphs.
                    morph.morphType = MorphType.GROUP;
                    morph.dataIndex = groupMorphDatas.size();

                    GroupMorphData data = new GroupMorphData();
                    data.groupMorphs.addAll(runtimeMorph.groupMorph);
                    groupMorphDatas.add(data);
                }
                default -> {
                    morph.morphType = MorphType.NONE;
                    morph.dataIndex = -1;
                }
            }

            addMorph(morph);
        }

        // Must run after all morphs are added, since group entries refer to morphs by index.
        fixGroupMorphInfiniteLoops();
    }

    /**
     * Depth-first walk from every morph, with the stack holding the group morphs on the current
     * path; the stack is cleared before each new start.
     */
    private void fixGroupMorphInfiniteLoops() {
        List<Integer> stack = new ArrayList<>();
        for (int i = 0; i < morphs.size(); i++) {
            fixGroupMorphRecursive(i, stack);
            stack.clear();
        }
    }

    /**
     * A child already on the stack closes a cycle, so that entry's index is set to -1 and morph()
     * skips it. For A(0)→B(1)→A(0): starting at 0, the stack is [0] when B is reached, so B's
     * entry for A becomes -1. ArrayList.addAll copied references, so this change is also visible
     * in runtimeData's group entries.
     */
    private void fixGroupMorphRecursive(int morphIndex, List<Integer> stack) {
        if (morphIndex < 0 || morphIndex >= morphs.size()) {
            return;
        }

        MMDMorph base = morphs.get(morphIndex);
        if (!(base instanceof PMXMorph morph)) {
            return;
        }

        if (morph.morphType != MorphType.GROUP || morph.dataIndex < 0 || morph.dataIndex >= groupMorphDatas.size()) {
            return;
        }

        GroupMorphData data = groupMorphDatas.get(morph.dataIndex);
        for (PMXRuntimeData.GroupMorph gm : data.groupMorphs) {
            if (stack.contains(gm.morphIndex)) {
                gm.morphIndex = -1;
                continue;
            }

            stack.add(morphIndex);
            fixGroupMorphRecursive(gm.morphIndex, stack);
            stack.remove(stack.size() - 1);
        }
    }

    /**
     * A zero weight returns early, which also stops group recursion into children whose scaled
     * weight is zero.
     */
    private void morph(PMXMorph morph, float weight) {
        if (weight == 0.0f) {
            return;
        }

        switch (morph.morphType) {
            case POSITION -> morphPosition(positionMorphDatas.get(morph.dataIndex), weight);
            case UV -> morphUV(uvMorphDatas.get(morph.dataIndex), weight);
            case BONE -> morphBone(boneMorphDatas.get(morph.dataIndex), weight);
            case GROUP -> {
                GroupMorphData data = groupMorphDatas.get(morph.dataIndex);
                for (PMXRuntimeData.GroupMorph gm : data.groupMorphs) {
                    if (gm.morphIndex >= 0 && gm.morphIndex < morphs.size()
                            && morphs.get(gm.morphIndex) instanceof PMXMorph child) {
                        // Weights multiply down the tree: a group at 0.5 with a child entry weight
                        // of 0.8 applies the child at 0.4.
                        this.morph(child, gm.weight * weight);
                    }
                }
            }
            default -> {
            }
        }
    }

    private void morphPosition(PositionMorphData data, float weight) {
        for (PositionMorph mv : data.vertices) {
            if (mv.index < 0) {
                continue;
            }

            // Three floats per vertex, so vertex 10 adds to slots 30–32; entries past the buffer
            // end are skipped.
            int p = mv.index * 3;
            if (p + 2 >= morphPositionOffsets.length) {
                continue;
            }

            morphPositionOffsets[p] += mv.position.x * weight;
            morphPositionOffsets[p + 1] += mv.position.y * weight;
            morphPositionOffsets[p + 2] += mv.position.z * weight;
        }
    }

    private void morphUV(UVMorphData data, float weight) {
        for (PMXRuntimeData.UVMorph uv : data.uvs) {
            if (uv.vertexIndex < 0) {
                continue;
            }

            // Four floats per vertex, so vertex 10 adds to slots 40–43.
            int p = uv.vertexIndex * 4;
            if (p + 3 >= morphUvOffsets.length) {
                continue;
            }

            morphUvOffsets[p] += uv.uv.x * weight;
            morphUvOffsets[p + 1] += uv.uv.y * weight;
            morphUvOffsets[p + 2] += uv.uv.z * weight;
            morphUvOffsets[p + 3] += uv.uv.w * weight;
        }
    }

    /**
     * Adds the weighted translation and slerps the current rotation toward the target by weight;
     * it changes the node's pose directly, before node evaluation reads it.
     */
    private void morphBone(BoneMorphData data, float weight) {
        for (BoneMorphElement bm : data.boneMorphs) {
            if (bm.node == null) {
                continue;
            }

            Vector3f t = new Vector3f().set(bm.position).mul(weight);
            bm.node.setTranslate(bm.node.getTranslate().add(t));

            Quaternionf q = bm.node.getRotate().slerp(bm.rotate, weight);
            bm.node.setRotate(q);
        }
    }

    /**
     * Conjugates the rotation by the z-mirror diag(1,1,-1), which in quaternion terms turns
     * (x,y,z,w) into (-x,-y,z,w); the same mirror is used for positions and IK limits.
     */
    private static Quaternionf invZ(Quaternionf q) {
        Matrix3f invZ = new Matrix3f(
                1.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, -1.0f);

        Matrix3f rot0 = new Matrix3f().set(q);
        Matrix3f rot1 = new Matrix3f(invZ).mul(rot0).mul(invZ);
        return rot1.getNormalizedRotation(new Quaternionf());
    }
}
