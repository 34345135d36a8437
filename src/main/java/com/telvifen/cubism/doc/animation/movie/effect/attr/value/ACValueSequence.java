package com.telvifen.cubism.doc.animation.movie.effect.attr.value;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr;
import com.telvifen.cubism.doc.animation.movie.effect.attr.KeyFrames;
import com.telvifen.serialize.SerializableClass;

/**
 * Base of the number sequences. A subclass keeps its keys and, in {@link #update()}, rebuilds the
 * caches kept here: the key frames ({@link #keyPts2}, {@link #keyMin}, {@link #keyMax}), one value
 * per frame from the first key to the last ({@link #values2}, starting at {@link #posStart}) and
 * the value range ({@link #curMin}, {@link #curMax}). Edits mark the caches dirty and the next read
 * rebuilds them.
 */
@SerializableClass
public abstract class ACValueSequence implements ICValueSequence {

    /** Precision, in frames, to which a Bézier segment is solved for a frame. */
    public static final double epsilon = 1.0E-3;

    public static double baseEpsilon() {
        return epsilon;
    }

    protected ICMvAttr attr;

    protected double baseValue;

    /**
     * Starts dirty, so the first read builds the caches.
     */
    protected transient boolean dirty = true;

    /** Key frames in ascending order; may be longer than the number of keys, up to {@link #keyMax}. */
    protected transient int[] keyPts2;

    /** First key frame; above {@link #keyMax} when there is no key. */
    protected transient int keyMin = Integer.MAX_VALUE;

    /**
     * Together with keyMin at MAX_VALUE, keyMin > keyMax means there is no key.
     */
    protected transient int keyMax = Integer.MIN_VALUE;

    protected transient double curMin;

    protected transient double curMax;

    /** The frame of {@code values2[0]}. */
    protected transient int posStart;

    /** The value at each frame from {@link #posStart} to {@link #keyMax}. */
    protected transient double[] values2;

    protected ACValueSequence() {
    }

    protected ACValueSequence(ICMvAttr attr, double baseValue) {
        this.attr = attr;
        this.baseValue = baseValue;
    }

    /** Rebuilds the caches from the keys, clears the dirty mark and tells the attribute. */
    protected abstract void update();

    protected void setDirty_exe(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public void setDirty() {
        setDirty_exe(true);
    }

    /** Rebuilds the caches now, dirty or not. */
    public void forceUpdate() {
        update();
    }

    protected void updateIfDirty() {
        if (dirty) {
            update();
        }
    }

    /** Calls the owner's {@link ICMvAttr#getOnSequenceUpdateAfter()} listener, if any. */
    protected void notifyUpdated() {
        // Read once for the null check and again to call it, so it must not be cleared from
        // another thread in between.
        if (attr != null && attr.getOnSequenceUpdateAfter() != null) {
            attr.getOnSequenceUpdateAfter().invoke(this);
        }
    }

    @Override
    public ICMvAttr getAttr() {
        return attr;
    }

    @Override
    public void setAttr(ICMvAttr attr) {
        this.attr = attr;
    }

    @Override
    public double getBaseValue() {
        return baseValue;
    }

    @Override
    public void setBaseValue(double value) {
        this.baseValue = value;
        // Marks the caches dirty so the next read rebuilds them with the new base value.
        setDirty();
    }

    @Override
    public double getDoubleValue(int pos) {
        updateIfDirty();
        // No key, or no cache built: the base value stands for every frame.
        if (keyMin > keyMax || values2 == null || values2.length == 0) {
            return baseValue;
        }
        // Frames outside the keys take the nearest end value.
        int last = Math.min(keyMax - posStart, values2.length - 1);
        // With posStart 10 and keyMax 20, frame 5 reads values2[0] and frame 25 reads values2[10].
        int index = Math.max(0, Math.min(pos - posStart, last));
        return values2[index];
    }

    /** Blends the values of the two whole frames around {@code pos}. */
    @Override
    public double getDoubleValue(double pos) {
        // floor rather than a cast, so negative frames round down: -0.5 blends frames -1 and 0.
        int lower = (int) Math.floor(pos);
        double ratio = pos - lower;
        double v0 = getDoubleValue(lower);
        // A whole frame needs no second read.
        if (ratio == 0.0) {
            return v0;
        }
        // At frame 2.25, between values 4 and 8, this gives 4 + 4 * 0.25 = 5.
        return v0 + (getDoubleValue(lower + 1) - v0) * ratio;
    }

    @Override
    public int[] getKeyFrames() {
        updateIfDirty();
        if (keyPts2 == null || keyMin > keyMax) {
            return new int[0];
        }
        // keyPts2 may run past the last key, so the copy stops at the first entry equal to keyMax.
        // If keyMax is never found, the whole array is returned.
        int count = keyPts2.length;
        for (int i = 0; i < keyPts2.length; i++) {
            if (keyPts2[i] == keyMax) {
                count = i + 1;
                break;
            }
        }
        // A copy, so callers cannot change the cache.
        return java.util.Arrays.copyOf(keyPts2, count);
    }

    @Override
    public boolean isKeyFrame(int pos) {
        return KeyFrames.INSTANCE.contains(getKeyFrames(), pos);
    }

    @Override
    public double getCurMin() {
        updateIfDirty();
        return curMin;
    }

    @Override
    public double getCurMax() {
        updateIfDirty();
        return curMax;
    }

    @Override
    public ICValueSequence copy() {
        return (ICValueSequence) deepCopy(CopyParam.Companion.getBackupParam());
    }

    @Override
    public ICopyable reflectCopy() {
        return ICopyable.ICopyableDefaults.reflectCopy(this, CopyParam.Companion.getBackupParam());
    }

    /** Copies the owner and the base value of {@code src}; the caches are rebuilt on the next read. */
    protected void reinitBase(ACValueSequence src) {
        this.attr = src.attr;
        this.baseValue = src.baseValue;
        // Calls setDirty_exe directly, so an override of setDirty does not run during a copy.
        setDirty_exe(true);
    }
}
