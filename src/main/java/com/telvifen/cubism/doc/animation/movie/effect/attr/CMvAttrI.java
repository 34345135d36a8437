/*
 * Keeps a whole-number animated value, such as a frame step, as a CIntSequence whose keys hold
 * their value until the next key. The constructor with a track starts a keyless sequence at the
 * base value, owned by this attribute. Key-frame reads and clearing go straight to the sequence,
 * and a null sequence counts as having no keys. Copies go through reinit: reinitBase takes the
 * shared fields, and the sequence is deep-copied, so the copy has its own keys but keeps the same
 * track.
 */
package com.telvifen.cubism.doc.animation.movie.effect.attr;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CIntSequence;
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source;
import com.telvifen.cubism.doc.model.id.CAttrId;
import com.telvifen.serialize.SerializableClass;

/**
 * A whole-number attribute, keyed as a step sequence ({@link CIntSequence}); the frame step of a
 * track or parameter group is one.
 */
@SerializableClass
public class CMvAttrI extends ICMvAttr {

    private CIntSequence valueData;

    public CMvAttrI() {
    }

    /** An attribute with no key, giving {@code baseValue}. */
    public CMvAttrI(ICMvTrack_Source track, CAttrId id, String name, int baseValue) {
        super(track, id, name);
        this.valueData = new CIntSequence(this, baseValue);
    }

    @Override
    public CIntSequence getValueData() {
        return valueData;
    }

    /**
     * Linking the sequence back to this attribute lets its notifyUpdated call reach this
     * attribute's listener. Null is accepted and leaves the attribute keyless.
     */
    public void setValueData(CIntSequence valueData) {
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

    @Override
    public CMvAttrI deepCopy(CopyParam param) {
        CMvAttrI copy = new CMvAttrI();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CMvAttrI)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CMvAttrI src = (CMvAttrI) source;
        reinitBase(src);
        // The deep-copied sequence still names the source attribute as its owner, so going through
        // setValueData re-points it at this copy.
        setValueData(src.valueData == null ? null : src.valueData.deepCopy(param));
    }
}
