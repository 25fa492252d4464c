/*
 * Turns a parsed PMD file into a runtime MMD model by building the base mesh through
 * MmdModelBuilder and reading bones, IK and morphs through PMDRuntimeData. load creates the model,
 * then runs initializeRuntime, which creates nodes, IK solvers and morphs, before
 * initializeAnimation. Bone positions, vertex positions and morph offsets all have Z negated, so
 * they stay in the same space. Each frame, updateNodeAnimation updates local transforms, then
 * global transforms, then IK, and updateMorphAnimation adds weighted morph offsets into the
 * inherited morphPositionOffsets array.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * PMD runtime model implementation.
 */
public final class PMDModel extends MMDModel {

	private final PMDFile sourceFile;
	private final PMDRuntimeData runtimeData;

	private static final class MorphVertex {
		int index;
		final Vector3f position = new Vector3f();
	}

	private static final class PMDMorph extends MMDMorph {
		final List<MorphVertex> vertices = new ArrayList<>();
	}

	/**
	 * Filled from the BASE morph but never passed to addMorph, so it is not in morphs and its
	 * weight is never used.
	 */
	private final PMDMorph baseMorph = new PMDMorph();
	/**
	 * Source vertex positions with Z negated, indexed by model vertex, used to turn the base
	 * morph's absolute positions into offsets.
	 */
	private final List<Vector3f> sourcePositions = new ArrayList<>();

	private PMDModel(PMDFile sourceFile,
					 PMDRuntimeData runtimeData,
					 FBXModel baseModel,
					 int[][] meshSourceVertexIndices) {
		super(sourceFile.path(), baseModel, runtimeData.vertexCount(), meshSourceVertexIndices);
		this.sourceFile = sourceFile;
		this.runtimeData = runtimeData;
	}

	public static PMDModel load(PMDFile file) throws IOException {
		if (file == null) throw new IOException("PMD file is null.");

		MmdModelBuilder.BuildResult build = MmdModelBuilder.build(file);
		// Bones, IK and morphs come from PMDRuntimeData using the file's stored path, not from the
		// parsed PMDFile.
		PMDRuntimeData runtimeData = PMDRuntimeData.read(file.path());

		PMDModel model = new PMDModel(file, runtimeData, build.baseModel(), build.meshSourceVertexIndices());
		// Runtime setup comes first, so nodes, IK solvers and morphs already exist when
		// initializeAnimation runs and when the log counts them.
		model.initializeRuntime();
		model.initializeAnimation();

		FBXMoffler.LOGGER.info(
				"[FBXMoffler] PMD parsed: '{}' vertices={} indices={} materials={} bones={} meshes={} morphs={} ikSolvers={}",
				file.path().getFileName(),
				file.vertices().size(),
				file.faceVertexIndices().length,
				file.materials().size(),
				build.baseModel().bones.length,
				build.baseModel().meshes.length,
				runtimeData.morphs().size(),
				model.ikSolvers().size()
		);

		return model;
	}

	public PMDFile sourceFile() {
		return sourceFile;
	}

	@Override
	public void updateMorphAnimation() {
		// Without a base morph, morph vertex indices address model vertices directly.
		if (baseMorph.vertices.isEmpty()) {
			for (MMDMorph m : morphs) {
				if (!(m instanceof PMDMorph morph)) continue;
				float weight = morph.getWeight();
				if (weight == 0.0f) continue;

				for (MorphVertex morphVtx : morph.vertices) {
					// Three floats per vertex: vertex 10 writes offsets 30..32; entries past the
					// end of the array are skipped.
					int p = morphVtx.index * 3;
					if (p + 2 >= morphPositionOffsets.length) continue;
					morphPositionOffsets[p]     += morphVtx.position.x * weight;
					morphPositionOffsets[p + 1] += morphVtx.position.y * weight;
					morphPositionOffsets[p + 2] += morphVtx.position.z * weight;
				}
			}
			return;
		}

		// The base morph holds absolute positions; apply its difference from the source vertices first.
		for (MorphVertex base : baseMorph.vertices) {
			// Applied at full strength with no weight, so a base position equal to its source
			// vertex adds zero.
			if (base.index < 0 || base.index >= sourcePositions.size()) continue;
			Vector3f src = sourcePositions.get(base.index);
			int p = base.index * 3;
			if (p + 2 >= morphPositionOffsets.length) continue;
			morphPositionOffsets[p]     += base.position.x - src.x;
			morphPositionOffsets[p + 1] += base.position.y - src.y;
			morphPositionOffsets[p + 2] += base.position.z - src.z;
		}

		// Other morphs index into the base morph's vertex list.
		for (MMDMorph m : morphs) {
			if (!(m instanceof PMDMorph morph)) continue;
			float weight = morph.getWeight();
			if (weight == 0.0f) continue;

			for (MorphVertex morphVtx : morph.vertices) {
				// Example: morph entry index 2 takes baseMorph.vertices.get(2) and writes to that
				// entry's model vertex.
				if (morphVtx.index < 0 || morphVtx.index >= baseMorph.vertices.size()) continue;
				MorphVertex baseMorphVtx = baseMorph.vertices.get(morphVtx.index);
				int p = baseMorphVtx.index * 3;
				if (p + 2 >= morphPositionOffsets.length) continue;
				morphPositionOffsets[p]     += morphVtx.position.x * weight;
				morphPositionOffsets[p + 1] += morphVtx.position.y * weight;
				morphPositionOffsets[p + 2] += morphVtx.position.z * weight;
			}
		}
	}

	@Override
	public void updateNodeAnimation(boolean afterPhysicsAnim) {
		// All node work here happens in the pre-physics pass, so the post-physics call does
		// nothing.
		if (afterPhysicsAnim) return;

		for (MMDNode node : nodes) {
			node.updateLocalTransform();
		}

		if (useUboVaoFastPath()) {
			updateAllNodeGlobalTransformsLinear();
		} else {
			for (MMDNode node : nodes) {
				// Only root nodes start the recursive update, which presumably reaches the child
				// nodes added through addChild.
				if (node.getParent() == null) {
					node.updateGlobalTransform();
				}
			}
		}

		// IK runs after global transforms so that the solvers start from the current pose.
		for (MMDIkSolver solver : ikSolvers) {
			solver.solve();
		}
	}

	private void initializeRuntime() {
		// Source vertex positions with Z flipped.
		for (PMDFile.Vertex v : sourceFile.vertices()) {
			sourcePositions.add(new Vector3f(v.px, v.py, -v.pz));
		}

		// Nodes are added in bone order so that getNode(i) matches bone index i. All nodes are
		// created before any parent link, so a parent that comes later in the list still exists.
		for (PMDRuntimeData.Bone bone : runtimeData.bones()) {
			MMDNode node = new MMDNode();
			node.setName(bone.name);
			addNode(node);
		}

		List<PMDRuntimeData.Bone> bones = runtimeData.bones();
		for (int i = 0; i < bones.size(); i++) {
			PMDRuntimeData.Bone bone = bones.get(i);
			MMDNode node = getNode(i);

			// 0xFFFF or an out-of-range parent makes the bone a root, with its absolute position
			// used as the local translation.
			if (bone.parent != 0xFFFF && bone.parent >= 0 && bone.parent < bones.size()) {
				PMDRuntimeData.Bone parentBone = bones.get(bone.parent);
				MMDNode parentNode = getNode(bone.parent);
				parentNode.addChild(node);

				// PMD bone offsets are absolute world space. Convert to local delta and flip Z.
				Vector3f localPos = new Vector3f(bone.position).sub(parentBone.position);
				localPos.z *= -1.0f;
				node.setTranslate(localPos);
			} else {
				Vector3f localPos = new Vector3f(bone.position);
				localPos.z *= -1.0f;
				node.setTranslate(localPos);
			}

			Matrix4f init = new Matrix4f().identity().translation(bone.position.x, bone.position.y, -bone.position.z);
			node.setGlobalTransform(init);
			node.calculateInverseInitTransform();

			// Saved after setTranslate, so the initial state includes the local offset.
			node.saveInitialTRS();
		}

		for (PMDRuntimeData.IK ik : runtimeData.iks()) {
			// An IK entry with an IK or target index outside the node range is dropped whole,
			// without a solver.
			if (ik.ikNode < 0 || ik.ikNode >= nodes.size() || ik.ikTarget < 0 || ik.ikTarget >= nodes.size()) continue;

			MMDIkSolver solver = new MMDIkSolver();
			MMDNode ikNode = getNode(ik.ikNode);
			solver.setIKNode(ikNode);
			solver.setTargetNode(getNode(ik.ikTarget));

			for (Integer chain : ik.chains) {
				if (chain == null || chain < 0 || chain >= nodes.size()) continue;
				MMDNode chainNode = getNode(chain);
				// Chain nodes whose name contains this text are passed to the solver as knees.
				boolean isKnee = chainNode.getName().contains("ひざ");
				solver.addIKChain(chainNode, isKnee);
				chainNode.enableIK(true);
			}

			solver.setIterateCount(ik.numIteration);
			// The file's rotate limit is multiplied by 4 before it is passed to the solver.
			solver.setLimitAngle(ik.rotateLimit * 4.0f);
			addIkSolver(solver);
		}

		for (PMDRuntimeData.Morph rm : runtimeData.morphs()) {
			PMDMorph morph;
			if (rm.morphType == PMDRuntimeData.MorphType.BASE) {
				// Every BASE entry adds to the same baseMorph list, so several BASE entries join
				// into one list.
				morph = baseMorph;
			} else {
				morph = new PMDMorph();
				morph.setName(rm.name);
				addMorph(morph);
			}
			// Weights start at 0, so the morph loops skip every registered morph until a weight is
			// set.
			morph.setWeight(0.0f);

			for (PMDRuntimeData.MorphVertex rv : rm.vertices) {
				MorphVertex mv = new MorphVertex();
				mv.index = rv.vertexIndex;
				// Z is negated to match sourcePositions and the bone space.
				mv.position.set(rv.position).mul(1.0f, 1.0f, -1.0f);
				morph.vertices.add(mv);
			}
		}
	}
}
