/*
 * Common contract for game motions: a display name, a GUID that motion sets use to look motions
 * up, and bind, which links the motion to its owning set after loading.
 */
package com.telvifen.cubism.doc.gameData.motions

import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CGameMotionGuid

@SerializableClass
interface ICGameMotion {

    fun getName(): String
    fun getMotionGuid(): CGameMotionGuid
    fun bind(set: CGameMotionSet): Boolean

    companion object {
        private val NULL_MOTION : ICGameMotion = object : ICGameMotion {
            override fun getName(): String {
                return TODO("not implemented")
            }

            // This instance reports bind as unsuccessful by returning false.
            override fun bind(set: CGameMotionSet): Boolean {
                return false
            }

            private val motionGuid = CGameMotionGuid.create()
            override fun getMotionGuid(): CGameMotionGuid = motionGuid

        }
    }

}
