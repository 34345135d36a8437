/*
 * Tree node data backed by one art mesh, with the name and ids read from that mesh on every
 * access.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CParameterControllableGuid

class DeformerNodeData(val artMesh: CArtMesh) :
    TreeNodeData {
    override val name
        get() = artMesh.source.nameOrIdString
    val guid: CDrawableGuid get() = artMesh.guid
    /** このノードが表す描画オブジェクト（[artMesh]） */
    val deformer: CArtMesh get() = artMesh
    /**
     * Requires the mesh's guid to also be a CParameterControllableGuid, or the cast throws.
     */
    override val controllableGuid get() = guid as CParameterControllableGuid
}
