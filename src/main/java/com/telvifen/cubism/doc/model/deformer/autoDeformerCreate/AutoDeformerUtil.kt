/*
 * Provides helpers for automatic deformer creation: scaling an image, testing where a mesh's
 * vertices lie horizontally on the canvas, and combining the bounds of several meshes after a
 * transform. instance returns the object itself.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.type.GRectF

import java.awt.RenderingHints
import java.awt.image.BufferedImage

object AutoDeformerUtil {
    val instance get() = this

    fun resizeImage(cim: CWritableImage, width: Int, height: Int): CWritableImage {
        // The new image keeps the source's pixel type, and the whole source is drawn scaled into
        // width by height with bilinear interpolation.
        val resizeImage = BufferedImage(width, height, cim.jBufferedImage.type)
        val graphics = resizeImage.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY)
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.drawImage(cim.jBufferedImage, 0, 0, width, height, null)
        // The input image is not modified; only the new buffer is wrapped and returned.
        graphics.dispose()
        return CWritableImage(resizeImage)
    }

    /**
     * メッシュ頂点のX座標の平均がキャンバス幅の半分より小さいかを判定する
     */
    fun isNarrowMesh(model: CModel, mesh: CArtMesh): Boolean {
        // positions holds x and y values in turn, so the loop sums the x values at even indices.
        val positions = mesh.calculatedForm.positions
        var sum = 0f
        var i = 0
        while (i < positions.size) {
            sum += positions[i]
            i += 2
        }
        // sum / size * 2 is the mean x; e.g. [10,0,30,0] gives 40/4*2 = 20, which is true on a 100
        // px canvas. An empty array gives NaN and so false.
        return sum / positions.size * 2 < model.source.canvas.pixelWidth / 2
    }

    fun getBounds(src: List<CArtMesh>, trans: VectorTransform): GRectF {
        val refRect = GRectF()
        for (mesh in src) {
            // Each mesh's vertices are transformed first, and buildRect merges their rectangle
            // into refRect; an empty list returns a default GRectF.
            val meshRect = GRectF(
                    mesh.allPointRefEx.map { p -> p.position }.let { p -> trans.transformVectorList(p) })
            refRect.buildRect(meshRect)
        }
        return refRect
    }
}
