package com.jaltevia.customs.fbxmoffler.mmd;

/**
 * A named morph and its current weight. The base weight is the pose a blended VMD evaluation
 * starts from.
 */
public class MMDMorph {
    private String name = "";
    private float weight = 0.0f;
    private float baseWeight = 0.0f;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    float getBaseWeight() {
        return baseWeight;
    }

    public void saveBaseAnimation() {
        baseWeight = weight;
    }

    public void loadBaseAnimation() {
        weight = baseWeight;
    }

    public void clearBaseAnimation() {
        baseWeight = 0.0f;
    }
}
