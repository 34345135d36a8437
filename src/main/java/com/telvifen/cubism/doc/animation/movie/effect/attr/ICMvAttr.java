package com.telvifen.cubism.doc.animation.movie.effect.attr;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.movie.effect.CMvParameter_Group;
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.ICValueSequence;
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source;
import com.telvifen.cubism.doc.model.id.CAttrId;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.Guid;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * An animated attribute of an effect: one value (a number, a whole number or a point) keyed over
 * the frames of its track. The subclasses hold the sequence of keys ({@link #getValueData()});
 * this class holds what every attribute has: its id, the guid of the model object it drives, its
 * name, its track and parameter group, the timeline flags, and free option values.
 */
@SerializableClass
public abstract class ICMvAttr implements ICopyable {

    /** Digits after the point that attribute values are kept to. */
    private static final int VALUE_DIGITS = 3;

    /**
     * The no-arg constructor leaves this not-initialized until reinit or setId.
     */
    protected CAttrId id = CAttrId.Companion.getNotInitialized();

    /** The model object (parameter, part...) the attribute drives, or null. */
    protected Guid guid;

    protected String name = "";

    protected ICMvTrack_Source track;

    protected CMvParameter_Group paramGroup;

    /** Hidden in the timeline while shy mode is on. */
    protected boolean shyMode;

    /** Held at its current value while the scene is frozen. */
    protected boolean freezeMode;

    protected boolean editable = true;

    /** Free values by key, such as the fade times (see ICMvEffect.fadeInParamKey()). */
    protected HashMap<String, Object> optionParams = new HashMap<>();

    /** Called after the value sequence has rebuilt its caches. */
    protected transient Function1<? super ICValueSequence, Unit> onSequenceUpdateAfter;

    /**
     * For copies. reinit fills the fields afterwards.
     */
    protected ICMvAttr() {
    }

    protected ICMvAttr(ICMvTrack_Source track, CAttrId id, String name) {
        this.track = track;
        this.id = id;
        this.name = name;
    }

    /** The keyed values: an {@link ICValueSequence}, or a point sequence for point attributes. */
    public abstract ICopyable getValueData();

    /** The key frames in ascending order. */
    public abstract int[] getKeyFrames();

    /** Removes every key. */
    public abstract void clearValue();

    public boolean isKeyFrame(int pos) {
        // Binary search: correct only while getKeyFrames returns ascending frames.
        return KeyFrames.INSTANCE.contains(getKeyFrames(), pos);
    }

    public CAttrId getId() {
        return id;
    }

    public void setId(CAttrId id) {
        this.id = id;
    }

    public Guid getGuid() {
        return guid;
    }

    public void setGuid(Guid guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ICMvTrack_Source getTrack() {
        return track;
    }

    public ICMvTrack_Source get_track() {
        return track;
    }

    public void setTrack(ICMvTrack_Source track) {
        this.track = track;
    }

    public CMvParameter_Group getParamGroup() {
        return paramGroup;
    }

    public void setParamGroup(CMvParameter_Group paramGroup) {
        this.paramGroup = paramGroup;
    }

    public boolean isShyMode() {
        return shyMode;
    }

    public void setShyMode(boolean shyMode) {
        this.shyMode = shyMode;
    }

    public boolean isFreezeMode() {
        return freezeMode;
    }

    public void setFreezeMode(boolean freezeMode) {
        this.freezeMode = freezeMode;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public Object getOptionParam(String key) {
        return optionParams.get(key);
    }

    public void setOptionParam(String key, Object value) {
        // Replaces any value under the same key. HashMap accepts null keys and values.
        optionParams.put(key, value);
    }

    public Function1<? super ICValueSequence, Unit> getOnSequenceUpdateAfter() {
        return onSequenceUpdateAfter;
    }

    public void setOnSequenceUpdateAfter(Function1<? super ICValueSequence, Unit> listener) {
        this.onSequenceUpdateAfter = listener;
    }

    /** {@code value} rounded to the digits attribute values are kept to. */
    public double reformatDigits(double value) {
        double scale = Math.pow(10, VALUE_DIGITS);
        // With 3 digits, 1.23456 gives 1.235. Math.round returns a long, so values beyond about
        // 9.2e15 are clamped.
        return Math.round(value * scale) / scale;
    }

    @Override
    public ICopyable reflectCopy() {
        // Uses the backup copy parameters.
        return ICopyable.ICopyableDefaults.reflectCopy(this, CopyParam.Companion.getBackupParam());
    }

    /** Copies what every attribute has from {@code src}; the copy stays on the same track and model object. */
    protected void reinitBase(ICMvAttr src) {
        this.id = src.id;
        this.guid = src.guid;
        this.name = src.name;
        // track and paramGroup are shared references, so the copy reports the same owner as the
        // source.
        this.track = src.track;
        this.paramGroup = src.paramGroup;
        this.shyMode = src.shyMode;
        this.freezeMode = src.freezeMode;
        // The update listener is not copied, so a copy starts with none.
        this.editable = src.editable;
        // A new map, so adding options on the copy leaves the source alone. The option values
        // themselves are shared.
        this.optionParams = new HashMap<>(src.optionParams);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + id + " : " + name + ")";
    }
}
