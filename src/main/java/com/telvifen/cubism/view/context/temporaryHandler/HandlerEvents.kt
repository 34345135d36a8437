package com.telvifen.cubism.view.context.temporaryHandler

import com.telvifen.graphics3d.geometry.GSimplePointsEntity
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.type.CColor

/** Updates the drawn handles of the temporary handlers. */
object HandlerEvents {
    /**
     * Puts the handle points [points] (x, y pairs) into [entity], drawn [size] pixels large in
     * [fillColor] with a [borderColor] edge; square handles take the box point shader, round ones
     * keep the entity's own.
     */
    fun update(
        entity: GSimplePointsEntity,
        points: FloatArray,
        size: Int,
        fillColor: CColor,
        borderColor: CColor,
        isRound: Boolean = false,
    ) {
        entity.pointRenderer.run {
            // With step 2 the positions are read as x, y pairs, one index per pair; an odd
            // trailing float gets no index.
            step = 2
            positions = points
            indices = IntArray(points.size / 2) { it }
            // pointCount is kept equal to the number of indices.
            pointCount = indices.size
            pointSize = size.toFloat()
            updateMeshData()
            // Colors go into the material premultiplied; with no material only the mesh is
            // updated.
            material?.setColor("baseColor", fillColor.toPremultiplied())
            material?.setColor("borderColor", borderColor.toPremultiplied())
            if (!isRound) material?.shader = BuiltinShaders.simplePointBox
        }
    }
}
