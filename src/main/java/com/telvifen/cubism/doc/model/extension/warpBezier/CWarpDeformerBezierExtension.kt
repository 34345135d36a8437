/*
 * Keeps a serialized column count and row count for one object's Bezier grid, defaulting to 2 by
 * 2. IntDef declares 1 to 32 for both. recover resets any count below 1 to the default, and reinit
 * copies both counts. The tree node only labels the sizes, such as "Bezier 2 x 2".
 */
package com.telvifen.cubism.doc.model.extension.warpBezier

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * ワープデフォーマの格子を Bezier の格子で編集するときの、Bezier の格子の分割数。
 */
@SerializableClass
class CWarpDeformerBezierExtension : ACExtension {

    @Serialize
    @IntDef(min = 1, max = 32, order = 100)
    var bezierCol: Int = DEFAULT_DIV

    @Serialize
    @IntDef(min = 1, max = 32, order = 110)
    var bezierRow: Int = DEFAULT_DIV

    @Deprecated("for serialize")
    constructor() : super()

    /**
     * The given counts are stored without clamping, so a 0 passed here stays until recover runs.
     */
    constructor(owner: ACParameterControllableSource, bezierCol: Int = DEFAULT_DIV, bezierRow: Int = DEFAULT_DIV) : super(owner) {
        this.bezierCol = bezierCol
        this.bezierRow = bezierRow
    }

    override val isCopyPasteAvailable: Boolean
        get() = true

    override val isSingleExtensionInObject: Boolean
        get() = true

    /** 分割数を使える値（1 以上）に直す */
    override fun recover() {
        // Only counts below 1 are replaced. For example, 0 becomes 2, while 40 stays 40.
        if (bezierCol < 1) bezierCol = DEFAULT_DIV
        if (bezierRow < 1) bezierRow = DEFAULT_DIV
    }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        super.reinit(copyable, copyParam)
        val src = copyable as CWarpDeformerBezierExtension
        bezierCol = src.bezierCol
        bezierRow = src.bezierRow
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = "Bezier $bezierCol x $bezierRow"
        override fun getChildren(selector: TreeSelector): List<Any> = emptyList()
    }

    companion object {
        const val DEFAULT_DIV = 2
    }
}
