package com.jaltevia.customs.fbxmoffler.mmd;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One bone of an MMD model. The local matrix is T * R * S, with T the bind offset plus the
 * animated translation and R the rotation times the animated rotation, led by the IK rotation on
 * IK links. The global matrix is the parent's global times the local one.
 */
public class MMDNode {
    private int index = -1;
    private String name = "";
    private MMDNode parent;
    private final List<MMDNode> children = new ArrayList<>();

    private final Vector3f translate = new Vector3f();
    private final Quaternionf rotate = new Quaternionf();
    private final Vector3f scale = new Vector3f(1.0f);
    private final Vector3f initTranslate = new Vector3f();
    private final Quaternionf initRotate = new Quaternionf();
    private final Vector3f initScale = new Vector3f(1.0f);

    private final Vector3f animTranslate = new Vector3f();
    private final Quaternionf animRotate = new Quaternionf();
    private final Vector3f baseAnimTranslate = new Vector3f();
    private final Quaternionf baseAnimRotate = new Quaternionf();

    private boolean enableIK = false;
    private final Quaternionf ikRotate = new Quaternionf();

    private final Matrix4f local = new Matrix4f();
    private final Matrix4f global = new Matrix4f();
    private final Matrix4f inverseInit = new Matrix4f();

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MMDNode getParent() {
        return parent;
    }

    public void addChild(MMDNode child) {
        child.parent = this;
        children.add(child);
    }

    /**
     * Getters that return vectors, quaternions or matrices return copies, so a caller may change
     * the result without touching the node.
     */
    public Vector3f getTranslate() {
        return new Vector3f(translate);
    }

    public void setTranslate(Vector3f t) {
        translate.set(t);
    }

    public Quaternionf getRotate() {
        return new Quaternionf(rotate);
    }

    public void setRotate(Quaternionf q) {
        rotate.set(q);
    }

    public Vector3f getScale() {
        return new Vector3f(scale);
    }

    public Vector3f getInitialTranslate() {
        return new Vector3f(initTranslate);
    }

    public Vector3f getAnimationTranslate() {
        return new Vector3f(animTranslate);
    }

    public void setAnimationTranslate(Vector3f t) {
        animTranslate.set(t);
    }

    public Quaternionf getAnimationRotate() {
        return new Quaternionf(animRotate);
    }

    public void setAnimationRotate(Quaternionf q) {
        animRotate.set(q);
    }

    Vector3f getBaseAnimationTranslate() {
        return new Vector3f(baseAnimTranslate);
    }

    Quaternionf getBaseAnimationRotate() {
        return new Quaternionf(baseAnimRotate);
    }

    /**
     * The bind translation plus the animated one.
     */
    public Vector3f animateTranslate() {
        return new Vector3f(translate).add(animTranslate);
    }

    /**
     * The node's rotation followed by the animated one.
     */
    public Quaternionf animateRotate() {
        return new Quaternionf(rotate).mul(animRotate);
    }

    public boolean isIK() {
        return enableIK;
    }

    public void enableIK(boolean enable) {
        this.enableIK = enable;
    }

    public Quaternionf getIKRotate() {
        return new Quaternionf(ikRotate);
    }

    public void setIKRotate(Quaternionf q) {
        ikRotate.set(q);
    }

    public Matrix4f getLocalTransform() {
        return new Matrix4f(local);
    }

    public void setLocalTransform(Matrix4f m) {
        local.set(m);
    }

    public Matrix4f getGlobalTransform() {
        return new Matrix4f(global);
    }

    public void setGlobalTransform(Matrix4f m) {
        global.set(m);
    }

    /**
     * The live local matrix, for hot loops that must not allocate. Writes change the node.
     */
    public Matrix4f localRef() {
        return local;
    }

    public Matrix4f globalRef() {
        return global;
    }

    /**
     * Call once the bind global is set, before any animation.
     */
    public void calculateInverseInitTransform() {
        global.invert(inverseInit);
    }

    /**
     * Stores the current translation, rotation and scale as the values every update starts from.
     */
    public void saveInitialTRS() {
        initTranslate.set(translate);
        initRotate.set(rotate);
        initScale.set(scale);
    }

    public void saveBaseAnimation() {
        baseAnimTranslate.set(animTranslate);
        baseAnimRotate.set(animRotate);
    }

    public void loadBaseAnimation() {
        animTranslate.set(baseAnimTranslate);
        animRotate.set(baseAnimRotate);
    }

    public void clearBaseAnimation() {
        baseAnimTranslate.zero();
        baseAnimRotate.identity();
    }

    /**
     * Restores the initial translation, rotation and scale and clears the IK rotation, so morphs,
     * IK and physics of the previous frame do not carry over. The animated values are kept.
     */
    public void beginUpdateTransform() {
        translate.set(initTranslate);
        rotate.set(initRotate);
        scale.set(initScale);
        ikRotate.identity();
        onBeginUpdateTransform();
    }

    /**
     * Nothing is left to finish in this runtime; it closes the pair that MMDModel.endAnimation
     * calls.
     */
    public void endUpdateTransform() {
    }

    public void updateLocalTransform() {
        onUpdateLocalTransform();
    }

    /**
     * Recomputes this node's global matrix, then those of all its descendants.
     */
    public void updateGlobalTransform() {
        if (parent == null) {
            global.set(local);
        } else {
            parent.global.mul(local, global);
        }
        updateChildTransform();
    }

    public void updateChildTransform() {
        for (MMDNode child : children) {
            child.updateGlobalTransform();
        }
    }

    protected void onBeginUpdateTransform() {
    }

    protected void onUpdateLocalTransform() {
        Quaternionf r = animateRotate();
        if (enableIK) {
            r = getIKRotate().mul(r);
        }
        local.translation(animateTranslate()).rotate(r).scale(scale);
    }
}
