package com.telvifen.cubism.doc.model.motionSync.data;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.serialize.SerializableClass;

/**
 * An audio feature the analysis reports (its id), whether it is used, the scale applied to its
 * level, and its level range: below {@link #getMin()} the feature does not move the mouth (the
 * open-jaw threshold), at {@link #getMax()} it moves it fully.
 */
@SerializableClass
public class SyncAudioParam implements ICopyable {

    /** The range of {@link #getScale()}. */
    public static final float MIN_SCALE = 0.1f;
    /**
     * normalizeScale clamps to this range, but the constructor and setScale do not.
     */
    public static final float MAX_SCALE = 10f;

    private String audioId;
    private boolean enabled;
    private float scale;
    /**
     * These are boxed, so they can be null. Copies pass null through unchanged.
     */
    private Float min;
    private Float max;

    /** For the deserializer. */
    public SyncAudioParam() {
        // The deserializer defaults are enabled, scale 1 and range 0..1, all replaced by what is
        // read.
        this("", true, 1f, 0f, 1f);
    }

    public SyncAudioParam(String audioId, boolean enabled, float scale, Float min, Float max) {
        this.audioId = audioId;
        this.enabled = enabled;
        this.scale = scale;
        this.min = min;
        this.max = max;
    }

    /**
     * The scale as stored: kept within {@link #MIN_SCALE}..{@link #MAX_SCALE} and rounded to one
     * decimal (2.345 gives 2.3).
     */
    public static float normalizeScale(float scale) {
        // Out-of-range values are clamped first: 15 gives 10, and 0.04 gives 0.1.
        float clamped = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        // Rounds to tenths through an int. A half rounds up, so 0.25 gives 0.3.
        return Math.round(clamped * 10f) / 10f;
    }

    public String getAudioId() {
        return audioId;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        // The value is stored as given; the range holds only when callers pass it through
        // normalizeScale.
        this.scale = scale;
    }

    public Float getMin() {
        return min;
    }

    public void setMin(Float min) {
        this.min = min;
    }

    public Float getMax() {
        return max;
    }

    public void setMax(Float max) {
        this.max = max;
    }

    @Override
    public SyncAudioParam deepCopy(CopyParam param) {
        // All fields are primitives, Strings or immutable Float boxes, so the copy shares nothing
        // that can change.
        return new SyncAudioParam(audioId, enabled, scale, min, max);
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof SyncAudioParam)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        SyncAudioParam s = (SyncAudioParam) source;
        audioId = s.audioId;
        enabled = s.enabled;
        scale = s.scale;
        min = s.min;
        max = s.max;
    }
}
