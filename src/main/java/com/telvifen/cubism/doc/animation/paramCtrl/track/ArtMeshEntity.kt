/*
 * Gives read access to one art mesh's vertex positions, index buffer, visibility, graphics entity
 * and optional drawable guid.
 */
package com.telvifen.cubism.doc.animation.paramCtrl.track

import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.type.CDrawableGuid

interface ArtMeshEntity {
    /** 頂点の位置 */
    fun getPositions(): FloatArray
    /** インデックスバッファ */
    fun getIndices(): IntArray

    /** 不可視ではないか */
    fun hasNonZeroOpacity(): Boolean

    /** アートメッシュのエンティティ */
    val entity: GEntity
        get

    /** 対象のアートメッシュが参照する ID */
    val artMeshGuid: CDrawableGuid?
        get
}
