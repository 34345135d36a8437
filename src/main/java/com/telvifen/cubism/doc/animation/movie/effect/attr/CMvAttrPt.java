/*
 * Keeps an animated point as an ICXY_ValueSequence. The constructor with a track starts it as a
 * keyless CXY_TNSSequence at the base point. getValueData and getValueDataXY return the same
 * sequence. Key-frame reads and clearing treat a null sequence as having no keys, but getPoint and
 * setValueAuto need a sequence to be set. reinit takes the shared fields through reinitBase, then
 * deep-copies the sequence and re-owns it.
 */
package com.telvifen.cubism.doc.animation.movie.effect.attr;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.movie.effect.attr.xy.CXY_TNSSequence;
import com.telvifen.cubism.doc.animation.movie.effect.attr.xy.ICXY_ValueSequence;
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source;
import com.telvifen.cubism.doc.model.id.CAttrId;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.serialize.SerializableClass;

/** A point attribute (a position, an anchor), keyed as a smooth path ({@link CXY_TNSSequence}). */
@SerializableClass
public class CMvAttrPt extends ICMvAttr {

    private ICXY_ValueSequence valueDataXY;

    public CMvAttrPt() {
    }

    /** An attribute with no key, giving {@code base}. */
    public CMvAttrPt(ICMvTrack_Source track, CAttrId id, String name, GVector2 base) {
        super(track, id, name);
        // This goes through the setter instead of the field so the new sequence is linked back to
        // this attribute.
        setValueDataXY(new CXY_TNSSequence(base.x, base.y, 0));
    }

    @Override
    public ICXY_ValueSequence getValueData() {
        return valueDataXY;
    }

    public ICXY_ValueSequence getValueDataXY() {
        return valueDataXY;
    }

    /**
     * Null is accepted and makes getKeyFrames return an empty array and clearValue do nothing.
     */
    public void setValueDataXY(ICXY_ValueSequence valueDataXY) {
        this.valueDataXY = valueDataXY;
        if (valueDataXY != null) {
            valueDataXY.setAttr(this);
        }
    }

    @Override
    public int[] getKeyFrames() {
        return valueDataXY == null ? new int[0] : valueDataXY.getKeyFrames();
    }

    @Override
    public void clearValue() {
        if (valueDataXY != null) {
            valueDataXY.clear();
        }
    }

    /** The point at frame {@code pos}. */
    public GVector2 getPoint(int pos) {
        return valueDataXY.getPoint(pos);
    }

    /** Sets the point at {@code pos}, adding a key there if there is none. */
    public void setValueAuto(int pos, GVector2 value) {
        // The point's x and y are passed separately, so the sequence keeps no reference to the
        // caller's vector.
        valueDataXY.setPointAuto(pos, value.x, value.y);
    }

    @Override
    public CMvAttrPt deepCopy(CopyParam param) {
        CMvAttrPt copy = new CMvAttrPt();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CMvAttrPt)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CMvAttrPt src = (CMvAttrPt) source;
        reinitBase(src);
        // The copied sequence is handed to setValueDataXY so that it belongs to this copy and not
        // to the source attribute.
        setValueDataXY(src.valueDataXY == null ? null : (ICXY_ValueSequence) src.valueDataXY.deepCopy(param));
    }
}
