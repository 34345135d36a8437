package com.telvifen.cubism.doc.gameData.physics;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CParameterGuid;
import com.telvifen.type.CPhysicsDataGuid;

/**
 * One output of a physics setting: the swing of the segment that ends at the vertex at the vertex
 * index (1..vertex count - 1), written to the destination parameter.
 *
 * The type chooses what is read: the sideways (x) or vertical (y) offset of the vertex from
 * straight below its parent, scaled by the x or y of the translation scale, or the angle of the
 * segment against its parent segment in degrees, scaled by the angle scale. The weight blends the
 * result with the value the parameter has; reverse flips its sign.
 */
@SerializableClass
public class CPhysicsOutput implements ICopyable {

    private CPhysicsDataGuid guid = new CPhysicsDataGuid();
    private CParameterGuid destination = null;
    /**
     * 1 is the first vertex below the root. The root (0) has no parent segment, and
     * containInvalidVertexIndex treats 0 as invalid.
     */
    private int vertexIndex = 1;
    private CPhysicsSourceType type = CPhysicsSourceType.SRC_TO_X;
    /**
     * The field is final and the getter hands out this same vector, so callers change the scale in
     * place instead of replacing it.
     */
    private final GVector2 translationScale = new GVector2(1f, 1f);
    private float angleScale = 1f;
    private float weight = 0f;
    private boolean reverse = false;

    /**
     * How far the simulated value has gone below the parameter's minimum, as a multiple of the
     * distance from the default to the minimum (2 = twice as far); 0 while it stayed in range.
     * Kept by the simulation until reset; not saved.
     */
    private transient float valueBelowMinimum = 0f;

    /** Like {@link #getValueBelowMinimum()}, above the maximum. */
    private transient float valueExceededMaximum = 0f;

    public CPhysicsDataGuid getGuid() {
        return guid;
    }

    public void setGuid(CPhysicsDataGuid guid) {
        this.guid = guid;
    }

    public CParameterGuid getDestination() {
        return destination;
    }

    public void setDestination(CParameterGuid destination) {
        this.destination = destination;
    }

    public int getVertexIndex() {
        return vertexIndex;
    }

    public void setVertexIndex(int vertexIndex) {
        this.vertexIndex = vertexIndex;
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

    public float getValueBelowMinimum() {
        return valueBelowMinimum;
    }

    public void setValueBelowMinimum(float value) {
        valueBelowMinimum = value;
    }

    public float getValueExceededMaximum() {
        return valueExceededMaximum;
    }

    public void setValueExceededMaximum(float value) {
        valueExceededMaximum = value;
    }

    /** A duplicate gets a guid of its own; any other copy keeps the guid. */
    @Override
    public CPhysicsOutput deepCopy(CopyParam param) {
        CPhysicsOutput copy = new CPhysicsOutput();
        copy.reinit(this, param);
        // Runs after reinit because reinit copies the source's guid.
        if (param.isDuplicate()) copy.guid = new CPhysicsDataGuid();
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CPhysicsOutput)) {
            // A source of any other type is refused rather than half copied.
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CPhysicsOutput s = (CPhysicsOutput) source;
        guid = s.guid;
        destination = s.destination;
        vertexIndex = s.vertexIndex;
        type = s.type;
        // Copies the values into this object's own vector, so a vector already taken from
        // getTranslationScale stays live.
        translationScale.set(s.translationScale);
        angleScale = s.angleScale;
        weight = s.weight;
        reverse = s.reverse;
        // The transient overshoot values are copied too, so a backup copy carries the current
        // simulation state along.
        valueBelowMinimum = s.valueBelowMinimum;
        valueExceededMaximum = s.valueExceededMaximum;
    }

    /** The parameter this output writes (same as the destination). */
    public CParameterGuid getParameterGuid() {
        return destination;
    }
}
