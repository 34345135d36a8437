/*
 * Holds one binding: the art mesh GUID plus three vertex indices with barycentric weights, which
 * resolve turns back into a point on the mesh's current calculated shape.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CDrawableGuid

/**
 * アートパスの制御点を結び付けたアートメッシュ [drawableGuid] の三角形と、その中の位置。
 */
@SerializableClass
data class CArtPathPointToArtMeshExtension_BindingData(
    val drawableGuid: CDrawableGuid = CDrawableGuid(),
    val pointInTriangle: TrianglePosition = TrianglePosition()
) {
    /** 結び付けたアートメッシュ */
    val guid: CDrawableGuid
        get() = drawableGuid

    /** アートメッシュの三角形 ([i0], [i1], [i2]) の中の位置（重心座標） */
    @SerializableClass
    data class TrianglePosition(
        val i0: Int = 0, val i1: Int = 0, val i2: Int = 0,
        val w0: Float = 1f, val w1: Float = 0f, val w2: Float = 0f
    ) {
        /** アートメッシュ [artMesh] のいまの形の上の位置 */
        fun resolve(artMesh: CArtMesh): GVector2 {
            // positions is a flat x,y array, so vertex i sits at 2*i and 2*i+1. Weights 0.5, 0.5,
            // 0 with i0 at (0,0) and i1 at (2,0) give (1,0); the default weights 1, 0, 0 give
            // vertex i0 itself.
            val p = artMesh.calculatedForm.positions
            return GVector2(
                w0 * p[i0 * 2] + w1 * p[i1 * 2] + w2 * p[i2 * 2],
                w0 * p[i0 * 2 + 1] + w1 * p[i1 * 2 + 1] + w2 * p[i2 * 2 + 1])
        }
    }
}
