/*
 * Runs a JBullet rigid-body simulation for a model's physics bones, built from PMX runtime rigid
 * bodies and joints and tied to MMDNode bones. configureFromPmxRuntime must run first: it builds
 * the world, one Bullet body per non-null definition and a Generic6DofConstraint per joint whose
 * two bodies exist, then calls reset. Each step copies bone poses onto kinematic bodies, applies
 * spring forces and motor targets, advances Bullet, and writes dynamic body poses back into the
 * bones, parents first. captureDynamicFrame and the applyBakedFrame methods record and replay
 * those dynamic poses as seven floats per body, optionally blended between two frames.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import com.bulletphysics.collision.broadphase.BroadphaseInterface;
import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CapsuleShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.Generic6DofConstraint;
import com.bulletphysics.dynamics.constraintsolver.RotationalLimitMotor;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.dynamics.constraintsolver.TypedConstraint;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

import javax.vecmath.Matrix3f;
import javax.vecmath.Quat4f;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Each Body sits in allBodies, in definition order, and in exactly one of kinematicBodies or
 * dynamicBodies, chosen by its clamped physics mode.
 */
public final class MMDPhysics {
    /**
     * Shape codes from the definitions; normalizeShape maps any other value to SHAPE_SPHERE.
     */
    private static final int SHAPE_SPHERE = 0;
    private static final int SHAPE_BOX = 1;
    private static final int SHAPE_CAPSULE = 2;

    /**
     * Modes 1 and 2 both simulate, but in mode 2 the bone keeps its animated world position and
     * takes only rotation from the body. Out-of-range modes are clamped into 0..2.
     */
    private static final int MODE_KINEMATIC = 0;
    private static final int MODE_DYNAMIC = 1;
    private static final int MODE_DYNAMIC_BONE_POSITION = 2;

    /**
     * Bullet advances in fixed 1/60 s substeps; with MAX_SUB_STEPS of 3, one step call simulates
     * at most 0.05 s of time.
     */
    private static final float FIXED_DT = 1.0f / 60.0f;
    private static final int MAX_SUB_STEPS = 3;
    private static final int SOLVER_ITERATIONS = 6;
    /**
     * Gravity acts only along the world Y axis, downward.
     */
    private static final float GRAVITY_Y = -98.0665f;
    /**
     * Frame times above this are clamped, so a 0.25 s frame is simulated as 0.1 s.
     */
    private static final float MAX_FRAME_DT = 0.1f;
    /**
     * Shared threshold: the smallest step time, the smallest spring value that enables an axis,
     * and the squared length below which normQ resets a quaternion.
     */
    private static final float EPSILON = 1e-6f;

    /**
     * CCD settings are applied only to non-kinematic bodies in createBulletBody.
     */
    private static final float CCD_MOTION_THRESHOLD = 0.01f;
    private static final float CCD_SWEPT_SPHERE_RADIUS = 0.01f;
    /**
     * Set as the world's solver ERP, so it applies to every constraint in the world, not per
     * joint.
     */
    private static final float JOINT_ERP = 0.6f;

    /**
     * Runtime state for one rigid-body definition. index is the position in the definition list,
     * kept even when null entries are skipped, so indices can have gaps.
     */
    private static final class Body {
        int index;
        int physicsMode;
        int collisionGroup;
        int collisionMask;
        int shapeType;
        final Vector3f shapeSize = new Vector3f();
        /**
         * Bind position and rotation come straight from the definition and serve as the fallback
         * pose whenever no bone or no finite pose is available.
         */
        final Vector3f bindPos = new Vector3f();
        final Quaternionf bindRot = new Quaternionf().identity();

        MMDNode node;
        /**
         * The body's bind pose expressed in its bone's frame; computed once in buildBoneBodyOffset
         * and used both ways between bone and body.
         */
        final Vector3f boneToBodyOffset = new Vector3f();
        final Quaternionf boneToBodyRot = new Quaternionf().identity();

        RigidBody bulletBody;

        final Vector3f prevPos = new Vector3f();
        final Quaternionf prevRot = new Quaternionf().identity();
    }

    private static final class Pose {
        final Vector3f pos = new Vector3f();
        final Quaternionf rot = new Quaternionf().identity();
    }

    /**
     * Immutable snapshot of dynamic body poses: bodyIndices[i] names the definition index and
     * bodyTransforms[i*7 .. i*7+6] holds its world position and quaternion.
     */
    public static final class BakedFrame {
        private final int[] bodyIndices;
        private final float[] bodyTransforms; // [px,py,pz,qx,qy,qz,qw] per body

        public BakedFrame(int[] bodyIndices, float[] bodyTransforms) {
            // Both arrays are copied so later changes by the caller cannot alter the frame; null
            // arrays become empty.
            this.bodyIndices = bodyIndices == null ? new int[0] : bodyIndices.clone();
            this.bodyTransforms = bodyTransforms == null ? new float[0] : bodyTransforms.clone();
        }

        public int bodyCount() { return bodyIndices.length; }
        public int bodyIndexAt(int index) { return bodyIndices[index]; }
        /**
         * Returns a copy on each call, so callers cannot modify the stored frame.
         */
        public float[] bodyTransforms() { return bodyTransforms.clone(); }
    }

    /**
     * Spring data for one joint; only joints with at least one enabled axis are kept in
     * springInfos.
     */
    private static final class SpringInfo {
        Generic6DofConstraint constraint;

        // Indexing: 0..2 linear (x, y, z), 3..5 angular (rotX, rotY, rotZ).
        final boolean[] enabled = new boolean[6];
        final float[] stiffness = new float[6];
        final float[] damping = new float[6];
        /**
         * Rest values the springs pull toward: linear entries are the B-minus-A offset in frame
         * A's axes, angular entries are the constraint's angles, both captured at build and at
         * reset.
         */
        final float[] equilibrium = new float[6];

        boolean hasAny() {
            for (boolean e : enabled) {
                if (e) return true;
            }
            return false;
        }
    }

    /**
     * Order matters only for dynamicBodies, which syncDynamicsToBones re-sorts in place by bone
     * depth each step.
     */
    private final List<Body> allBodies = new ArrayList<>();
    private final List<Body> kinematicBodies = new ArrayList<>();
    private final List<Body> dynamicBodies = new ArrayList<>();

    /**
     * constraints holds every joint added to the world; springInfos holds the subset that has
     * springs, and both are removed or cleared together in clear.
     */
    private final List<TypedConstraint> constraints = new ArrayList<>();
    private final List<SpringInfo> springInfos = new ArrayList<>();
    /**
     * Keeps every created shape, including each ground box made by updateGroundPlane.
     */
    private final List<CollisionShape> shapes = new ArrayList<>();

    private DefaultCollisionConfiguration collisionConfig;
    private CollisionDispatcher dispatcher;
    private BroadphaseInterface broadphase;
    private SequentialImpulseConstraintSolver solver;
    private DiscreteDynamicsWorld world;
    private RigidBody groundBody;

    /**
     * Negative infinity means no ground plane; the value survives clear, so a later configure
     * re-creates the ground.
     */
    private float groundY = Float.NEGATIVE_INFINITY;
    /**
     * True only after a configure that produced at least one body; step, reset and
     * captureDynamicFrame do nothing while false.
     */
    private boolean ready = false;
    /**
     * Volatile so another thread can read the most recent solver timing; 0 whenever a step is
     * skipped.
     */
    private volatile long lastSolverPhaseNanos = 0L;

    public void setGroundY(float y) {
        // NaN or infinite input disables the ground; the plane is rebuilt right away if a world
        // exists.
        groundY = Float.isFinite(y) ? y : Float.NEGATIVE_INFINITY;
        updateGroundPlane();
    }

    public void configureFromPmxRuntime(List<MMDNode> nodes,
                                        List<PMXRuntimeData.RigidBody> rigidBodies,
                                        List<PMXRuntimeData.Joint> jointDefs) {
        // Clearing first makes reconfiguration start from an empty world; with no definitions the
        // instance stays cleared and not ready.
        clear();
        if (rigidBodies == null || rigidBodies.isEmpty()) return;

        initWorld();

        List<MMDNode> safeNodes = nodes == null ? List.of() : nodes;
        int kinCount = 0;
        int dynCount = 0;
        int mode2Count = 0;

        // Null definitions are skipped, but i keeps counting, so body indices always match
        // definition positions.
        for (int i = 0; i < rigidBodies.size(); i++) {
            PMXRuntimeData.RigidBody rb = rigidBodies.get(i);
            if (rb == null) continue;

            Body b = new Body();
            b.index = i;
            // For example a mode of 7 becomes 2 and -1 becomes 0; the group is clamped to 0..15
            // the same way.
            b.physicsMode = clampI(rb.physicsMode, MODE_KINEMATIC, MODE_DYNAMIC_BONE_POSITION);
            b.collisionGroup = clampI(rb.collisionGroup, 0, 15);
            b.collisionMask = rb.collisionMask & 0xFFFF;
            b.shapeType = normalizeShape(rb.shapeType);
            // Negative sizes are taken as their absolute value before any shape is built.
            b.shapeSize.set(Math.abs(rb.size.x), Math.abs(rb.size.y), Math.abs(rb.size.z));
            b.bindPos.set(rb.position);
            b.bindRot.set(normQ(new Quaternionf(rb.rotation)));

            // An out-of-range bone index leaves node null; such a body is driven only by its bind
            // pose and never writes to a bone.
            if (rb.boneIndex >= 0 && rb.boneIndex < safeNodes.size()) {
                b.node = safeNodes.get(rb.boneIndex);
            }

            // The offset uses the nodes' current global transforms, so the bones must be in their
            // bind pose when this is called.
            buildBoneBodyOffset(b);
            createBulletBody(b, rb);

            allBodies.add(b);
            if (b.physicsMode == MODE_KINEMATIC) {
                kinematicBodies.add(b);
                kinCount++;
            } else {
                dynamicBodies.add(b);
                dynCount++;
                if (b.physicsMode == MODE_DYNAMIC_BONE_POSITION) mode2Count++;
            }
        }

        // Joints are built after all bodies because they look bodies up by definition index.
        buildConstraints(jointDefs);
        // The ground must be re-added here because clear dropped it together with the old world.
        updateGroundPlane();

        ready = !allBodies.isEmpty();
        // reset places each body at its bone's pose and recaptures spring rest values from that
        // pose.
        if (ready) reset();

        FBXMoffler.LOGGER.info(
                "[FBXMoffler][MMDPhysics] Bullet world: bodies={} (kin={} dyn={} mode2={}) joints={} springs={}",
                allBodies.size(),
                kinCount,
                dynCount,
                mode2Count,
                constraints.size(),
                springInfos.size()
        );
    }

    /**
     * Constraints are removed before the bodies they connect, then the ground; all lists are
     * emptied and the world objects released so the next initWorld builds fresh ones.
     */
    public void clear() {
        if (world != null) {
            for (int i = constraints.size() - 1; i >= 0; i--) {
                world.removeConstraint(constraints.get(i));
            }
            for (int i = allBodies.size() - 1; i >= 0; i--) {
                Body b = allBodies.get(i);
                if (b.bulletBody != null) {
                    world.removeRigidBody(b.bulletBody);
                    b.bulletBody = null;
                }
            }
            if (groundBody != null) {
                world.removeRigidBody(groundBody);
                groundBody = null;
            }
        }

        constraints.clear();
        springInfos.clear();
        allBodies.clear();
        kinematicBodies.clear();
        dynamicBodies.clear();
        shapes.clear();

        world = null;
        solver = null;
        broadphase = null;
        dispatcher = null;
        collisionConfig = null;

        ready = false;
        lastSolverPhaseNanos = 0L;
    }

    /**
     * Teleports every body to the pose implied by its bone, zeroing velocities and forces.
     */
    public void reset() {
        if (!ready || world == null) return;

        for (Body b : allBodies) {
            Pose pose = bodyPoseFromBone(b);
            setBulletTransform(b, pose.pos, pose.rot, true);
            b.prevPos.set(pose.pos);
            b.prevRot.set(pose.rot);
        }

        // Equilibria are recaptured after the teleport, so springs rest at the current pose rather
        // than the bind pose.
        for (SpringInfo si : springInfos) {
            si.constraint.calculateTransforms();
            captureEquilibrium(si);
        }

        world.clearForces();
        lastSolverPhaseNanos = 0L;
    }

    /**
     * Per frame the order is kinematic sync, spring update, Bullet step, then write-back; springs
     * need the new kinematic poses and the write-back needs the solved ones.
     */
    public void step(float deltaSeconds) {
        if (!ready || world == null) {
            lastSolverPhaseNanos = 0L;
            return;
        }

        // A NaN or negative delta becomes 0 and the step is skipped.
        float dt = clampF(deltaSeconds, 0.0f, MAX_FRAME_DT);
        if (dt < EPSILON) {
            lastSolverPhaseNanos = 0L;
            return;
        }

        syncKinematicsFromBones();
        updateSprings(dt);

        long solveStart = System.nanoTime();
        // Bullet accumulates dt and runs whole 1/60 s substeps, at most three per call.
        world.stepSimulation(dt, MAX_SUB_STEPS, FIXED_DT);
        lastSolverPhaseNanos = Math.max(0L, System.nanoTime() - solveStart);

        syncDynamicsToBones();
    }

    public long lastSolverPhaseNanos() { return lastSolverPhaseNanos; }

    /**
     * Returns an empty frame when not ready or when no body is dynamic.
     */
    public BakedFrame captureDynamicFrame() {
        if (!ready || world == null || dynamicBodies.isEmpty()) {
            return new BakedFrame(new int[0], new float[0]);
        }

        // Counting first sizes the arrays; the fill loop must use the same filter so every slot is
        // written.
        int count = 0;
        for (Body b : allBodies) {
            if (b == null || b.physicsMode == MODE_KINEMATIC || b.node == null || b.bulletBody == null) continue;
            count++;
        }
        if (count <= 0) {
            return new BakedFrame(new int[0], new float[0]);
        }

        int[] bodyIndices = new int[count];
        // Seven floats per body, matching the layout read by applyBakedFrame.
        float[] transforms = new float[count * 7];
        int out = 0;
        Transform wt = new Transform();
        for (Body b : allBodies) {
            if (b == null || b.physicsMode == MODE_KINEMATIC || b.node == null || b.bulletBody == null) continue;
            readBodyWorldTransform(b, wt);
            Vector3f bodyPos = toJomlPos(wt);
            Quaternionf bodyRot = toJomlRot(wt);
            // Stores the definition index, not the list position, so a frame applies to any
            // instance configured from the same definitions.
            bodyIndices[out] = b.index;
            int base = out * 7;
            transforms[base] = bodyPos.x;
            transforms[base + 1] = bodyPos.y;
            transforms[base + 2] = bodyPos.z;
            transforms[base + 3] = bodyRot.x;
            transforms[base + 4] = bodyRot.y;
            transforms[base + 5] = bodyRot.z;
            transforms[base + 6] = bodyRot.w;
            out++;
        }
        return new BakedFrame(bodyIndices, transforms);
    }

    /**
     * Reads the frame's arrays directly, which is possible because BakedFrame is nested in this
     * class.
     */
    public void applyBakedFrame(BakedFrame frame) {
        if (frame == null) return;
        applyBakedFrame(frame.bodyIndices, frame.bodyTransforms);
    }

    /**
     * Writes recorded body poses to bones without touching Bullet; indices that match no body with
     * a bone are skipped.
     */
    public void applyBakedFrame(int[] bodyIndices, float[] transforms) {
        if (bodyIndices == null || bodyIndices.length == 0) return;
        if (transforms == null || dynamicBodies.isEmpty()) return;
        // An array too short for all listed bodies causes the whole frame to be ignored.
        if (transforms.length < bodyIndices.length * 7) return;

        // Collects the bones written this frame so propagateTouchedRoots can refresh the hierarchy
        // once per subtree.
        IdentityHashMap<MMDNode, Boolean> touched = new IdentityHashMap<>();
        for (int i = 0; i < bodyIndices.length; i++) {
            Body b = findBodyByRuntimeIndex(bodyIndices[i]);
            if (b == null || b.node == null) continue;

            int base = i * 7;
            Vector3f bodyPos = new Vector3f(transforms[base], transforms[base + 1], transforms[base + 2]);
            Quaternionf bodyRot = new Quaternionf(
                    transforms[base + 3],
                    transforms[base + 4],
                    transforms[base + 5],
                    transforms[base + 6]
            );
            applyDynamicBodyPoseToBone(b, bodyPos, bodyRot, false, touched);
        }
        propagateTouchedRoots(touched);
    }

    /**
     * Blends two recorded frames that share the same bodyIndices: positions linearly, rotations by
     * slerp.
     */
    public void applyBakedFrameInterpolated(int[] bodyIndices,
                                            float[] fromTransforms,
                                            float[] toTransforms,
                                            float alpha) {
        if (bodyIndices == null || bodyIndices.length == 0) return;
        if (dynamicBodies.isEmpty()) return;
        if (fromTransforms == null || toTransforms == null) return;

        int required = bodyIndices.length * 7;
        if (fromTransforms.length < required || toTransforms.length < required) return;

        // A NaN alpha clamps to 0, so the from frame is applied unchanged.
        float t = clamp01(alpha);
        if (t <= 0.0f) {
            applyBakedFrame(bodyIndices, fromTransforms);
            return;
        }
        if (t >= 1.0f) {
            applyBakedFrame(bodyIndices, toTransforms);
            return;
        }

        IdentityHashMap<MMDNode, Boolean> touched = new IdentityHashMap<>();
        for (int i = 0; i < bodyIndices.length; i++) {
            Body b = findBodyByRuntimeIndex(bodyIndices[i]);
            if (b == null || b.node == null) continue;

            int base = i * 7;
            Vector3f fromPos = new Vector3f(fromTransforms[base], fromTransforms[base + 1], fromTransforms[base + 2]);
            Vector3f toPos = new Vector3f(toTransforms[base], toTransforms[base + 1], toTransforms[base + 2]);
            // lerp modifies fromPos in place; for t 0.25, (0,0,0) to (4,0,0) gives (1,0,0).
            Vector3f blendedPos = fromPos.lerp(toPos, t);

            Quaternionf fromRot = normQ(new Quaternionf(
                    fromTransforms[base + 3],
                    fromTransforms[base + 4],
                    fromTransforms[base + 5],
                    fromTransforms[base + 6]
            ));
            Quaternionf toRot = normQ(new Quaternionf(
                    toTransforms[base + 3],
                    toTransforms[base + 4],
                    toTransforms[base + 5],
                    toTransforms[base + 6]
            ));
            // q and -q are the same rotation; flipping toRot when the dot is negative makes slerp
            // take the shorter arc.
            if (fromRot.dot(toRot) < 0.0f) {
                toRot.mul(-1.0f);
            }
            Quaternionf blendedRot = new Quaternionf(fromRot).slerp(toRot, t);

            applyDynamicBodyPoseToBone(b, blendedPos, blendedRot, false, touched);
        }
        propagateTouchedRoots(touched);
    }

    /**
     * Builds a standard Bullet discrete world; the solver settings below apply to every step.
     */
    private void initWorld() {
        collisionConfig = new DefaultCollisionConfiguration();
        dispatcher = new CollisionDispatcher(collisionConfig);
        broadphase = new DbvtBroadphase();
        solver = new SequentialImpulseConstraintSolver();
        world = new DiscreteDynamicsWorld(dispatcher, broadphase, solver, collisionConfig);
        world.setGravity(new javax.vecmath.Vector3f(0.0f, GRAVITY_Y, 0.0f));

        world.getSolverInfo().numIterations = SOLVER_ITERATIONS;
        world.getSolverInfo().erp = JOINT_ERP;
    }

    /**
     * Removes any previous ground body, then adds a new one unless the ground is disabled.
     */
    private void updateGroundPlane() {
        if (world == null) return;

        if (groundBody != null) {
            world.removeRigidBody(groundBody);
            groundBody = null;
        }
        if (!Float.isFinite(groundY) || groundY == Float.NEGATIVE_INFINITY) return;

        // Box half extents: 2000 by 1 by 2000 units, centred half a unit below groundY so its top
        // face lies at groundY.
        BoxShape groundShape = new BoxShape(new javax.vecmath.Vector3f(1000.0f, 0.5f, 1000.0f));
        shapes.add(groundShape);

        Transform gt = new Transform();
        gt.setIdentity();
        gt.origin.set(0.0f, groundY - 0.5f, 0.0f);
        RigidBodyConstructionInfo gi = new RigidBodyConstructionInfo(0.0f, new DefaultMotionState(gt), groundShape, new javax.vecmath.Vector3f(0, 0, 0));
        groundBody = new RigidBody(gi);
        // Mass 0 plus the kinematic flag make the ground immovable.
        groundBody.setCollisionFlags(groundBody.getCollisionFlags() | com.bulletphysics.collision.dispatch.CollisionFlags.KINEMATIC_OBJECT);
        groundBody.setFriction(0.5f);
        groundBody.setRestitution(0.0f);
        // Group and mask set every bit, so the ground collides with all bodies regardless of their
        // masks.
        world.addRigidBody(groundBody, com.bulletphysics.collision.broadphase.CollisionFilterGroups.ALL_FILTER,
                com.bulletphysics.collision.broadphase.CollisionFilterGroups.ALL_FILTER);
    }

    /**
     * Expresses the body's bind pose in the bone's frame: offset = inverse(boneRot) * (bindPos -
     * bonePos) and rot = inverse(boneRot) * bindRot. For a bone at (0,10,0) with no rotation and a
     * body at (0,12,0) the offset is (0,2,0).
     */
    private static void buildBoneBodyOffset(Body b) {
        if (b.node == null) {
            b.boneToBodyOffset.zero();
            b.boneToBodyRot.identity();
            return;
        }

        Pose bp = worldPose(b.node);
        Quaternionf invR = new Quaternionf(bp.rot).invert();

        b.boneToBodyOffset.set(b.bindPos).sub(bp.pos);
        invR.transform(b.boneToBodyOffset);

        b.boneToBodyRot.set(normQ(invR.mul(b.bindRot, new Quaternionf())));
    }

    /**
     * Creates the Bullet body at its bind pose and adds it to the world with its collision filter.
     */
    private void createBulletBody(Body b, PMXRuntimeData.RigidBody rbDef) {
        CollisionShape shape = createShape(b.shapeType, b.shapeSize);
        shapes.add(shape);

        boolean isKin = b.physicsMode == MODE_KINEMATIC;
        // Kinematic bodies get mass 0; dynamic mass is floored at 1e-4, so a mass of 0 or less
        // still simulates.
        float mass = isKin ? 0.0f : Math.max(1e-4f, rbDef.mass);

        javax.vecmath.Vector3f localInertia = new javax.vecmath.Vector3f(0.0f, 0.0f, 0.0f);
        if (mass > 0.0f) {
            // Inertia is computed only for positive mass; kinematic bodies keep zero inertia.
            shape.calculateLocalInertia(mass, localInertia);
        }

        Transform startT = toBtTransform(b.bindPos, b.bindRot);
        DefaultMotionState ms = new DefaultMotionState(startT);
        RigidBodyConstructionInfo info = new RigidBodyConstructionInfo(mass, ms, shape, localInertia);

        // Damping is clamped to 0..1, friction to at least 0, and the repulsion value is used as
        // restitution in 0..1.
        info.linearDamping = clamp01(rbDef.linearDamping);
        info.angularDamping = clamp01(rbDef.angularDamping);
        info.friction = Math.max(0.0f, rbDef.friction);
        info.restitution = clampF(rbDef.repulsion, 0.0f, 1.0f);

        RigidBody rb = new RigidBody(info);
        if (isKin) {
            rb.setCollisionFlags(rb.getCollisionFlags() | com.bulletphysics.collision.dispatch.CollisionFlags.KINEMATIC_OBJECT);
        }
        // Deactivation is disabled so bodies are never put to sleep between bone updates.
        rb.setActivationState(com.bulletphysics.collision.dispatch.CollisionObject.DISABLE_DEACTIVATION); // never sleep

        if (!isKin) {
            rb.setCcdMotionThreshold(CCD_MOTION_THRESHOLD);
            // For a box whose smallest size is 0.1, the swept radius is max(0.01, 0.05) = 0.05.
            rb.setCcdSweptSphereRadius(Math.max(CCD_SWEPT_SPHERE_RADIUS, minShapeRadius(b) * 0.5f));
        }

        // Group n becomes the single bit 1 << n, so group 3 gives 8; group 15 gives bit 0x8000,
        // which is negative as a short but the same bit.
        short group = (short) (1 << clampI(b.collisionGroup, 0, 15));
        short mask = (short) (b.collisionMask & 0xFFFF);
        world.addRigidBody(rb, group, mask);
        b.bulletBody = rb;
    }

    /**
     * Builds one constraint per usable joint and logs how many were added or skipped.
     */
    private void buildConstraints(List<PMXRuntimeData.Joint> jointDefs) {
        if (world == null || jointDefs == null || jointDefs.isEmpty()) return;

        int added = 0;
        int skipped = 0;

        for (PMXRuntimeData.Joint j : jointDefs) {
            if (j == null) { skipped++; continue; }

            Body ba = safeBody(j.rigidBodyA);
            Body bb = safeBody(j.rigidBodyB);
            // A joint is skipped when either index is negative or names no body.
            if (ba == null || bb == null || ba.bulletBody == null || bb.bulletBody == null) {
                skipped++;
                continue;
            }

            // Both frames come from the same joint world pose expressed in each body's bind frame,
            // so they coincide when the bodies are at bind.
            Transform frameA = localJointFrame(ba, j.position, j.rotation);
            Transform frameB = localJointFrame(bb, j.position, j.rotation);

            // The true argument makes frame A the reference for the linear limits.
            Generic6DofConstraint c = new Generic6DofConstraint(ba.bulletBody, bb.bulletBody, frameA, frameB, true);
            c.setLinearLowerLimit(toBtVec(j.translationLimitMin));
            c.setLinearUpperLimit(toBtVec(j.translationLimitMax));
            c.setAngularLowerLimit(toBtVec(j.rotationLimitMin));
            c.setAngularUpperLimit(toBtVec(j.rotationLimitMax));

            SpringInfo si = new SpringInfo();
            si.constraint = c;

            // The joint's spring values are used as per-axis stiffness; damping is a fixed ratio.
            setupSpringAxis(si, 0, j.springTranslation.x);
            setupSpringAxis(si, 1, j.springTranslation.y);
            setupSpringAxis(si, 2, j.springTranslation.z);
            setupSpringAxis(si, 3, j.springRotation.x);
            setupSpringAxis(si, 4, j.springRotation.y);
            setupSpringAxis(si, 5, j.springRotation.z);

            // Transforms are recalculated before capture so the rest values reflect the bodies'
            // current placement.
            if (si.hasAny()) {
                c.calculateTransforms();
                captureEquilibrium(si);
                springInfos.add(si);
            }

            // The true flag turns off collision between the two linked bodies.
            world.addConstraint(c, true);
            constraints.add(c);
            added++;
        }

        FBXMoffler.LOGGER.info("[FBXMoffler][MMDPhysics] constraints: added={} skipped={} springs={}",
                added, skipped, springInfos.size());
    }

    /**
     * Enables an axis when the absolute spring value is at least EPSILON, using it as stiffness
     * with a damping ratio of 0.5; smaller values leave the axis off.
     */
    private static void setupSpringAxis(SpringInfo si, int axis, float value) {
        float k = Math.abs(value);
        if (k < EPSILON || axis < 0 || axis >= 6) return;
        si.enabled[axis] = true;
        si.stiffness[axis] = k;
        si.damping[axis] = 0.5f;
    }

    /**
     * Linear rest is the B-minus-A origin difference projected onto frame A's basis columns, the
     * transpose product; with an identity basis it is just the difference.
     */
    private static void captureEquilibrium(SpringInfo si) {
        Generic6DofConstraint c = si.constraint;

        Transform trA = c.getCalculatedTransformA(new Transform());
        Transform trB = c.getCalculatedTransformB(new Transform());

        javax.vecmath.Vector3f delta = new javax.vecmath.Vector3f();
        delta.sub(trB.origin, trA.origin);

        si.equilibrium[0] = delta.x * trA.basis.m00 + delta.y * trA.basis.m10 + delta.z * trA.basis.m20;
        si.equilibrium[1] = delta.x * trA.basis.m01 + delta.y * trA.basis.m11 + delta.z * trA.basis.m21;
        si.equilibrium[2] = delta.x * trA.basis.m02 + delta.y * trA.basis.m12 + delta.z * trA.basis.m22;

        // Angular rest values come from the constraint's own angle readings.
        si.equilibrium[3] = c.getAngle(0);
        si.equilibrium[4] = c.getAngle(1);
        si.equilibrium[5] = c.getAngle(2);
    }

    /**
     * Applies linear springs as equal and opposite central forces and angular springs as motor
     * targets, before Bullet steps.
     */
    private void updateSprings(float dt) {
        if (springInfos.isEmpty()) return;

        float invDt = 1.0f / Math.max(dt, EPSILON);

        for (SpringInfo si : springInfos) {
            Generic6DofConstraint c = si.constraint;
            // Recalculating first makes the frames and angles reflect this step's kinematic sync.
            c.calculateTransforms();

            RigidBody rbA = c.getRigidBodyA();
            RigidBody rbB = c.getRigidBodyB();

            Transform trA = c.getCalculatedTransformA(new Transform());

            javax.vecmath.Vector3f linearDelta = computeLinearDelta(c, trA);

            for (int i = 0; i < 3; i++) {
                if (!si.enabled[i]) continue;
                float current = axisValue(linearDelta, i);
                float error = current - si.equilibrium[i];
                javax.vecmath.Vector3f axis = basisColumn(trA.basis, i);

                javax.vecmath.Vector3f velA = new javax.vecmath.Vector3f();
                javax.vecmath.Vector3f velB = new javax.vecmath.Vector3f();
                rbA.getLinearVelocity(velA);
                rbB.getLinearVelocity(velB);
                // Relative velocity of B with respect to A along this axis of frame A.
                float relVel = (velB.x - velA.x) * axis.x
                        + (velB.y - velA.y) * axis.y
                        + (velB.z - velA.z) * axis.z;

                // Stiffness is applied directly, without further scaling.
                float springForce = -error * si.stiffness[i];
                // Damping also scales with stiffness: k 100, error 0.2 and relVel 1 give -20 - 50
                // = -70 on B and +70 on A.
                float dampForce = -relVel * si.damping[i] * si.stiffness[i];
                float totalForce = springForce + dampForce;

                javax.vecmath.Vector3f forceVec = new javax.vecmath.Vector3f(axis);
                forceVec.scale(totalForce);
                javax.vecmath.Vector3f forceNeg = new javax.vecmath.Vector3f(forceVec);
                forceNeg.negate();

                // Central forces move the bodies without adding torque; the pair's net force is
                // zero.
                rbA.applyCentralForce(forceNeg);
                rbB.applyCentralForce(forceVec);
            }

            // Angular axes 3..5 drive the constraint's rotational motors 0..2.
            for (int i = 0; i < 3; i++) {
                int axis = i + 3;
                if (!si.enabled[axis]) continue;

                RotationalLimitMotor motor = c.getRotationalLimitMotor(i);
                float angle = c.getAngle(i);
                float error = angle - si.equilibrium[axis];

                float force = -error * si.stiffness[axis];
                // At dt of 1/60 with damping 0.5 the factor is 60 * 0.5 / 6 = 5; k 10 and error
                // 0.1 give a target velocity of -5 and a motor force cap of 1.
                float velFactor = invDt * si.damping[axis] / Math.max(1, SOLVER_ITERATIONS);
                motor.enableMotor = true;
                motor.targetVelocity = velFactor * force;
                motor.maxMotorForce = Math.abs(force);
            }
        }
    }

    /**
     * Negative indices never match, so joints with -1 body references are treated as missing.
     */
    private Body safeBody(int index) {
        return index < 0 ? null : findBodyByRuntimeIndex(index);
    }

    /**
     * Returns the joint's world pose relative to the body's bind pose, as inverse(bodyWorld) *
     * jointWorld.
     */
    private static Transform localJointFrame(Body b, Vector3f jwPos, Quaternionf jwRot) {
        Matrix4f bodyW = new Matrix4f().identity()
                .translation(b.bindPos)
                .rotate(b.bindRot);
        Matrix4f jointW = new Matrix4f().identity()
                .translation(jwPos)
                .rotate(normQ(new Quaternionf(jwRot)));
        Matrix4f local = new Matrix4f(bodyW).invert().mul(jointW);
        Vector3f lp = new Vector3f(local.m30(), local.m31(), local.m32());
        Quaternionf lr = local.getNormalizedRotation(new Quaternionf());
        return toBtTransform(lp, lr);
    }

    /**
     * Copies each bone-derived pose onto its kinematic body, falling back to the bind pose when
     * the result is not finite.
     */
    private void syncKinematicsFromBones() {
        for (Body b : kinematicBodies) {
            Pose pose = bodyPoseFromBone(b);
            if (!fin(pose.pos) || !finQ(pose.rot)) {
                pose.pos.set(b.bindPos);
                pose.rot.set(b.bindRot);
            }
            Transform t = toBtTransform(pose.pos, pose.rot);
            // Both the motion state and the body transform are written so either source holds the
            // bone pose for this step.
            if (b.bulletBody.getMotionState() != null) {
                b.bulletBody.getMotionState().setWorldTransform(t);
            }
            b.bulletBody.setWorldTransform(t);
            b.prevPos.set(pose.pos);
            b.prevRot.set(pose.rot);
        }
    }

    /**
     * Writes each dynamic body's solved pose into its bone.
     */
    private void syncDynamicsToBones() {
        if (dynamicBodies.isEmpty()) return;

        // Shallower bones come first, so each child is converted to local space against an
        // already-updated parent.
        dynamicBodies.sort(Comparator.comparingInt(b -> nodeDepth(b.node)));
        IdentityHashMap<MMDNode, Boolean> touched = new IdentityHashMap<>();

        Transform wt = new Transform();
        for (Body b : dynamicBodies) {
            if (b.node == null || b.bulletBody == null) continue;
            readBodyWorldTransform(b, wt);
            Vector3f bodyPos = toJomlPos(wt);
            Quaternionf bodyRot = toJomlRot(wt);
            applyDynamicBodyPoseToBone(b, bodyPos, bodyRot, true, touched);
        }
        propagateTouchedRoots(touched);
    }

    /**
     * Prefers the motion state's transform and falls back to the body's own transform when there
     * is none.
     */
    private static void readBodyWorldTransform(Body b, Transform out) {
        if (out == null || b == null || b.bulletBody == null) return;
        if (b.bulletBody.getMotionState() != null) {
            b.bulletBody.getMotionState().getWorldTransform(out);
        } else {
            b.bulletBody.getWorldTransform(out);
        }
    }

    /**
     * Linear scan in definition order, returning the first body with that index or null.
     */
    private Body findBodyByRuntimeIndex(int runtimeIndex) {
        for (Body b : allBodies) {
            if (b == null) continue;
            if (b.index == runtimeIndex) return b;
        }
        return null;
    }

    /**
     * Converts a body pose to a bone world pose and writes it; non-finite input is rejected.
     */
    private void applyDynamicBodyPoseToBone(Body b,
                                            Vector3f bodyPos,
                                            Quaternionf bodyRot,
                                            boolean resetBulletOnInvalid,
                                            IdentityHashMap<MMDNode, Boolean> touched) {
        if (b == null || b.node == null) return;

        // During simulation an invalid pose snaps the body back to its bone-derived pose; baked
        // playback passes false and just skips it.
        if (!fin(bodyPos) || !finQ(bodyRot)) {
            if (resetBulletOnInvalid && b.bulletBody != null) {
                Pose bind = bodyPoseFromBone(b);
                setBulletTransform(b, bind.pos, bind.rot, true);
            }
            return;
        }

        // Inverse of bodyPoseFromBone: boneRot = bodyRot * inverse(boneToBodyRot), bonePos =
        // bodyPos - boneRot * offset.
        Quaternionf boneRot = normQ(new Quaternionf(bodyRot).mul(new Quaternionf(b.boneToBodyRot).invert()));
        Vector3f bonePos = new Vector3f(bodyPos).sub(new Quaternionf(boneRot).transform(new Vector3f(b.boneToBodyOffset)));

        // Mode 2 keeps the bone's current world position, so only rotation comes from physics.
        if (b.physicsMode == MODE_DYNAMIC_BONE_POSITION) {
            Pose animPose = worldPose(b.node);
            bonePos.set(animPose.pos);
        }

        applyBoneWorldPose(b.node, bonePos, boneRot);
        if (touched != null) touched.put(b.node, Boolean.TRUE);
    }

    /**
     * Calls updateChildTransform only on touched bones with no touched ancestor, so each touched
     * subtree is refreshed from its topmost touched bone.
     */
    private void propagateTouchedRoots(IdentityHashMap<MMDNode, Boolean> touched) {
        if (touched == null || touched.isEmpty()) return;
        for (Body b : dynamicBodies) {
            if (b.node == null || !touched.containsKey(b.node)) continue;
            MMDNode p = b.node.getParent();
            boolean ancestorTouched = false;
            while (p != null) {
                if (touched.containsKey(p)) {
                    ancestorTouched = true;
                    break;
                }
                p = p.getParent();
            }
            if (!ancestorTouched) b.node.updateChildTransform();
        }
    }

    /**
     * Body pose from bone: rot = boneRot * boneToBodyRot, pos = bonePos + boneRot * offset;
     * without a bone the bind pose is returned.
     */
    private static Pose bodyPoseFromBone(Body b) {
        Pose out = new Pose();
        if (b.node == null) {
            out.pos.set(b.bindPos);
            out.rot.set(b.bindRot);
            return out;
        }

        Pose bone = worldPose(b.node);
        out.rot.set(normQ(new Quaternionf(bone.rot).mul(b.boneToBodyRot)));

        Vector3f offset = new Quaternionf(bone.rot).transform(new Vector3f(b.boneToBodyOffset));
        out.pos.set(bone.pos).add(offset);
        return out;
    }

    /**
     * Reads translation and normalized rotation from the node's global matrix, dropping scale; a
     * null node gives origin and identity.
     */
    private static Pose worldPose(MMDNode node) {
        Pose p = new Pose();
        if (node == null) return p;

        Matrix4f g = node.getGlobalTransform();
        p.pos.set(g.m30(), g.m31(), g.m32());
        g.getNormalizedRotation(p.rot);
        normQ(p.rot);
        return p;
    }

    /**
     * Converts a world pose into the parent's space using the parent's current global transform,
     * then rebuilds the local and global matrices with the node's own scale.
     */
    private static void applyBoneWorldPose(MMDNode node, Vector3f wPos, Quaternionf wRot) {
        if (node == null) return;

        Vector3f lPos = new Vector3f(wPos);
        Quaternionf lRot = new Quaternionf(wRot);

        MMDNode parent = node.getParent();
        if (parent != null) {
            Pose pp = worldPose(parent);
            Quaternionf invPR = new Quaternionf(pp.rot).invert();
            lPos.sub(pp.pos);
            invPR.transform(lPos);
            // Local rotation = inverse(parentRot) * worldRot, matching the inverse-rotated
            // position above.
            lRot = normQ(invPR.mul(lRot, new Quaternionf()));
        }

        node.setTranslate(lPos);
        node.setRotate(lRot);

        // Scale is reapplied last so the rebuilt local matrix keeps the node's own scale.
        Matrix4f local = new Matrix4f().identity().translation(lPos).rotate(lRot).scale(node.getScale());
        node.setLocalTransform(local);

        if (parent == null) {
            node.setGlobalTransform(local);
        } else {
            node.setGlobalTransform(new Matrix4f(parent.getGlobalTransform()).mul(local));
        }
    }

    /**
     * Teleports a body by setting its world, interpolation and motion-state transforms together,
     * then optionally zeroes velocities and always clears forces and wakes it.
     */
    private static void setBulletTransform(Body b, Vector3f pos, Quaternionf rot, boolean clearVel) {
        if (b == null || b.bulletBody == null) return;

        Transform t = toBtTransform(pos, rot);
        b.bulletBody.setWorldTransform(t);
        // Setting the interpolation transform too keeps Bullet from blending from the old pose.
        b.bulletBody.setInterpolationWorldTransform(t);
        if (b.bulletBody.getMotionState() != null) {
            b.bulletBody.getMotionState().setWorldTransform(t);
        }

        if (clearVel) {
            b.bulletBody.setLinearVelocity(new javax.vecmath.Vector3f(0, 0, 0));
            b.bulletBody.setAngularVelocity(new javax.vecmath.Vector3f(0, 0, 0));
        }
        b.bulletBody.clearForces();
        b.bulletBody.activate();
    }

    /**
     * Counts ancestors, stopping at 256, so very deep or cyclic parent chains report 256.
     */
    private static int nodeDepth(MMDNode n) {
        int d = 0;
        MMDNode c = n == null ? null : n.getParent();
        while (c != null && d < 256) {
            d++;
            c = c.getParent();
        }
        return d;
    }

    /**
     * Box sizes are used as Bullet half extents; capsules use size.x as radius and size.y as
     * height; everything else becomes a sphere of radius size.x.
     */
    private static CollisionShape createShape(int type, Vector3f size) {
        int shape = normalizeShape(type);
        return switch (shape) {
            case SHAPE_BOX -> new BoxShape(new javax.vecmath.Vector3f(
                    Math.max(1e-6f, size.x),
                    Math.max(1e-6f, size.y),
                    Math.max(1e-6f, size.z)
            ));
            case SHAPE_CAPSULE -> new CapsuleShape(Math.max(1e-6f, size.x), Math.max(0.0f, size.y));
            default -> new SphereShape(Math.max(1e-6f, size.x));
        };
    }

    /**
     * Smallest radius-like extent of the shape, floored at 1e-6, used for the CCD sphere.
     */
    private static float minShapeRadius(Body b) {
        return switch (normalizeShape(b.shapeType)) {
            case SHAPE_BOX -> Math.max(1e-6f, Math.min(b.shapeSize.x, Math.min(b.shapeSize.y, b.shapeSize.z)));
            case SHAPE_CAPSULE -> Math.max(1e-6f, b.shapeSize.x);
            default -> Math.max(1e-6f, b.shapeSize.x);
        };
    }

    /**
     * Converts JOML position and quaternion into a Bullet transform.
     */
    private static Transform toBtTransform(Vector3f pos, Quaternionf rot) {
        Transform t = new Transform();
        t.setIdentity();
        t.origin.set(pos.x, pos.y, pos.z);
        t.setRotation(new Quat4f(rot.x, rot.y, rot.z, rot.w));
        return t;
    }

    private static javax.vecmath.Vector3f toBtVec(Vector3f v) {
        return new javax.vecmath.Vector3f(v.x, v.y, v.z);
    }

    private static Vector3f toJomlPos(Transform t) {
        return new Vector3f(t.origin.x, t.origin.y, t.origin.z);
    }

    /**
     * Reads the rotation back and normalizes it, so non-finite results become identity.
     */
    private static Quaternionf toJomlRot(Transform t) {
        Quat4f q = new Quat4f();
        t.getRotation(q);
        return normQ(new Quaternionf(q.x, q.y, q.z, q.w));
    }

    /**
     * Same projection as captureEquilibrium, so current values and rest values are directly
     * comparable.
     */
    private static javax.vecmath.Vector3f computeLinearDelta(Generic6DofConstraint c, Transform trA) {
        Transform trB = c.getCalculatedTransformB(new Transform());
        javax.vecmath.Vector3f d = new javax.vecmath.Vector3f();
        d.sub(trB.origin, trA.origin);
        float x = d.x * trA.basis.m00 + d.y * trA.basis.m10 + d.z * trA.basis.m20;
        float y = d.x * trA.basis.m01 + d.y * trA.basis.m11 + d.z * trA.basis.m21;
        float z = d.x * trA.basis.m02 + d.y * trA.basis.m12 + d.z * trA.basis.m22;
        return new javax.vecmath.Vector3f(x, y, z);
    }

    /**
     * Column col of the basis, i.e. that axis of frame A in world space; other indices give +X.
     */
    private static javax.vecmath.Vector3f basisColumn(Matrix3f basis, int col) {
        return switch (col) {
            case 0 -> new javax.vecmath.Vector3f(basis.m00, basis.m10, basis.m20);
            case 1 -> new javax.vecmath.Vector3f(basis.m01, basis.m11, basis.m21);
            case 2 -> new javax.vecmath.Vector3f(basis.m02, basis.m12, basis.m22);
            default -> new javax.vecmath.Vector3f(1, 0, 0);
        };
    }

    /**
     * Indices other than 0 and 1 return z.
     */
    private static float axisValue(javax.vecmath.Vector3f v, int axis) {
        return switch (axis) {
            case 0 -> v.x;
            case 1 -> v.y;
            default -> v.z;
        };
    }

    private static int normalizeShape(int s) {
        if (s == SHAPE_BOX) return SHAPE_BOX;
        if (s == SHAPE_CAPSULE) return SHAPE_CAPSULE;
        return SHAPE_SPHERE;
    }

    /**
     * Normalizes in place and returns the same object; non-finite or near-zero input such as
     * (0.0005,0,0,0) becomes identity.
     */
    private static Quaternionf normQ(Quaternionf q) {
        if (!Float.isFinite(q.x) || !Float.isFinite(q.y) || !Float.isFinite(q.z) || !Float.isFinite(q.w)) {
            return q.identity();
        }
        if (q.lengthSquared() < EPSILON) {
            return q.identity();
        }
        return q.normalize();
    }

    /**
     * Null counts as not finite.
     */
    private static boolean fin(Vector3f v) {
        return v != null && Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    private static boolean finQ(Quaternionf q) {
        return q != null && Float.isFinite(q.x) && Float.isFinite(q.y) && Float.isFinite(q.z) && Float.isFinite(q.w);
    }

    private static int clampI(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Non-finite input returns lo, so NaN never passes through a clamp.
     */
    private static float clampF(float v, float lo, float hi) {
        if (!Float.isFinite(v)) return lo;
        return Math.max(lo, Math.min(hi, v));
    }

    private static float clamp01(float v) {
        return clampF(v, 0.0f, 1.0f);
    }
}
