/*
 * Serializable container of game motions and motion groups. attachModelSource must be called after
 * loading: it stores the model source, then binds every motion and group back to this set, which
 * lets layers resolve their GUIDs through findMotion.
 */
package com.telvifen.cubism.doc.gameData.motions

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CGameMotionGuid
import com.telvifen.util.insertOrAppend

@SerializableClass
class CGameMotionSet {

    @Serialize
    val gameMotions : List<ICGameMotion> = CArrayList()
    @Serialize
    val gameMotionGroups : List<CGameMotionGroup> = CArrayList()

    @DontSerialize
    private var modelSource : CModelSource? = null

    fun attachModelSource(modelSource: CModelSource) {
        this.modelSource = modelSource
        this.gameMotions.forEach { it.bind(this) }
        this.gameMotionGroups.forEach { it.setGameMotionSet(this) }
    }

    /**
     * Linear search by GUID that throws NoSuchElementException when no motion matches.
     */
    fun findMotion(guid: CGameMotionGuid): ICGameMotion {
        return gameMotions.first { it.getMotionGuid() == guid }
    }

    fun insertMotion(motion: ICGameMotion, index: Int = -1) {
        insertOrAppend(gameMotions as MutableList<ICGameMotion>, motion, index)
    }

}
