/*
 * Wraps the model's current random-pose setting, which can be null after loading. verify puts a
 * default setting back in that case, and copying deep-copies the current setting.
 */
package com.telvifen.cubism.doc.model.randomPose

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * モデルが持つランダムポーズの設定（いま使う設定 [current]）。
 */
@SerializableClass
class CRandomPoseSettingSet : ICopyable {

    /**
     * The JvmName on both accessors renames the property's JVM getter and setter, so the explicit
     * getCurrent below does not clash with them.
     */
    @Serialize
    @get:JvmName("current_")
    @set:JvmName("current_")
    var current: CRandomPoseSetting? = CRandomPoseSetting()

    fun getCurrent(): CRandomPoseSetting? = current

    /** 壊れたデータを直す: 設定が無ければ作る */
    fun verify() {
        if (current == null) current = CRandomPoseSetting()
    }

    override fun deepCopy(param: CopyParam): CRandomPoseSettingSet {
        val ret = CRandomPoseSettingSet()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? CRandomPoseSettingSet ?: throw IllegalStateException("reinit type mismatch : $source")
        // A null current stays null in the copy. Otherwise the copy gets its own setting with
        // fresh entry maps.
        current = src.current?.deepCopy(param)
    }
}
