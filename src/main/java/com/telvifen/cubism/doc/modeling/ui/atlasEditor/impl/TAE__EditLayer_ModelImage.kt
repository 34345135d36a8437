package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import jp.lanlanex.design.layer.core.ILayer
import java.awt.Shape
import java.awt.geom.Path2D

/**
 * A model image placed in an atlas being edited: the image, the atlas entry it came from (null for
 * one added in the editor), and the outlines of the meshes that use it, in pixels of the image.
 * Where it sits in the atlas is its [layerRef].
 */
class TAE__EditLayer_ModelImage(
    val modelImage: CModelImage?,
    var modelImageEntry: CTextureAtlas.ModelImageEntry?,
    drawables: Collection<ACDrawableSource>
) : ILayer {

    /** The triangles of the meshes that show the image, in pixels of the image. */
    val drawDataShapes: List<Shape> = drawables.filterIsInstance<CArtMeshSource>().mapNotNull { meshShape(it) }

    /** The node of the atlas that places this layer; set when the layer is added to an atlas. */
    lateinit var node: AtlasList.LayerNode

    /**
     * Throws if read before the layer is added to an atlas.
     */
    override val layerRef: AtlasList.LayerNode
        get() = node

    private fun meshShape(mesh: CArtMeshSource): Shape? {
        val image = modelImage ?: return null
        val uvs = mesh.uvs
        val indices = mesh.indices
        // Fewer than three indices make no triangle, so there is no outline.
        if (indices.size < 3) return null
        val path = Path2D.Float()
        // Leftover indices that do not fill a triangle are ignored: 8 indices give 2 triangles.
        for (t in 0 until indices.size / 3) {
            for (k in 0 until 3) {
                val i = indices[t * 3 + k]
                // The UVs are stored as u, v pairs; one index past their end drops the outline of
                // the whole mesh.
                if (i * 2 + 1 >= uvs.size) return null
                // UVs run from 0 to 1 across the image: u = 0.25 on a 512-pixel-wide image gives x
                // = 128.
                val x = uvs[i * 2] * image.width
                val y = uvs[i * 2 + 1] * image.height
                if (k == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // Each triangle is a closed subpath of its own.
            path.closePath()
        }
        return path
    }

    override fun toString(): String = modelImage?.name ?: ""
}
