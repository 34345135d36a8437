/*
 * Refers to one vertex of a given keyform of an art mesh, reading and writing that keyform's
 * interleaved positions at 2 * index. The texture coordinate comes from the mesh source's shared
 * uvs. A move writes straight into the form's array and then calls onModified on the art mesh.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.doc.selection.IPointRef
import com.telvifen.graphics3d.type.GVector2

/**
 * アートメッシュのフォーム [form] の頂点 [index] への参照。位置はアートメッシュのローカル座標。
 */
open class MeshPointRef(
    /** 頂点を持つアートメッシュ */
    val artMesh: CArtMeshSource,
    val form: CArtMeshForm,
    val index: Int
) : IPointRef {

    override val pos: GVector2
        get() = GVector2(form.positions[index * 2], form.positions[index * 2 + 1])

    override val owner: Any
        get() = artMesh

    /** テクスチャ座標 */
    val uv: GVector2
        get() = GVector2(artMesh.uvs[index * 2], artMesh.uvs[index * 2 + 1])

    override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
        val p = form.positions
        // The point moves a fraction weight of the way to the target. Example: x = 10, target 20,
        // weight 0.25 gives 12.5; weight 1 lands exactly on the target.
        p[index * 2] += (posOnLocal.x - p[index * 2]) * weight
        p[index * 2 + 1] += (posOnLocal.y - p[index * 2 + 1]) * weight
        artMesh.onModified()
    }

    /**
     * Equality needs the same mesh and form objects plus the same index. hashCode leaves form out
     * and stays consistent, because equal refs share the mesh and the index.
     */
    override fun equals(other: Any?): Boolean =
        other is MeshPointRef && other.artMesh === artMesh && other.index == index && other.form === form

    override fun hashCode(): Int = System.identityHashCode(artMesh) * 31 + index

    override fun toString(): String = "MeshPointRef(#$index @ ${artMesh.nameOrIdString})"
}
