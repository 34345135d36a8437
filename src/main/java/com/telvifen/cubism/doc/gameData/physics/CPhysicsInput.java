package com.telvifen.cubism.doc.gameData.physics;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CParameterGuid;
import com.telvifen.type.CPhysicsDataGuid;

/**
 * One input of a physics setting: a parameter whose value, normalised into the setting's
 * position or angle range, moves the root of the vertex chain.
 *
 * The type chooses what the input drives: the x or y translation of the root (scaled by the x or
 * y of the translation scale) or the angle of the chain (scaled by the angle scale, in degrees).
 * The weight (0..{@link CPhysicsController#getMaxWeight()}) is its share of the total of its type;
 * reverse flips its sign.
 */
@SerializableClass
public class CPhysicsInput implements ICopyable {

    /**
     * Every input has its own guid; deepCopy keeps it unless duplicating.
     */
    private CPhysicsDataGuid guid = new CPhysicsDataGuid();

    /** The parameter read; an input without one does nothing. */
    private CParameterGuid source = null;

    private CPhysicsSourceType type = CPhysicsSourceType.SRC_TO_X;
    /**
     * Final, and filled with set on reinit, so an input keeps one vector object. Changes made
     * through getTranslationScale change the input.
     */
    private final GVector2 translationScale = new GVector2(1f, 1f);
    private float angleScale = 1f;
    /**
     * A new input has weight 0 and so moves nothing until it is given a weight.
     */
    private float weight = 0f;
    private boolean reverse = false;

    public CPhysicsDataGuid getGuid() {
        return guid;
    }

    public void setGuid(CPhysicsDataGuid guid) {
        this.guid = guid;
    }

    public CParameterGuid getSource() {
        return source;
    }

    public void setSource(CParameterGuid source) {
        this.source = source;
    }

    public CPhysicsSourceType getType() {
        return type;
    }

    public void setType(CPhysicsSourceType type) {
        this.type = type;
    }

    public GVector2 getTranslationScale() {
        return translationScale;
    }

    public float getAngleScale() {
        return angleScale;
    }

    public void setAngleScale(float angleScale) {
        this.angleScale = angleScale;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public boolean isReverse() {
        return reverse;
    }

    /** {@link #isReverse()} */
    public boolean getReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /** A duplicate gets a guid of its own; any other copy keeps the guid. */
    @Override
    public CPhysicsInput deepCopy(CopyParam param) {
        CPhysicsInput copy = new CPhysicsInput();
        copy.reinit(this, param);
        // Replaced after reinit, because reinit copies the source's guid.
        if (param.isDuplicate()) copy.guid = new CPhysicsDataGuid();
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CPhysicsInput)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CPhysicsInput s = (CPhysicsInput) source;
        // reinit copies the guid as well; only a duplicating deepCopy gives a new one.
        guid = s.guid;
        this.source = s.source;
        type = s.type;
        // Copied into this input's own vector rather than sharing the source's.
        translationScale.set(s.translationScale);
        angleScale = s.angleScale;
        weight = s.weight;
        reverse = s.reverse;
    }

    /** The parameter this input reads (same as the source). */
    public CParameterGuid getParameterGuid() {
        return source;
    }
}
