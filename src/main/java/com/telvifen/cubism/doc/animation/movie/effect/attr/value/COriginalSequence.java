package com.telvifen.cubism.doc.animation.movie.effect.attr.value;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.serialize.SerializableClass;

/**
 * A sequence that keeps its keys as given and runs straight from one to the next (new keys are
 * LINEAR keys). It starts with one key.
 */
@SerializableClass
public class COriginalSequence extends CMutableSequence {

    /**
     * Used by deepCopy; it has no key until reinit fills it.
     */
    public COriginalSequence() {
        setDefaultCurveType(CCurveType.LINEAR);
    }

    /** A sequence with one key, {@code value} at frame {@code pos}, which is also its base value. */
    public COriginalSequence(int pos, double value) {
        // value serves as both the base value and the first key.
        super(null, value);
        setDefaultCurveType(CCurveType.LINEAR);
        // The default type is set first, so this key is added as LINEAR.
        setDoubleValueAuto(pos, value);
    }

    @Override
    public COriginalSequence deepCopy(CopyParam param) {
        COriginalSequence copy = new COriginalSequence();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        // Only COriginalSequence sources are accepted, which is stricter than the superclass
        // check.
        if (!(source instanceof COriginalSequence)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        super.reinit(source, param);
    }
}
