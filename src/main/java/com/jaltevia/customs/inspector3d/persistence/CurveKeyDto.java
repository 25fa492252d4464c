/*
 * Plain serializable holder for one curve key: its frame, value and two tangents.
 */
package com.jaltevia.customs.inspector3d.persistence;

public final class CurveKeyDto {
    public int frame = 0;
    public float value = 0f;
    public float inTangent = 0f;
    public float outTangent = 0f;
}
