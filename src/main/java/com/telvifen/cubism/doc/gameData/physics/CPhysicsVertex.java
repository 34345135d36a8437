package com.telvifen.cubism.doc.gameData.physics;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CPhysicsDataGuid;

/**
 * One vertex of the pendulum chain of a physics setting. The first vertex of a setting is the
 * root, moved by the inputs; every other vertex hangs at the radius from the one before it.
 *
 * The mobility (0..1) is the share of its speed a vertex keeps per 1/60 s (1 swings freely, 0
 * stops at once), the delay slows its own time down (1 = real time, 2 = half speed) and the
 * acceleration scales the gravity that pulls it. The position is the rest position, laid out by
 * {@link CPhysicsSettingsSource#updatePhysicsSettings()}.
 */
@SerializableClass
public class CPhysicsVertex implements ICopyable {

    private CPhysicsDataGuid guid = new CPhysicsDataGuid();
    private GVector2 position = new GVector2();
    /**
     * The share of speed kept per 1/60 s. Over one second 0.95 keeps 0.95^60 ≈ 0.046 of the speed.
     */
    private float mobility = 0.95f;
    /**
     * At 0 or below the vertex's own time stands still: it gets no speed or gravity and is only
     * kept at its radius.
     */
    private float delay = 1f;
    private float acceleration = 1f;
    /**
     * The root keeps 0. A vertex with radius 0 sits on its parent.
     */
    private float radius = 0f;

    public CPhysicsDataGuid getGuid() {
        return guid;
    }

    public void setGuid(CPhysicsDataGuid guid) {
        this.guid = guid;
    }

    public GVector2 getPosition() {
        return position;
    }

    public void setPosition(GVector2 position) {
        this.position = position;
    }

    public float getMobility() {
        return mobility;
    }

    public void setMobility(float mobility) {
        this.mobility = mobility;
    }

    public float getDelay() {
        return delay;
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }

    public float getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(float acceleration) {
        this.acceleration = acceleration;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /** A duplicate gets a guid of its own; any other copy keeps the guid. */
    @Override
    public CPhysicsVertex deepCopy(CopyParam param) {
        CPhysicsVertex copy = new CPhysicsVertex();
        copy.reinit(this, param);
        // Runs after reinit because reinit copies the source's guid.
        if (param.isDuplicate()) copy.guid = new CPhysicsDataGuid();
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CPhysicsVertex)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CPhysicsVertex s = (CPhysicsVertex) source;
        guid = s.guid;
        // A new vector, because setPosition stores the reference it is given; sharing it would tie
        // the copy to the source.
        position = new GVector2(s.position);
        mobility = s.mobility;
        delay = s.delay;
        acceleration = s.acceleration;
        radius = s.radius;
    }
}
