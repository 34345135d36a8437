/*
 * Rebuilds an art path's render mesh as a strip. The current form's control points go through
 * LineGeometryBuilder, and each resulting line point becomes a pair of vertices offset to either
 * side by half its width. Neighbouring pairs are joined by two triangles, wrapping round for
 * closed lines, and the brush texture is set on the renderer's material. A path with fewer than
 * two control points gets an empty mesh.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artPath.Line.LineParams
import com.telvifen.cubism.doc.model.drawable.artPath.Line.PathOutput
import com.telvifen.cubism.doc.model.drawable.artPath.Line.builder.LineGeometryBuilder
import com.telvifen.graphics3d.mesh.GMesh2
import com.telvifen.type.CColor

/**
 * アートパスの見た目: いまのフォームの制御点から、太さのある線のメッシュ（帯）を作り、
 * ブラシのテクスチャを貼る。
 */
object ArtPathAppearance {

    /** [artPath] の線のメッシュといまのテクスチャを作り直す */
    fun update(artPath: CArtPath, model: CModel) {
        // The existing GMesh2 is reused; if the current mesh is missing or of another type, a new
        // one is created and stored in the container.
        val mesh = (artPath.meshContainer.mesh as? GMesh2) ?: GMesh2().also { artPath.meshContainer.mesh = it }
        val form = artPath.calculatedForm
        val source = artPath.source
        val brush = source.brush
        val points = form.positions
        // The early return leaves the material's texture as it was.
        if (points.size < 2) {
            mesh.positions = FloatArray(0)
            mesh.uvs = FloatArray(0)
            mesh.indices = IntArray(0)
            mesh.indexCount = 0
            mesh.markAllDirty()
            return
        }
        val params = LineParams(
            source.algorithm,
            ArrayList(points.map { it.curvePointPosition.point }),
            ArrayList(points.map { it.width }),
            ArrayList(points.map { CColor(it.color.r, it.color.g, it.color.b, it.color.a) }),
            ArrayList(points.map { it.opacity }),
            ArrayList(points.map { it.corner }),
            source.divNum,
            source.isClosed,
            if (brush?.texture != null) PathOutput.Style.TEXTURED else PathOutput.Style.PLAIN,
            brush?.textureUvData ?: com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush.TextureUvData(),
            brush,
            brush?.drawingCurveType ?: CArtPathDrawingCurveType.SPRITE
        )
        val geometry = LineGeometryBuilder.buildLineGeometry(params)
        val line = geometry.mesh()
        val pts = line.points
        val n = pts.size
        // Wrapping is used only when the line has more than two points.
        val closed = line.isClosed && n > 2
        val layout = geometry.textureRange()
        val tex = geometry.texCoords()

        val positions = FloatArray(n * 4)
        val uvs = FloatArray(n * 4)
        for (i in 0 until n) {
            // The direction runs from the previous point to the next one; at an open end the point
            // itself stands in, which gives a one-sided direction.
            val prev = pts[if (i > 0) i - 1 else if (closed) n - 1 else i]
            val next = pts[if (i < n - 1) i + 1 else if (closed) 0 else i]
            var dx = next.x - prev.x
            var dy = next.y - prev.y
            val len = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
            // When prev and next coincide, the direction stays zero and both vertices fall on the
            // point.
            if (len > 0f) {
                dx /= len
                dy /= len
            }
            // 進む向きの左右（法線）に半分ずつ広げる
            val half = line.widths.getOrElse(i) { 1f } * 0.5f
            val p = pts[i]
            // The left vertex is at 2i and the right at 2i+1. Example: prev (0,0), next (2,0),
            // point (1,0), width 4 give direction (1,0) and half 2, so left is (1,2) and right is
            // (1,-2).
            positions[i * 4] = p.x - dy * half
            positions[i * 4 + 1] = p.y + dx * half
            positions[i * 4 + 2] = p.x + dy * half
            positions[i * 4 + 3] = p.y - dx * half
            // Without a texture coordinate from the geometry, u runs evenly from 0 to 1 along the
            // points.
            val u = tex.getOrElse(i) { if (n > 1) i.toFloat() / (n - 1) else 0f }
            uvs[i * 4] = u
            // The left edge takes layout.up and the right edge takes layout.down.
            uvs[i * 4 + 1] = layout.up
            uvs[i * 4 + 2] = u
            uvs[i * 4 + 3] = layout.down
        }
        // An open line has n - 1 segments; a closed line adds one from the last point back to the
        // first.
        val segments = if (closed) n else n - 1
        val indices = IntArray(segments * 6)
        for (s in 0 until segments) {
            val a = s * 2
            val b = ((s + 1) % n) * 2
            // Each segment gets two triangles, (a, a+1, b) and (b, a+1, b+1). Example: an open
            // line with n = 3 gives 2 segments and 12 indices.
            indices[s * 6] = a
            indices[s * 6 + 1] = a + 1
            indices[s * 6 + 2] = b
            indices[s * 6 + 3] = b
            indices[s * 6 + 4] = a + 1
            indices[s * 6 + 5] = b + 1
        }
        mesh.positions = positions
        mesh.uvs = uvs
        mesh.indices = indices
        mesh.indexCount = indices.size
        mesh.markAllDirty()
        // The texture is null when the path has no brush or the brush has no texture.
        artPath.meshRenderer.curMaterial.mainTexture = brush?.texture
    }
}
