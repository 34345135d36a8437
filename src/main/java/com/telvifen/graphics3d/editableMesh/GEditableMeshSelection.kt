/*
 * Holds the point selection for one GEditableMeshHandler and exposes it to the inspector tree. The
 * PointSelector accepts only MeshPointRef2 values. The tree node shows the handler's mesh as its
 * text and the selected points as its children. The handler is set by the secondary constructor or
 * copied by reinit; after the no-argument constructor alone it stays null, and reading handler
 * throws.
 */
package com.telvifen.graphics3d.editableMesh

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.doc.selection.ISelection
import com.telvifen.type.CArrayList

/**
 * GMeshの編集情報を表すクラス
 *
 */
class GEditableMeshSelection : ISelection, com.telvifen.inspector.inspectorTree.ICTreeAccessible {
    //    ～～～ 内部状態 ～～～
    override val pointSelector: com.telvifen.doc.selection.PointSelector
    private var _handler: GEditableMeshHandler? = null

    override val treeAccess: com.telvifen.inspector.inspectorTree.ListTreeAccess

    /**
     * デフォルトコンストラクタ
     */
    constructor() {
        val pointSelector = com.telvifen.doc.selection.PointSelector()
        pointSelector.pointValidator = { point -> point is MeshPointRef2 }
        this.pointSelector = pointSelector

        this.treeAccess = object : com.telvifen.inspector.inspectorTree.ListTreeAccess(this) {
            override fun getText(f: com.telvifen.inspector.inspectorTree.TreeSelector): String {
                return handler.mesh.toString()
            }

            override fun getChildren(f: com.telvifen.inspector.inspectorTree.TreeSelector): MutableList<Any?> {
                val list = CArrayList<Any?>()

                // The qualified this reaches the selection's selector, not a member of the
                // anonymous ListTreeAccess.
                list.addAll(this@GEditableMeshSelection.pointSelector)

                return list
            }
        }
    }

    /**
     * コンストラクタ
     */
    constructor(handler: GEditableMeshHandler) : this() {
        this._handler = handler
    }

    /**
     * ハンドラー取得
     */
    val handler: GEditableMeshHandler
        get() = _handler!!

    /**
     * 配下の選択無効に
     */
    override fun clearSubSelection() {
        pointSelector.clear()
    }

    /**
     * 再初期化する
     */
    override fun reinit(copy: ICopyable, iParam: CopyParam) {
        if (copy !is GEditableMeshSelection) {
            throw java.lang.IllegalStateException("type mismatch : " + copy)
        }
        val s = copy
        // The handler reference is shared rather than copied, while the selected points are copied
        // into this selector.
        this._handler = s._handler
        ICopyable.reflectCopy(
            this.pointSelector,
            s.pointSelector
        )
    }

    /**
     * 一階層分の選択を解除
     */
    override fun clearOneLevelSelection(): Boolean {
        // Delegates explicitly to the ISelection default implementation.
        return super<ISelection>.clearOneLevelSelection()
    }

    override fun deepCopy(param: CopyParam): ICopyable {
        return super<ISelection>.deepCopy(param)
    }
}
