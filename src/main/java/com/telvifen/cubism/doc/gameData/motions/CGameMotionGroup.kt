/*
 * Serializable named group of motion GUIDs. The owning motion set is a runtime-only back reference
 * that is excluded from serialization and supplied through setGameMotionSet after loading.
 */
package com.telvifen.cubism.doc.gameData.motions

import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CGameMotionGuid

@SerializableClass
class CGameMotionGroup {

    @Serialize
    private var name = "Group"
    @Serialize
    private val gameDataMotions = CArrayList<CGameMotionGuid>()
    @DontSerialize
    private var gameMotionSet : CGameMotionSet? = null

    fun setGameMotionSet(gameMotionSet: CGameMotionSet) {
        this.gameMotionSet = gameMotionSet
    }

}
