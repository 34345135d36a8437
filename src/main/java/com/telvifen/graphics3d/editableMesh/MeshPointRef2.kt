package com.telvifen.graphics3d.editableMesh

import com.telvifen.doc.selection.IPointRef
import com.telvifen.graphics3d.type.GVector2

/**
 * 編集可能メッシュの頂点への参照（選択に使う）。同じメッシュ（またはメッシュの識別子が同じコピー）の
 * 同じ番号なら等しい: the mesh handler's point operations work on a copy of the mesh and hand its
 * references back to the mesh itself.
 */
class MeshPointRef2(val mesh: GEditableMesh2, index: Int) : IPointRef {

    @get:JvmName("index_")
    val index: Int = index

    fun getIndex(): Int = index

    /**
     * This is the live point in the mesh. It fails once index is no longer within points.
     */
    override val pos: GVector2
        get() = mesh.points[index]

    override val owner: Any
        get() = mesh

    /**
     * 頂点を posOnLocal へ weight の割合だけ近づける。
     */
    override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
        val p = mesh.points[index]
        // For example, x = 2, target 10 and weight 0.25 give 4. Weight 0 leaves the point, and
        // weight 1 reaches the target.
        p.x += (posOnLocal.x - p.x) * weight
        p.y += (posOnLocal.y - p.y) * weight
        mesh.setPositionUpdated()
    }

    /**
     * Refs into a copy are equal only when both meshes have the same non-null meshGuid. With a
     * null guid, the mesh must be the same object.
     */
    override fun equals(other: Any?): Boolean = other is MeshPointRef2 && other.index == index &&
        (other.mesh === mesh || (mesh.meshGuid != null && other.mesh.meshGuid == mesh.meshGuid))

    /**
     * This matches equals: the guid hash is used when there is a guid, and identity otherwise.
     */
    override fun hashCode(): Int = (mesh.meshGuid?.hashCode() ?: System.identityHashCode(mesh)) * 31 + index

    override fun toString(): String = "MeshPointRef2(#$index)"

    /** The point's index in its mesh, the id that the mesh handler's point operations take. */
    fun pointRef(): Int = index
    /** 頂点を持つメッシュの識別子（アートメッシュの GUID） */
    fun getMeshId(): Any? = mesh.meshGuid
}
