/*
 * Before the modeling view opens, binds each object's morph targets to that object. It then
 * removes every target that has no keyform, parameter guid or key value, and logs how many were
 * removed.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.util.log.AppLogger

/**
 * モデリングビューを開く前に、モデルのモーフターゲットを整える。
 */
object MorphTargetHelper {
    val instance get() = this

    /**
     * 各オブジェクトのモーフターゲットを持ち主に結び、キーフォームの無くなったモーフターゲットを除く。
     */
    fun prepare(source: CModelSource) {
        for (obj in source.allObjects) {
            val set = obj.keyformMorphTargetSet
            set.setup(obj)
            val broken = set.morphTargets.filter { it.keyform == null || it.parameterGuid == null || it.keyValue == null }
            if (broken.isNotEmpty()) {
                AppLogger.warn("Recovered : ${broken.size} invalid morph targets removed from $obj")
                set.morphTargets.removeAll(broken.toSet())
            }
        }
    }
}
