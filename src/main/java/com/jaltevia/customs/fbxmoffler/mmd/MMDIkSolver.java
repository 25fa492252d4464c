package com.jaltevia.customs.fbxmoffler.mmd;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Cyclic coordinate descent IK. Each iteration turns the chain links in the order they were added
 * so that the target node points at the IK node, and stores each turn as the link's IK rotation.
 * The solver is named after its IK node.
 */
public final class MMDIkSolver {
    /**
     * Limits are Euler angles in radians, rotation order XYZ, in the runtime's Z-mirrored space.
     */
    private static final class IKChain {
        final MMDNode node;
        final boolean enableAxisLimit;
        final Vector3f limitMin;
        final Vector3f limitMax;

        IKChain(MMDNode node, boolean enableAxisLimit, Vector3f limitMin, Vector3f limitMax) {
            this.node = node;
            this.enableAxisLimit = enableAxisLimit;
            this.limitMin = new Vector3f(limitMin);
            this.limitMax = new Vector3f(limitMax);
        }
    }

    private MMDNode ikNode;
    private MMDNode targetNode;
    private final List<IKChain> chains = new ArrayList<>();
    private int iterateCount = 1;
    private float limitAngle = (float) Math.PI;
    private boolean enable = true;
    private boolean baseAnimEnable = true;

    public void setIKNode(MMDNode ikNode) {
        this.ikNode = ikNode;
    }

    public void setTargetNode(MMDNode targetNode) {
        this.targetNode = targetNode;
    }

    public void addIKChain(MMDNode node) {
        addIKChain(node, false, new Vector3f(), new Vector3f());
    }

    /**
     * A knee may bend only about X, between 0.5 degrees and 180 degrees. The 0.5 degree floor keeps
     * a straight leg from lining up the knee, foot and IK node, where CCD would find no turn.
     */
    public void addIKChain(MMDNode node, boolean isKnee) {
        if (isKnee) {
            addIKChain(node, true, new Vector3f((float) Math.toRadians(0.5), 0.0f, 0.0f), new Vector3f((float) Math.PI, 0.0f, 0.0f));
        } else {
            addIKChain(node);
        }
    }

    public void addIKChain(MMDNode node, boolean enableAxisLimit, Vector3f limitMin, Vector3f limitMax) {
        chains.add(new IKChain(node, enableAxisLimit, limitMin, limitMax));
    }

    public void setIterateCount(int iterateCount) {
        this.iterateCount = iterateCount;
    }

    /**
     * The largest turn, in radians, one link may make in one iteration.
     */
    public void setLimitAngle(float limitAngle) {
        this.limitAngle = limitAngle;
    }

    public String getName() {
        return ikNode == null ? "" : ikNode.getName();
    }

    public void enable(boolean enable) {
        this.enable = enable;
    }

    public boolean enabled() {
        return enable;
    }

    boolean baseAnimationEnabled() {
        return baseAnimEnable;
    }

    public void saveBaseAnimation() {
        baseAnimEnable = enable;
    }

    public void loadBaseAnimation() {
        enable = baseAnimEnable;
    }

    public void clearBaseAnimation() {
        baseAnimEnable = true;
    }

    /**
     * Does nothing while disabled or without both nodes. The IK rotations build on what the links
     * already hold, which beginUpdateTransform resets every frame.
     */
    public void solve() {
        if (!enable || ikNode == null || targetNode == null) {
            return;
        }
        for (int i = 0; i < iterateCount; i++) {
            for (IKChain chain : chains) {
                solveLink(chain);
            }
        }
    }

    /**
     * Both positions are taken into the link's own frame, where the turn from the target direction
     * to the IK direction is found. A limited link passes through its limits even when that turn
     * is zero, so a straight knee is bent to its floor.
     */
    private void solveLink(IKChain chain) {
        MMDNode node = chain.node;
        Matrix4f inverse = node.getGlobalTransform().invert();
        Vector3f ikPos = inverse.transformPosition(ikNode.globalRef().getTranslation(new Vector3f()));
        Vector3f targetPos = inverse.transformPosition(targetNode.globalRef().getTranslation(new Vector3f()));

        Quaternionf turn = new Quaternionf();
        Vector3f axis = new Vector3f(targetPos).cross(ikPos);
        if (ikPos.lengthSquared() > 1.0e-12f && targetPos.lengthSquared() > 1.0e-12f && axis.lengthSquared() > 1.0e-12f) {
            float dot = ikPos.normalize().dot(targetPos.normalize());
            float angle = Math.min((float) Math.acos(Math.max(-1.0f, Math.min(1.0f, dot))), limitAngle);
            turn.rotationAxis(angle, axis.normalize());
        }

        // The link turns as IK * animated, so the new IK rotation is (IK * animated * turn) *
        // animated^-1.
        Quaternionf animRotate = node.animateRotate();
        Quaternionf rotation = node.getIKRotate().mul(animRotate).mul(turn);
        if (chain.enableAxisLimit) {
            Vector3f euler = rotation.getEulerAnglesXYZ(new Vector3f());
            euler.max(chain.limitMin).min(chain.limitMax);
            rotation.rotationXYZ(euler.x, euler.y, euler.z);
        }
        node.setIKRotate(rotation.mul(animRotate.invert()));
        node.updateLocalTransform();
        node.updateGlobalTransform();
    }
}
