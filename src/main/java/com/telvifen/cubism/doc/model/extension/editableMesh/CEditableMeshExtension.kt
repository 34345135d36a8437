/*
 * Holds an editable point-and-edge mesh for its owner. The mesh is built from the owning art
 * mesh's canvas positions and triangle indices the first time editableMesh is read, then kept and
 * serialized. reinit deep-copies the source mesh under the owner's GUID, and the inspector tree
 * shows the mesh as its only child once the mesh exists.
 */
package com.telvifen.cubism.doc.model.extension.editableMesh

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.doc.CoordType
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * アートメッシュの編集できるメッシュ（点と辺）。メッシュの編集はこのメッシュに対して行い、
 * 結果をアートメッシュの頂点・三角形に写す。まだ無いときはアートメッシュの頂点と三角形から作る。
 */
@SerializableClass
class CEditableMeshExtension : ACExtension {

    @Serialize
    private var mesh: GEditableMesh2? = null

    @Deprecated("for serialize")
    constructor() : super()

    constructor(owner: ACParameterControllableSource) : super(owner)

    override val isCopyPasteAvailable: Boolean
        get() = true

    override val isSingleExtensionInObject: Boolean
        get() = true

    /** 編集できるメッシュ（GUID は持ち主の GUID） */
    val editableMesh: GEditableMesh2
        get() {
            mesh?.let { return it }
            // When the owner is not a CArtMeshSource, the mesh is created without initByIndices
            // but still cached, so later reads return that same mesh.
            val ret = GEditableMesh2(_owner?.guid)
            (_owner as? CArtMeshSource)?.let { ret.initByIndices(it.positions, it.indices, CoordType.CANVAS) }
            mesh = ret
            return ret
        }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        super.reinit(copyable, copyParam)
        val src = copyable as CEditableMeshExtension
        // A null source mesh leaves this one null, so the copy builds its own mesh from its own
        // owner on first read.
        mesh = src.mesh?.let { GEditableMesh2(_owner?.guid ?: it.meshGuid).also { m -> m.reinit(it, copyParam) } }
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = "EditableMesh"
        override fun getChildren(selector: TreeSelector): List<Any> = listOfNotNull(mesh)
    }

    /** 持ち主のオブジェクトがロックされていて、メッシュを編集できないとき true */
    val isLocked: Boolean
        get() = _owner?.isLocked ?: false
}
