/*
 * Stores one serialized division count per object and exposes it clamped for rendering. Copying
 * goes through reinit, which takes the source's division. The tree node shows the count and has no
 * children. hasSubdivision tells callers whether any extension on a source divides by more than
 * one.
 */
package com.telvifen.cubism.doc.model.extension.subdivision

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.subdivision.SubDivisionDef
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * アートメッシュを細分して滑らかに描く設定（三角形ひとつを何分割するか）。
 */
@SerializableClass
class CSubdivisionExtension : ACExtension {

    /**
     * Nothing here keeps the field inside 1..MAX_DIVISION on assignment or loading, so readers go
     * through getSubDivideDiv.
     */
    @Serialize
    @IntDef(min = 1, max = SubDivisionDef.MAX_DIVISION, order = 100)
    var division: Int = SubDivisionDef.DEFAULT_DIVISION

    @Deprecated("for serialize")
    constructor() : super()

    constructor(owner: ACParameterControllableSource) : super(owner)

    override val isCopyPasteAvailable: Boolean
        get() = true

    override val isSingleExtensionInObject: Boolean
        get() = true

    /**
     * Clamps into 1..MAX_DIVISION, so 0 or a negative count becomes 1 and a count above the
     * maximum becomes the maximum.
     */
    fun getSubDivideDiv(): Int = division.coerceIn(1, SubDivisionDef.MAX_DIVISION)

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        super.reinit(copyable, copyParam)
        division = (copyable as CSubdivisionExtension).division
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = "Subdivision x$division"
        override fun getChildren(selector: TreeSelector): List<Any> = emptyList()
    }

    companion object {
        /** [source] が 2 以上の分割の細分を持つとき true */
        fun hasSubdivision(source: ACParameterControllableSource): Boolean =
            source.extensions.any { it is CSubdivisionExtension && it.getSubDivideDiv() > 1 }
    }
}
