/*
 * Serializable motion that stacks other motions, referenced by GUID, with a blend type and a
 * weight. After deserialization only the GUID list exists, and bind resolves each GUID through the
 * owning set into loadedLayers in the same order.
 */
package com.telvifen.cubism.doc.gameData.motions

import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CGameMotionGuid

@SerializableClass
class CGameMotionLayer : ICGameMotion {

    @Serialize
    private var name = "Motion Layer"
    override fun getName(): String = name

    @Serialize
    private val motionGuid = CGameMotionGuid.create()
    override fun getMotionGuid(): CGameMotionGuid = motionGuid

    @Serialize
    private var blendType = AnimationBlendType.OVERRIDE
    @Serialize
    private var weight = 1f
    @Serialize
    private val layers = CArrayList<CGameMotionGuid>()
    @DontSerialize
    private val loadedLayers = CArrayList<ICGameMotion>()

    /**
     * Each GUID must match a motion in the set, or findMotion throws, and the result is always
     * true.
     */
    override fun bind(set: CGameMotionSet): Boolean {
        _gameMotionSet = set

        layers.forEach {
            loadedLayers.add(set.findMotion(it))
        }

        return true
    }

    @DontSerialize
    private var _gameMotionSet: CGameMotionSet? = null

    @SerializableClass
    enum class AnimationBlendType {
        OVERRIDE,
        ADD
    }

}
