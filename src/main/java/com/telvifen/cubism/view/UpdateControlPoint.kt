/*
 * Moves one control point of an art path's calculated form onto the position given by its binding
 * to an art mesh triangle. A missing mesh, a failing resolve or no matching point each log an
 * error for the path's source and leave the point unchanged.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPointToArtMeshExtension_BindingData
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArtPathPointGuid

class UpdateControlPoint(private val form: CModel, private val path: CArtPath){
fun updateControlPoint(
    guid: CArtPathPointGuid,
    data: CArtPathPointToArtMeshExtension_BindingData
) {
    val artMesh = form.getArtMesh(data.guid)
    if (artMesh == null) {
        ModelUpdater.logArtPathError(path.source)
        return
    }
    val pos: GVector2
    try {
        pos = data.pointInTriangle.resolve(artMesh)
    } catch (e: Exception) {
        ModelUpdater.logArtPathError(source = path.source)
        return
    }

    val ctrlPt = this.path.calculatedForm.positions.find { it.ctrlPtId == guid }
    if (ctrlPt != null) {
        // This writes x and y into the existing point object in place rather than replacing it.
        val point = ctrlPt.curvePointPosition.point
        point.x = pos.x
        point.y = pos.y
    } else {
        ModelUpdater.logArtPathError(source = path.source)
    }
}
}
