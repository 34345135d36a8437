package com.telvifen.cubism.doc.animation.movie.effect.attr.value;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr;
import com.telvifen.serialize.SerializableClass;

/**
 * A sequence of whole numbers, such as a frame step: keys hold their value until the next key
 * (new keys are STEP keys), and values are read rounded.
 */
@SerializableClass
public class CIntSequence extends CMutableSequence {

    public CIntSequence() {
        // Set in both constructors, so a sequence made by deepCopy starts with STEP as well.
        setDefaultCurveType(CCurveType.STEP);
    }

    public CIntSequence(ICMvAttr attr, int baseValue) {
        super(attr, baseValue);
        setDefaultCurveType(CCurveType.STEP);
    }

    /** The value at frame {@code pos}, rounded to a whole number. */
    public int getIntValue(int pos) {
        // Math.round rounds halves up (2.5 gives 3, -2.5 gives -2) and returns a long, which is
        // narrowed to int.
        return (int) Math.round(getDoubleValue(pos));
    }

    @Override
    public CIntSequence deepCopy(CopyParam param) {
        CIntSequence copy = new CIntSequence();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CIntSequence)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        // The type check above stops a plain CMutableSequence from being copied into an int
        // sequence.
        super.reinit(source, param);
    }
}
