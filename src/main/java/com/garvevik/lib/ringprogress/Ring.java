package com.garvevik.lib.ringprogress;

/**
 * One ring of a RingProgress: a progress of 0 to 100, the colours its arc runs from and to, the
 * colour of the track under it, and optional labels drawn at the arc's start and end.
 */
public class Ring {
    private float progress;
    final String startText;
    final String endText;
    final int startColor;
    final int endColor;
    final int bgColor;

    /**
     * The track is the start colour at 15% opacity.
     */
    public Ring(float progress, String startText, String endText, int startColor, int endColor) {
        this.progress = clamp(progress);
        this.startText = startText != null ? startText : "";
        this.endText = endText != null ? endText : "";
        this.startColor = startColor;
        this.endColor = endColor;
        this.bgColor = (startColor & 0x00FFFFFF) | 0x26000000;
    }

    public Ring(float progress, int ringColor, int bgColor) {
        this.progress = clamp(progress);
        this.startText = "";
        this.endText = "";
        this.startColor = ringColor;
        this.endColor = ringColor;
        this.bgColor = bgColor;
    }

    float getProgress() {
        return progress;
    }

    void setProgress(float progress) {
        this.progress = clamp(progress);
    }

    /**
     * A ratio of zero counts (0 / 0) arrives as NaN and is shown as an empty ring.
     */
    static float clamp(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0f;
        return Math.max(0f, Math.min(100f, value));
    }
}
