package com.telvifen.cubism.doc.modeling.util

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.imageUtil.LineInfoPickParam
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRef
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.ui.artPath.ArtPathLinePicker
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CFloatColor
import java.awt.image.BufferedImage
import kotlin.math.sqrt

/**
 * Reads the line drawing of art meshes under the control points of the selected art paths: the
 * colour, opacity and width of the line, and the middle of the line across the path. The line art
 * meshes are those named in the line-info pick target ([ArtPathLinePicker.pickTarget]), or the
 * selected art meshes when none is named; [ArtPathLinePicker.pickParam] tells which pixels are
 * line.
 */
object ArtPathLineSampler {

    /** What a command takes from the picture into the control points. */
    enum class Pick { COLOR, ALPHA, WIDTH, POSITION, LINE_INFO }

    /** Step (canvas units) of the search across the line. */
    private const val STEP = 0.5f

    /**
     * Points where no picture or no line is found keep their old values.
     */
    fun apply(main: CModelingEditMode_Main, pack: CECompletePack, pick: Pick) {
        val model = main.currentModel ?: return
        val paths = main.selector.getAllSelectedObjects(model).filterIsInstance<CArtPath>()
        if (paths.isEmpty()) return
        val meshes = lineMeshes(main, model).mapNotNull { MeshImage.of(it) }
        if (meshes.isEmpty()) return
        val param = ArtPathLinePicker.pickParam
        // When no art path point is selected, every point of the selected paths is changed.
        val selectedIds = main.selector.getSelectedPoints().mapNotNull { (it as? ArtPathPointRef)?.sourcePoint?.ctrlPtId }.toSet()
        val name = Messages.identity("Pick Art Path Line")
        val undo = main.beginEdit(name)
        for (path in paths) {
            val form = path.currentKeyform as? CArtPathForm ?: continue
            val refs = form.getAllPointRefEx(model)
            if (refs.isEmpty()) continue
            // The keyform undo of each path is recorded before its points change.
            undo += path.source.handler.createUndo_forKeyformEdit(name)
            // Index i is used for form.positions, canvas and refs alike.
            val canvas = refs.map { it.getPosOnCanvas() }
            for ((i, point) in form.positions.withIndex()) {
                if (selectedIds.isNotEmpty() && point.ctrlPtId !in selectedIds) continue
                val pos = canvas[i]
                if (pick == Pick.COLOR || pick == Pick.ALPHA || pick == Pick.LINE_INFO) {
                    // The first mesh in the list that covers pos gives the colour; one under pos
                    // is not used.
                    val argb = meshes.firstNotNullOfOrNull { it.sample(pos) } ?: continue
                    // Example: 0x80FF0000 gives r = 1, g = b = 0, a = 128 / 255, about 0.502; ushr
                    // keeps the alpha byte from going negative.
                    val c = CFloatColor(
                        (argb shr 16 and 0xff) / 255f, (argb shr 8 and 0xff) / 255f,
                        (argb and 0xff) / 255f, (argb ushr 24) / 255f
                    )
                    // COLOR keeps the point's own alpha; LINE_INFO sets both colour and opacity.
                    if (pick != Pick.ALPHA) point.color = CFloatColor(c.r, c.g, c.b, point.color.a)
                    if (pick != Pick.COLOR) point.opacity = c.a
                }
                if (pick == Pick.WIDTH || pick == Pick.POSITION || pick == Pick.LINE_INFO) {
                    val normal = normalAt(canvas, i, path.source.isClosed) ?: continue
                    val (from, to) = lineSpan(meshes, pos, normal, param) ?: continue
                    // A line one step wide gives from == to, so the width never drops below STEP
                    // (0.5).
                    if (pick != Pick.POSITION) point.width = (to - from).coerceAtLeast(STEP)
                    if (pick == Pick.POSITION) {
                        // Example: from = -1, to = 2 gives mid = 0.5, so the point moves half a
                        // unit along the normal.
                        val mid = (from + to) / 2f
                        refs[i].moveToOnCanvas(GVector2(pos.x + normal.x * mid, pos.y + normal.y * mid))
                    }
                }
            }
        }
        main.endEdit {
            main.doc.modelSource.updateModelInstances()
            pack.repaintCanvas()
        }
    }

    /** The art meshes named in the pick target's line ids, or the selected art meshes. */
    private fun lineMeshes(main: CModelingEditMode_Main, model: CModel): List<CArtMesh> {
        // Ids are comma-separated; blanks are dropped, so "a, ,b" names a and b, and a blank field
        // means the selected meshes.
        val names = ArtPathLinePicker.pickTarget.lineArtMeshIdNames.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val sources = if (names.isEmpty()) main.selector.getSelectedArtMeshes()
        else main.doc.modelSource.allArtMeshes.filter { it.id.idString in names }
        return sources.mapNotNull { model.getArtMesh(it.guid) }
    }

    /** Unit normal of the path at point [i] (across the direction to its neighbours). */
    private fun normalAt(points: List<GVector2>, i: Int, closed: Boolean): GVector2? {
        val n = points.size
        // At an open end the point itself stands in for the missing neighbour, giving a one-sided
        // direction.
        val prev = if (i > 0) points[i - 1] else if (closed) points[n - 1] else points[i]
        val next = if (i < n - 1) points[i + 1] else if (closed) points[0] else points[i]
        val dx = next.x - prev.x
        val dy = next.y - prev.y
        val len = sqrt(dx * dx + dy * dy)
        // Coincident neighbours give no direction; the point is then skipped for width and
        // position.
        if (len == 0f) return null
        // The direction turned a quarter turn: (1, 0) gives the normal (0, 1).
        return GVector2(-dy / len, dx / len)
    }

    /**
     * The stretch of line across the path at [pos], as distances along [normal] (negative on the
     * other side), or null when [pos] is not on the line. The search goes at most half the
     * maximum line width each way.
     */
    private fun lineSpan(meshes: List<MeshImage>, pos: GVector2, normal: GVector2, param: LineInfoPickParam): Pair<Float, Float>? {
        fun isLine(d: Float): Boolean {
            val p = GVector2(pos.x + normal.x * d, pos.y + normal.y * d)
            val argb = meshes.firstNotNullOfOrNull { it.sample(p) } ?: return false
            val alpha = (argb ushr 24) / 255f
            // Weights 0.299, 0.587, 0.114 give the luminance; a pixel is line when opaque enough
            // and dark enough.
            val lum = (0.299f * (argb shr 16 and 0xff) + 0.587f * (argb shr 8 and 0xff) + 0.114f * (argb and 0xff)) / 255f
            return alpha >= param.alphaThreshold && lum <= param.lineThreshold
        }
        val limit = param.maxLineWidth / 2f
        // The line may lie beside the point: the nearest line pixel across the path is taken.
        var start = 0f
        if (!isLine(0f)) {
            // Tries 0.5, -0.5, 1, -1, ... so the nearer side wins, and the positive side on a tie.
            start = generateSequence(STEP) { it + STEP }.takeWhile { it <= limit }
                .flatMap { sequenceOf(it, -it) }.firstOrNull { isLine(it) } ?: return null
        }
        var from = start
        // from goes at most maxLineWidth below start, and to at most maxLineWidth beyond from, so
        // the span never exceeds maxLineWidth.
        while (from - STEP >= start - param.maxLineWidth && isLine(from - STEP)) from -= STEP
        var to = start
        while (to + STEP <= from + param.maxLineWidth && isLine(to + STEP)) to += STEP
        return Pair(from, to)
    }

    /** The texture picture of an art mesh and its triangles on the canvas. */
    private class MeshImage(val image: BufferedImage, val canvas: List<GVector2>, val uvs: FloatArray, val indices: IntArray) {

        /** The colour (ARGB) of the picture at canvas position [p], or null outside the mesh. */
        fun sample(p: GVector2): Int? {
            for (t in 0 until indices.size / 3) {
                val a = indices[t * 3]; val b = indices[t * 3 + 1]; val c = indices[t * 3 + 2]
                val pa = canvas[a]; val pb = canvas[b]; val pc = canvas[c]
                // Barycentric weights of p; a triangle with zero area cannot hold p and is
                // skipped.
                val det = (pb.y - pc.y) * (pa.x - pc.x) + (pc.x - pb.x) * (pa.y - pc.y)
                if (det == 0f) continue
                val wa = ((pb.y - pc.y) * (p.x - pc.x) + (pc.x - pb.x) * (p.y - pc.y)) / det
                val wb = ((pc.y - pa.y) * (p.x - pc.x) + (pa.x - pc.x) * (p.y - pc.y)) / det
                val wc = 1f - wa - wb
                // Points on an edge (weight 0) are inside; the first triangle holding p wins.
                if (wa < 0f || wb < 0f || wc < 0f) continue
                val u = wa * uvs[a * 2] + wb * uvs[b * 2] + wc * uvs[c * 2]
                val v = wa * uvs[a * 2 + 1] + wb * uvs[b * 2 + 1] + wc * uvs[c * 2 + 1]
                // Clamped so u = 1 or v = 1 reads the last pixel and not past the image.
                val x = (u * image.width).toInt().coerceIn(0, image.width - 1)
                val y = (v * image.height).toInt().coerceIn(0, image.height - 1)
                return image.getRGB(x, y)
            }
            return null
        }

        companion object {
            fun of(mesh: CArtMesh): MeshImage? {
                val source = mesh.source
                // A mesh without a 2D texture image is left out of the sampling.
                val image = (source.texture as? GTexture2D)?.srcImageResource?.image?.getJBufferedImage() ?: return null
                val canvas = mesh.allPointRefEx.map { it.getPosOnCanvas() }
                // uvs must hold a u, v pair for every point, or indexing it would fail.
                if (canvas.size * 2 > source.uvs.size) return null
                return MeshImage(image, canvas, source.uvs, source.indices)
            }
        }
    }
}
