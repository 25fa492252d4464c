/*
 * Mutable playback clock holding a frame range, fps, a loop flag and the current frame as both an
 * exact double and an integer. While playing, tick advances by delta times fps and either wraps or
 * stops at the range end. The setters clamp values so that the current frame stays within the
 * range. Defaults are 30 fps over frames 0 to 240, looping.
 */
package com.jaltevia.customs.inspector3d.session;

public final class InspectorPlaybackState {
    private boolean playing = false;
    private boolean loop = true;
    private int currentFrame = 0;
    /**
     * tick adds fractional progress to this value; currentFrame is derived from it.
     */
    private double currentFrameExact = 0.0;
    private int fps = 30;
    private int rangeStart = 0;
    private int rangeEnd = 240;

    public boolean playing() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean loop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public int currentFrame() {
        return currentFrame;
    }

    public double currentFrameExact() {
        return currentFrameExact;
    }

    /**
     * Clamps the frame into the range and drops any sub-frame progress; with the default range,
     * 300 becomes 240.
     */
    public void setCurrentFrame(int frame) {
        currentFrame = Math.max(rangeStart, Math.min(rangeEnd, frame));
        currentFrameExact = currentFrame;
    }

    public int fps() {
        return fps;
    }

    public void setFps(int fps) {
        // Kept between 1 and 240, so zero or negative input becomes 1.
        this.fps = Math.max(1, Math.min(240, fps));
    }

    public int rangeStart() {
        return rangeStart;
    }

    public int rangeEnd() {
        return rangeEnd;
    }

    public void setRange(int start, int end) {
        // Start is the smaller input, floored at 0, and end is at least start: setRange(50, 10)
        // gives 10 to 10, and setRange(-5, 20) gives 0 to 20. The current frame is then clamped
        // into the new range.
        int s = Math.max(0, Math.min(start, end));
        int e = Math.max(s, end);
        rangeStart = s;
        rangeEnd = e;
        setCurrentFrame(currentFrame);
    }

    public void stop() {
        playing = false;
        setCurrentFrame(rangeStart);
    }

    public void tick(double deltaSeconds) {
        if (!playing) {
            return;
        }
        // Non-finite or non-positive deltas are ignored, so tick never moves backward.
        if (!Double.isFinite(deltaSeconds) || deltaSeconds <= 0) {
            return;
        }
        double next = currentFrameExact + (deltaSeconds * fps);
        if (!Double.isFinite(next)) {
            return;
        }
        if (next > rangeEnd) {
            if (loop) {
                // Length counts both ends, so range 0 to 240 is 241 frames; 241.5 then wraps to 0
                // + (241.5 mod 241) = 0.5.
                double len = Math.max(1.0, (double) rangeEnd - rangeStart + 1.0);
                next = rangeStart + positiveModulo(next - rangeStart, len);
            } else {
                next = rangeEnd;
                playing = false;
            }
        }
        if (next < rangeStart) {
            next = rangeStart;
        }
        // A wrapped value can land just past rangeEnd, for example 240.7 in the default range, and
        // this clamp pulls it back to 240.
        if (next > rangeEnd) {
            next = rangeEnd;
        }
        currentFrameExact = next;
        // The small epsilon makes values like 4.9999999, left by floating-point accumulation,
        // sample as frame 5.
        int sampled = (int) Math.floor(currentFrameExact + 1.0e-6);
        currentFrame = Math.max(rangeStart, Math.min(rangeEnd, sampled));
    }

    /**
     * Java's % takes the sign of the dividend, so a negative remainder is shifted up by one
     * modulus.
     */
    private static double positiveModulo(double value, double modulus) {
        if (modulus <= 0) {
            return 0.0;
        }
        double out = value % modulus;
        return out < 0 ? out + modulus : out;
    }
}
