package com.telvifen.cubism.doc.animation.movie.effect.attr.value;

import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr;

/**
 * An animated number: values keyed at frames, read back for any frame. With no key the sequence
 * gives its base value everywhere.
 */
public interface ICValueSequence extends ICopyable {

    /** The attribute that owns the sequence, or null. */
    ICMvAttr getAttr();

    /**
     * null detaches the sequence from any attribute.
     */
    void setAttr(ICMvAttr attr);

    /** The value at frame {@code pos}; before the first key the first key's value, after the last the last one's. */
    double getDoubleValue(int pos);

    /** The value at a point between frames. */
    double getDoubleValue(double pos);

    /** The value used where there is no key at all (the parameter's default). */
    double getBaseValue();

    void setBaseValue(double value);

    /**
     * A float widens to double without loss.
     */
    default void setBaseValue(float value) {
        setBaseValue((double) value);
    }

    /** Sets the value at {@code pos}, adding a key there if there is none. */
    void setDoubleValueAuto(int pos, double value);

    /** Removes the key at {@code pos}, if there is one. */
    void removeDoubleValueAuto(int pos);

    /** Removes every key. */
    void clear();

    /** The key frames in ascending order. */
    int[] getKeyFrames();

    /**
     * True only for a key exactly at frame pos.
     */
    boolean isKeyFrame(int pos);

    /** The lowest value the curve passes through. */
    double getCurMin();

    /** The highest value the curve passes through. */
    double getCurMax();

    /** Marks the cached values as stale; they are rebuilt on the next read. */
    void setDirty();

    /** Inserts {@code frameCount} frames at {@code pos}: keys at or after it move later. */
    void addFrame(int pos, int frameCount);

    /** Removes {@code frameCount} frames from {@code pos}: keys inside go, later keys move back. */
    void removeFrame(int pos, int frameCount);

    /** A deep copy of the sequence, owned by the same attribute. */
    ICValueSequence copy();

    /** Prints the keys to the console. */
    void dump();
}
