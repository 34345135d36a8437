/*
 * Bundles the extension, both grids and the AnchorRange that BezierWarpHelper works on, and keeps
 * the last BezierUpdateInfo so callers can tell when a rebuild is due.
 */
package com.telvifen.cubism.doc.model.extension.warpBezier

import com.telvifen.cubism.doc.model.deformer.warp.bezier.CBezierGrid
import com.telvifen.cubism.doc.model.deformer.warp.bezier.CSimpleGrid
import com.telvifen.cubism.doc.model.extension.anchor.AnchorRange
import com.telvifen.serialize.NotSerializableClass

@NotSerializableClass
class BezierWarpState(
    val extension: CWarpDeformerBezierExtension,
    val bezierGrid: CBezierGrid,
    val simpleGrid: CSimpleGrid,
    val transformHelper: AnchorRange,
    private val version: Int,
    private var updateInfo: BezierUpdateInfo
) {
    fun setUpdateInfo(info: BezierUpdateInfo) {
        updateInfo = info
    }

    /**
     * Data-class equality compares all six fields, so any size or version change reports true.
     */
    fun needsUpdate(info: BezierUpdateInfo): Boolean = updateInfo != info

}
