/*
 * Random-pose settings, all serialized and deep-copyable: an enable flag per parameter, an
 * expanded flag per parameter group for the settings screen, and that screen's scroll position. A
 * parameter with no entry counts as enabled.
 */
package com.telvifen.cubism.doc.model.randomPose

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * ランダムポーズの設定: どのパラメータを動かすか（パラメータごと）と、設定画面のグループの開閉。
 */
@SerializableClass
class CRandomPoseSetting : ICopyable {

    /** パラメータごとの設定 */
    @SerializableClass
    class ParameterEntry(@Serialize var isEnable: Boolean = true)

    /** グループごとの設定画面の状態 */
    @SerializableClass
    class GroupEntry(@Serialize var isExpand: Boolean = true)

    /**
     * A missing key means the parameter is enabled. RandomPoseReverseCoupler fills this map for
     * the model's parameters and trims it.
     */
    @Serialize
    val parameters: HashMap<CParameterId, ParameterEntry> = HashMap()

    /**
     * Entries created without an argument start expanded.
     */
    @Serialize
    val groups: HashMap<CParameterGroupId, GroupEntry> = HashMap()

    /** 設定画面のスクロール位置 */
    @Serialize
    var scrollPositionForGUI: Int = 0

    /** [id] のパラメータを動かすとき true（設定の無いパラメータは動かす） */
    fun isEnabled(id: CParameterId): Boolean = parameters[id]?.isEnable ?: true

    override fun deepCopy(param: CopyParam): CRandomPoseSetting {
        val ret = CRandomPoseSetting()
        ret.reinit(this, param)
        return ret
    }

    /**
     * Both maps are cleared and then refilled with new entry objects. Flag edits on the copy
     * therefore do not reach the source, while the id keys themselves are shared. A wrong source
     * type throws IllegalStateException before anything is cleared.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? CRandomPoseSetting ?: throw IllegalStateException("reinit type mismatch : $source")
        parameters.clear()
        src.parameters.forEach { (k, v) -> parameters[k] = ParameterEntry(v.isEnable) }
        groups.clear()
        src.groups.forEach { (k, v) -> groups[k] = GroupEntry(v.isExpand) }
        scrollPositionForGUI = src.scrollPositionForGUI
    }
}
