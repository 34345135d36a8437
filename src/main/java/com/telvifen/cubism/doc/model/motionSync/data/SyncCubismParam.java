package com.telvifen.cubism.doc.model.motionSync.data;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.serialize.SerializableClass;

/**
 * A model parameter driven by motion sync: its id, the range it had when it was mapped, and how
 * its analysed values are smoothed ({@link #getSmooth()}, 0..100: the percentage of the previous
 * value kept) and damped ({@link #getDamper()}: a change smaller than this is ignored).
 */
@SerializableClass
public class SyncCubismParam implements ICopyable {

    private String parameterId;
    private float min;
    private float max;
    private int smooth;
    private float damper;

    /** For the deserializer. */
    public SyncCubismParam() {
        // The deserializer defaults are range 0..1, no smoothing and no damping, all replaced by
        // what is read.
        this("", 0f, 1f, 0, 0f);
    }

    /**
     * Nothing here checks that smooth lies in 0..100 or that min <= max.
     */
    public SyncCubismParam(String parameterId, float min, float max, int smooth, float damper) {
        this.parameterId = parameterId;
        this.min = min;
        this.max = max;
        this.smooth = smooth;
        this.damper = damper;
    }

    public String getParameterId() {
        return parameterId;
    }

    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public int getSmooth() {
        return smooth;
    }

    public float getDamper() {
        return damper;
    }

    @Override
    public SyncCubismParam deepCopy(CopyParam param) {
        // All fields are primitives or a String, so the copy is independent of this one.
        return new SyncCubismParam(parameterId, min, max, smooth, damper);
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof SyncCubismParam)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        SyncCubismParam s = (SyncCubismParam) source;
        // The parameter id is copied too, so this entry then drives the source's parameter.
        parameterId = s.parameterId;
        min = s.min;
        max = s.max;
        smooth = s.smooth;
        damper = s.damper;
    }
}
