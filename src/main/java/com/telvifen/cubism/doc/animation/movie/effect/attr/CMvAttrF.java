package com.telvifen.cubism.doc.animation.movie.effect.attr;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.movie.core.CMvMovieInfo;
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence;
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.ICValueSequence;
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source;
import com.telvifen.cubism.doc.model.id.CAttrId;
import com.telvifen.serialize.DontSerialize;
import com.telvifen.serialize.SerializableClass;

/**
 * A number attribute, keyed as an animation curve ({@link CMutableSequence}) and kept within
 * {@link #getRangeMin()}..{@link #getRangeMax()}. A repeating attribute (an angle that wraps
 * round, say) has an open range and wraps its values into the repeat range.
 */
@SerializableClass
public class CMvAttrF extends ICMvAttr {

    /**
     * Null only on an instance built with the no-arg constructor before reinit; the value getters
     * and setters below read it without a null check.
     */
    private ICValueSequence valueData;

    private double rangeMin;

    private double rangeMax;

    private boolean repeat;

    private double repeatMin;

    private double repeatMax;

    /** The form animation keyforms of the model object this attribute edits, when it edits one. */
    @DontSerialize
    public transient Object linked_keyFormsForObject;

    /**
     * Used by deepCopy; every field is filled by reinit afterwards.
     */
    public CMvAttrF() {
    }

    /** An attribute whose curve has no key and gives {@code baseValue}. */
    public CMvAttrF(ICMvTrack_Source track, CAttrId id, String name, double baseValue, double rangeMin, double rangeMax) {
        super(track, id, name);
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.valueData = new CMutableSequence(this, baseValue);
    }

    @Override
    public ICValueSequence getValueData() {
        return valueData;
    }

    public void setValueData(ICValueSequence valueData) {
        this.valueData = valueData;
        if (valueData != null) {
            valueData.setAttr(this);
        }
    }

    @Override
    public int[] getKeyFrames() {
        return valueData == null ? new int[0] : valueData.getKeyFrames();
    }

    @Override
    public void clearValue() {
        if (valueData != null) {
            valueData.clear();
        }
    }

    public double getDoubleValue(int pos) {
        // Precondition: value data is set. Unlike getKeyFrames and clearValue, this has no null
        // check.
        return valueData.getDoubleValue(pos);
    }

    /** The value at {@code sec} seconds of the scene, at the scene's frame rate. */
    public double getDoubleValueBySec(double sec) {
        // sec * fps may fall between frames, and the sequence blends the two frames around it. At
        // 30 fps, 0.5 s reads frame 15.
        return valueData.getDoubleValue(sec * fps());
    }

    /** Sets the value at {@code pos}, adding a key there if there is none. */
    public void setValueAuto(int pos, double value) {
        valueData.setDoubleValueAuto(pos, value);
    }

    /**
     * The float overloads widen to double and run the same code.
     */
    public void setValueAuto(int pos, float value) {
        setValueAuto(pos, (double) value);
    }

    /** Removes the key at {@code pos}, if there is one. */
    public void removeValueAuto(int pos) {
        valueData.removeDoubleValueAuto(pos);
    }

    public double getRangeMin() {
        return rangeMin;
    }

    public void setRangeMin(double rangeMin) {
        this.rangeMin = rangeMin;
    }

    public void setRangeMin(float rangeMin) {
        setRangeMin((double) rangeMin);
    }

    public double getRangeMax() {
        return rangeMax;
    }

    public void setRangeMax(double rangeMax) {
        this.rangeMax = rangeMax;
    }

    public void setRangeMax(float rangeMax) {
        setRangeMax((double) rangeMax);
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setRepeatMin(double repeatMin) {
        this.repeatMin = repeatMin;
    }

    public void setRepeatMin(float repeatMin) {
        setRepeatMin((double) repeatMin);
    }

    public void setRepeatMax(double repeatMax) {
        this.repeatMax = repeatMax;
    }

    public void setRepeatMax(float repeatMax) {
        setRepeatMax((double) repeatMax);
    }

    /** The lower end of the parameter's own range: the repeat range's for a repeating attribute. */
    public double getParamRangeMin() {
        // For a repeating attribute, rangeMin/rangeMax are left open, so the repeat bounds are the
        // parameter's real range.
        return repeat ? repeatMin : rangeMin;
    }

    public double getParamRangeMax() {
        return repeat ? repeatMax : rangeMax;
    }

    /**
     * {@code value} wrapped into the repeat range of a repeating attribute (other attributes give
     * it back as it is). With range -180..180, 190 gives -170.
     */
    public double getRepeatedValue(double value) {
        double length = repeatMax - repeatMin;
        // A zero or inverted repeat range would give a zero or negative modulus, so the value
        // passes through unchanged.
        if (!repeat || length <= 0) {
            return value;
        }
        // Java's % keeps the dividend's sign. With -180..180, -190 gives offset -10 here, then
        // 350, and the result is 170. Results lie in [repeatMin, repeatMax).
        double offset = (value - repeatMin) % length;
        if (offset < 0) {
            offset += length;
        }
        return repeatMin + offset;
    }

    private double fps() {
        // An attribute not yet on a track is read at the default frame rate.
        if (track == null) {
            return CMvMovieInfo.Companion.getDefaultFps();
        }
        return track.getSceneSource().getMovieInfo().getFps();
    }

    @Override
    public CMvAttrF deepCopy(CopyParam param) {
        CMvAttrF copy = new CMvAttrF();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CMvAttrF)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CMvAttrF src = (CMvAttrF) source;
        // The range and repeat fields are copied after the base fields, so the copy keeps the
        // source's limits.
        reinitBase(src);
        this.rangeMin = src.rangeMin;
        this.rangeMax = src.rangeMax;
        this.repeat = src.repeat;
        this.repeatMin = src.repeatMin;
        this.repeatMax = src.repeatMax;
        // The linked keyforms object is shared with the source, not copied.
        this.linked_keyFormsForObject = src.linked_keyFormsForObject;
        // Goes through setValueData so the copied sequence's owner becomes this attribute rather
        // than the source.
        setValueData(src.valueData == null ? null : (ICValueSequence) src.valueData.deepCopy(param));
    }
}
