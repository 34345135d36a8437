/*
 * Holds an editable deep copy of a 3D rotation extension. Edits go to the copy, and applyCurrent
 * writes them back to the original while keeping the original's owner.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d

import com.telvifen.core.CopyParam
import com.telvifen.type.CParameterGuid

/**
 * 3D 回転の編集中の値: [data]（持ち主の拡張）の写しを [working] で編集し、[applyCurrent] で [data] に写す。
 */
class CRotate3DExtensionWrapper(val data: CRotate3DExtension?) {

    /** 対応付けたパラメータ */
    class ParameterMapping(var parameterGuid0: CParameterGuid, var parameterGuid1: CParameterGuid)

    /** 編集中の値 */
    val working: CRotate3DExtension? = data?.deepCopy(CopyParam.backupParam) as CRotate3DExtension?

    /** 変更があって、適用が要るとき true */
    var needUpdate: Boolean = false

    /** 適用を Undo に残すとき true */
    var needUndo: Boolean = true

    /**
     * Builds a new mapping on every call from the working copy, using default guids when there is
     * no copy. Changing the mapping does not change the working copy.
     */
    val parameterMapping: ParameterMapping
        get() = ParameterMapping(
            working?.mappedParameterGuid0 ?: CParameterGuid.createDefault(),
            working?.mappedParameterGuid1 ?: CParameterGuid.createDefault()
        )

    /**
     * 編集中の値を [data] に写して返す（[apply] が false なら写さず、変更の印だけを消す）。
     */
    fun applyCurrent(apply: Boolean = true): CRotate3DExtension? {
        // Passing false drops the pending change without writing anything. Passing true does not
        // clear needUpdate.
        if (!apply) {
            needUpdate = false
            return data
        }
        val src = working ?: return null
        val dst = data ?: return null
        // The owner is saved before reinit and put back afterwards, so the original keeps its own
        // owner whatever the copy carries.
        val owner = dst._owner
        dst.reinit(src, CopyParam.backupParam)
        dst._owner = owner
        return dst
    }
}
