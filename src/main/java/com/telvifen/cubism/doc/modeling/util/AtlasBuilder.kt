package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.editableMesh.MEdge
import com.telvifen.graphics3d.editableMesh.MPoint2
import com.telvifen.graphics3d.editableMesh.MeshPointRef2
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArrayList
import com.telvifen.undo.SimpleUndo
import java.io.File
import unnamed.SpriteDataForArtPath

/**
 * Builds textures out of several images: the sprite atlas of an art path brush (the images side
 * by side, [build]); and copy and paste of mesh points in the mesh editor (the selected points of
 * a mesh, all its points when none is selected, with the edges between them).
 */
object AtlasBuilder {
    /** Reads the images of [files] (PNG files), in their order. */
    fun readImages(files: Array<File>): CArrayList<CWritableImage> =
        CArrayList<CWritableImage>().apply { files.forEach { add(CWritableImage.load(it)) } }

    /**
     * Puts [images] side by side, left to right, into one atlas texture.
     *
     * @return the atlas with its size (width, height), the UV rectangle of each image (u0, v0,
     *  u1, v1 in 0..1) and the place where each image starts along the line (0..1, with 1 at the
     *  end); null when there is no image
     */
    fun build(images: List<CWritableImage>): SpriteDataForArtPath? {
        if (images.isEmpty()) return null
        // Example: 64x32 and 32x64 make a 96x64 atlas; the first image gets UV (0, 0, 0.667, 0.5).
        val width = images.sumOf { it.width }
        val height = images.maxOf { it.height }
        val atlas = CWritableImage(width, height)
        val g = atlas.jBufferedImage.createGraphics()
        val uvs = FloatArray(images.size * 4)
        // One more entry than images, for the end (1).
        val positions = FloatArray(images.size + 1)
        var x = 0
        try {
            images.forEachIndexed { i, image ->
                g.drawImage(image.jBufferedImage, x, 0, null)
                uvs[i * 4] = x.toFloat() / width
                uvs[i * 4 + 1] = 0f
                uvs[i * 4 + 2] = (x + image.width).toFloat() / width
                uvs[i * 4 + 3] = image.height.toFloat() / height
                // Start places go by width share; with 64 and 32 wide images they are 0, 0.667 and
                // then 1.
                positions[i] = x.toFloat() / width
                x += image.width
            }
        } finally {
            // The graphics is disposed even when drawing fails.
            g.dispose()
        }
        positions[images.size] = 1f
        return SpriteDataForArtPath(GTexture2D(atlas), intArrayOf(width, height), uvs, positions)
    }

    /**
     * The copy lives in this object, so a paste may go to another mesh or editor.
     */
    private var copiedPoints: List<GVector2> = emptyList()

    /** Edges of the copy, as indices into [copiedPoints]. */
    private var copiedEdges: List<Pair<Int, Int>> = emptyList()

    /** Whether a copy of mesh points is kept. */
    private val hasCopy: Boolean
        get() = copiedPoints.isNotEmpty()

    /** Copies the selected points of the first selected mesh of [editor] and the edges between them. */
    fun copyMesh(editor: CModelingEditMode_MeshEditor) {
        val mesh = editor.editDataList?.firstOrNull { it.isSelected }?.editableMesh ?: return
        val selected = mesh.selection.pointSelector.selectedPoints.filterIsInstance<MeshPointRef2>().map { it.index }
        // With no point selected the whole mesh is copied; distinct keeps a point from being
        // copied twice.
        val indices = selected.ifEmpty { mesh.points.indices.toList() }.distinct()
        // Old point index to its place in copiedPoints, e.g. points 7 and 3 become 0 and 1.
        val newIndex = indices.withIndex().associate { (i, old) -> old to i }
        copiedPoints = indices.map { GVector2(mesh.points[it].x, mesh.points[it].y) }
        // An edge is copied only when both of its ends are copied.
        copiedEdges = mesh.edges.mapNotNull { e ->
            val a = newIndex[e.index1] ?: return@mapNotNull null
            val b = newIndex[e.index2] ?: return@mapNotNull null
            a to b
        }
    }

    /** Adds the copied points and edges to the first selected mesh of [editor], as one edit. */
    fun pasteMesh(editor: CModelingEditMode_MeshEditor) {
        if (!hasCopy) return
        val mesh = editor.editDataList?.firstOrNull { it.isSelected }?.editableMesh ?: return
        val undo = editor.beginEdit("Paste Mesh")
        // Recorded before any point is added.
        undo += SimpleUndo("Paste Mesh", mesh)
        val added = copiedPoints.map { mesh.addPoint(it.x, it.y, MPoint2.PointType.NORMAL) }
        // Edges join the new points, not the ones copied from.
        for ((a, b) in copiedEdges) mesh.addEdge(added[a], added[b], MEdge.EdgeType.NORMAL)
        mesh.selection.pointSelector.clear()
        editor.endEdit {
            editor.selector.boundingBox.setDirty()
            editor.completePack.repaintCanvas()
        }
    }
}
