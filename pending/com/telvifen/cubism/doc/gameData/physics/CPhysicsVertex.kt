package com.telvifen.cubism.doc.gameData.physics

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CPhysicsDataGuid

/**
 * One vertex of the pendulum chain of a physics setting. The first vertex of a setting is the
 * root, moved by the inputs; every other vertex hangs at [radius] from the one before it.
 *
 * [mobility] (0..1) is the share of its speed a vertex keeps per 1/60 s (1 swings freely, 0 stops
 * at once), [delay] slows its own time down (1 = real time, 2 = half speed) and [acceleration]
 * scales the gravity that pulls it. [position] is the rest position, laid out by
 * [CPhysicsSettingsSource.updatePhysicsSettings].
 */
@SerializableClass
class CPhysicsVertex : ICopyable {

    var guid: CPhysicsDataGuid = CPhysicsDataGuid()

    var position: GVector2 = GVector2()

    var mobility: Float = 0.95f

    var delay: Float = 1f

    var acceleration: Float = 1f

    var radius: Float = 0f

    /** A duplicate gets a guid of its own; any other copy keeps the guid. */
    override fun deepCopy(param: CopyParam): CPhysicsVertex {
        val copy = CPhysicsVertex()
        copy.reinit(this, param)
        if (param.isDuplicate()) copy.guid = CPhysicsDataGuid()
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CPhysicsVertex) throw IllegalStateException("reinit type mismatch : $source")
        guid = source.guid
        position = GVector2(source.position)
        mobility = source.mobility
        delay = source.delay
        acceleration = source.acceleration
        radius = source.radius
    }
}
