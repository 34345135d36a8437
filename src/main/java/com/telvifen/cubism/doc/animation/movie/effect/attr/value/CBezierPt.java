package com.telvifen.cubism.doc.animation.movie.effect.attr.value;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.serialize.SerializableClass;

/**
 * A key of an animation curve: the anchor (frame and value), the handle before it ({@link #prev},
 * shaping the segment that ends here) and the handle after it ({@link #next}, shaping the segment
 * that starts here), and the curve type of the segment that starts here.
 */
@SerializableClass
public class CBezierPt implements ICopyable {

    /**
     * getPos and getDoubleValue read the anchor with no null check, so it must not be set to null.
     */
    private CSeqPt anchor = new CSeqPt();

    /**
     * Null when the key has no handle on that side. The copy and toString keep the null.
     */
    private CBezierCtrlPt prev;

    private CBezierCtrlPt next;

    /**
     * Default for the no-arg constructor. The type shapes the segment after this key, not the one
     * before it.
     */
    private CCurveType curveType = CCurveType.BEZIER;

    public CBezierPt() {
    }

    /**
     * Starts with no handles: prev and next stay null until set.
     */
    public CBezierPt(int pos, double value, CCurveType curveType) {
        this.anchor = new CSeqPt(pos, value);
        this.curveType = curveType;
    }

    public CSeqPt getAnchor() {
        return anchor;
    }

    public void setAnchor(CSeqPt anchor) {
        this.anchor = anchor;
    }

    public CBezierCtrlPt getPrev() {
        return prev;
    }

    public void setPrev(CBezierCtrlPt prev) {
        this.prev = prev;
    }

    public CBezierCtrlPt getNext() {
        return next;
    }

    public void setNext(CBezierCtrlPt next) {
        this.next = next;
    }

    public CCurveType getCurveType() {
        return curveType;
    }

    public void setCurveType(CCurveType curveType) {
        this.curveType = curveType;
    }

    /** The anchor's frame. */
    public int getPos() {
        return anchor.getPos();
    }

    /** Moves the anchor only; the handles keep their frames. */
    public void setPos(int pos) {
        anchor.setPos(pos);
    }

    public double getDoubleValue() {
        return anchor.getDoubleValue();
    }

    /** Sets the anchor value only; the handles keep their values. */
    public void setDoubleValue(double value) {
        anchor.setValue(value);
    }

    @Override
    public CBezierPt deepCopy(CopyParam param) {
        CBezierPt copy = new CBezierPt();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CBezierPt)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CBezierPt src = (CBezierPt) source;
        // A new anchor, so moving the copy's key leaves the source's key where it is.
        this.anchor = new CSeqPt(src.anchor);
        // Handles are deep copies, and a missing handle stays missing.
        this.prev = src.prev == null ? null : src.prev.deepCopy(param);
        this.next = src.next == null ? null : src.next.deepCopy(param);
        this.curveType = src.curveType;
    }

    @Override
    public ICopyable reflectCopy() {
        return ICopyable.ICopyableDefaults.reflectCopy(this, CopyParam.Companion.getBackupParam());
    }

    @Override
    public String toString() {
        return "{pos:" + getPos() + " , value:" + getDoubleValue() + " , type:" + curveType
                + " , prev:" + prev + " , next:" + next + "}";
    }
}
