/*
 * An immutable recording of rigid-body poses: a list of body indices, plus frames that each hold a
 * progress in [0,1] and seven packed floats per body. The constructor copies and sanitises its
 * input so progresses are finite, clamped and non-decreasing, which lets frameIndexForProgress
 * binary-search them. applyFrame pushes one frame into MMDPhysics. Public accessors return copies,
 * and the package-private ones expose internal arrays.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import java.util.Arrays;

public final class MmdBakedSimulation {
    /**
     * A shared instance with no bodies and no frames, returned by empty().
     */
    private static final MmdBakedSimulation EMPTY = new MmdBakedSimulation(new int[0], new float[0], new float[0][]);

    private final int[] bodyIndices;
    private final float[] frameProgresses;
    private final float[][] frameTransforms;

    public static MmdBakedSimulation empty() {
        return EMPTY;
    }

    public MmdBakedSimulation(int[] bodyIndices, float[] frameProgresses, float[][] frameTransforms) {
        // Each array is cloned so later caller changes cannot alter the recording.
        int[] safeBodyIndices = bodyIndices == null ? new int[0] : bodyIndices.clone();
        float[] safeProgresses = frameProgresses == null ? new float[0] : frameProgresses.clone();
        float[][] safeTransforms = frameTransforms == null ? new float[0][] : frameTransforms.clone();

        int bodyCount = safeBodyIndices.length;
        // If any input is empty, the result is the empty state.
        if (bodyCount <= 0 || safeProgresses.length <= 0 || safeTransforms.length <= 0) {
            this.bodyIndices = new int[0];
            this.frameProgresses = new float[0];
            this.frameTransforms = new float[0][];
            return;
        }

        // Extra progresses or transform frames beyond the shorter array are dropped.
        int frameCount = Math.min(safeProgresses.length, safeTransforms.length);
        float[] outProgresses = new float[frameCount];
        float[][] outTransforms = new float[frameCount][];
        float previousProgress = 0.0f;
        int packedLength = bodyCount * 7;
        for (int i = 0; i < frameCount; i++) {
            float progress = safeProgresses[i];
            // A non-finite value takes the previous progress (0 for the first frame), is clamped,
            // then raised to the previous value. For example, [0.2, NaN, 0.1, 1.5] becomes [0.2,
            // 0.2, 0.2, 1.0].
            if (!Float.isFinite(progress)) {
                progress = previousProgress;
            }
            progress = clamp01(progress);
            if (progress < previousProgress) {
                progress = previousProgress;
            }
            previousProgress = progress;
            outProgresses[i] = progress;

            float[] sourceFrame = safeTransforms[i];
            // Every stored frame has exactly bodyCount*7 floats. A null or short source is
            // zero-padded, and a longer one is truncated. With 2 bodies, that is 14 floats.
            float[] outFrame = new float[packedLength];
            if (sourceFrame != null && sourceFrame.length >= packedLength) {
                System.arraycopy(sourceFrame, 0, outFrame, 0, packedLength);
            } else if (sourceFrame != null && sourceFrame.length > 0) {
                System.arraycopy(sourceFrame, 0, outFrame, 0, Math.min(sourceFrame.length, packedLength));
            }
            outTransforms[i] = outFrame;
        }

        this.bodyIndices = safeBodyIndices;
        this.frameProgresses = outProgresses;
        this.frameTransforms = outTransforms;
    }

    public int bodyCount() {
        return bodyIndices.length;
    }

    public int frameCount() {
        return frameProgresses.length;
    }

    public boolean isEmpty() {
        return bodyCount() <= 0 || frameCount() <= 0;
    }

    public int[] bodyIndices() {
        return bodyIndices.clone();
    }

    /**
     * No bounds check is made here, so a bad index throws ArrayIndexOutOfBoundsException.
     */
    public int bodyIndexAt(int index) {
        return bodyIndices[index];
    }

    public float frameProgressAt(int frameIndex) {
        return frameProgresses[frameIndex];
    }

    public float[] frameTransformsAt(int frameIndex) {
        return frameTransforms[frameIndex].clone();
    }

    /**
     * An empty recording, a null physics object or an out-of-range frame is ignored without error.
     */
    public void applyFrame(MMDPhysics physics, int frameIndex) {
        if (physics == null || isEmpty()) {
            return;
        }
        if (frameIndex < 0 || frameIndex >= frameTransforms.length) {
            return;
        }
        physics.applyBakedFrame(bodyIndices, frameTransforms[frameIndex]);
    }

    /**
     * Returns the last frame whose progress is at or below the clamped target. For [0,0.5,1] and
     * target 0.7, binarySearch gives -3, so insertion is 2 and the result is frame 1. With equal
     * progresses, binarySearch may pick any matching index.
     */
    public int frameIndexForProgress(float progress) {
        int count = frameCount();
        if (count <= 0) {
            return -1;
        }
        if (count == 1) {
            return 0;
        }

        float target = clamp01(progress);
        int index = Arrays.binarySearch(frameProgresses, target);
        if (index >= 0) {
            return index;
        }

        int insertion = -(index + 1);
        if (insertion <= 0) {
            return 0;
        }
        if (insertion >= count) {
            return count - 1;
        }
        return insertion - 1;
    }

    /**
     * Returns the internal array, so changes by the caller alter this recording.
     */
    int[] bodyIndicesUnsafe() {
        return bodyIndices;
    }

    float[] frameTransformsUnsafe(int frameIndex) {
        return frameTransforms[frameIndex];
    }

    /**
     * NaN and both infinities map to 0.
     */
    private static float clamp01(float value) {
        if (!Float.isFinite(value)) {
            return 0.0f;
        }
        if (value <= 0.0f) {
            return 0.0f;
        }
        if (value >= 1.0f) {
            return 1.0f;
        }
        return value;
    }
}
