/*
 * Edits a single art mesh source. It builds undo records for mesh and keyform edits, rebuilds
 * texture coordinates, cuts the mesh's area out of its texture and hit-tests the mesh's current
 * instance. Mesh undo works through MeshSnapshot, which copies positions, UVs, indices and the
 * editable mesh when created and writes copies of them back into the source on reinit. Each method
 * that writes mesh data into the source finishes by calling setMeshUpdatedFlag__testImpl.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.ControllableHit
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import java.awt.AlphaComposite
import java.awt.geom.AffineTransform
import kotlin.math.max
import kotlin.math.min

/**
 * アートメッシュの編集（Undo・テクスチャ座標・当たり判定）。
 */
class ArtMeshHandler(val artMeshSource: CArtMeshSource) : com.telvifen.cubism.doc.model.ACParameterControllableHandler() {

    /**
     * Created once with this handler, so the selection can reach back to it.
     */
    private val artMeshSelection = ArtMeshSelection(this)

    override fun getSource(): ACParameterControllableSource = artMeshSource

    override fun getSelection(): ACParameterControllableSelection = artMeshSelection

    /** The mesh is hit where its instance in the view covers [point]. */
    override fun hitTest(lookup: ActionFormLookup, point: GVector2, threshold: Float): ControllableHit? =
        (lookup.model.getDrawable(artMeshSource.guid) as? CArtMesh)?.let { hitTest(it, point) }

    /** メッシュ（頂点・テクスチャ座標・三角形）とキーフォームの Undo */
    fun createUndo_forMeshEdit(name: String): ACUndoable = GroupUndo(name).apply {
        // The snapshot holds the mesh as it is when this undo is created; the keyform undo follows
        // it in the same group.
        this += SimpleUndo(name, MeshSnapshot(artMeshSource))
        this += createUndo_forKeyformEdit(name)
    }

    /** すべての編集の Undo に、メッシュ（頂点・テクスチャ座標・三角形）も含める */
    override fun createUndo_forAllEdit(name: String): ACUndoable = GroupUndo(name).apply {
        // The base class undo comes first and the mesh snapshot second, both in one group.
        this += super.createUndo_forAllEdit(name)
        this += SimpleUndo(name, MeshSnapshot(artMeshSource))
    }

    /**
     * テクスチャ座標を作り直す: テクスチャの入力があればその画像の座標から、無ければ頂点の位置を囲む
     * 矩形に合わせる（テクスチャがあればその大きさで、無ければ頂点の矩形を 0..1 に写す）。
     */
    fun resetUvs() {
        // テクスチャの入力があれば、その画像の座標から作る
        artMeshSource.textureInputExtension?.currentTextureInputData?.let { input ->
            artMeshSource.uvs = input.calcUvs(artMeshSource.positions)
            // Returns early so the vertex-based fallback below does not overwrite the UVs taken
            // from the texture input.
            artMeshSource.setMeshUpdatedFlag__testImpl()
            return
        }
        val p = artMeshSource.positions
        val n = p.size / 2
        val texture = artMeshSource.texture as? GTexture2D
        val uvs = FloatArray(n * 2)
        // With a texture of positive size, each position is divided by that size: in a 512 x 256
        // texture, a vertex at (256, 128) gets UV (0.5, 0.5).
        if (texture != null && texture.width > 0 && texture.height > 0) {
            for (i in 0 until n) {
                uvs[i * 2] = p[i * 2] / texture.width
                uvs[i * 2 + 1] = p[i * 2 + 1] / texture.height
            }
        } else if (n > 0) {
            var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            for (i in 0 until n) {
                minX = min(minX, p[i * 2]); maxX = max(maxX, p[i * 2])
                minY = min(minY, p[i * 2 + 1]); maxY = max(maxY, p[i * 2 + 1])
            }
            // Width and height are held at 1e-6 or more so that a mesh whose vertices all share
            // one x or y does not divide by zero; such a coordinate maps to 0.
            val w = max(maxX - minX, 1e-6f)
            val h = max(maxY - minY, 1e-6f)
            for (i in 0 until n) {
                uvs[i * 2] = (p[i * 2] - minX) / w
                uvs[i * 2 + 1] = (p[i * 2 + 1] - minY) / h
            }
        }
        // With no vertices the UV array is empty. Without a usable texture, the vertex rectangle
        // maps to 0..1: for x running from 10 to 30, x = 20 lands at u = 0.5.
        artMeshSource.uvs = uvs
        artMeshSource.setMeshUpdatedFlag__testImpl()
    }

    /**
     * テクスチャの、このアートメッシュが覆う部分だけを残した画像（ほかは透明）。テクスチャが
     * 無ければ 1x1 の空の画像。[textureIndex] は複数のテクスチャを持つ将来のための番号で、0 だけを扱う。
     */
    fun createTexture(textureIndex: Int): CWritableImage {
        // Without a 2D texture that has a source image, an empty image is returned.
        val src = (artMeshSource.texture as? GTexture2D)?.srcImageResource?.image ?: return CWritableImage.empty()
        val w = src.width
        val h = src.height
        val ret = CWritableImage(w, h)
        val shape = java.awt.geom.Path2D.Float()
        val uv = artMeshSource.uvs
        val idx = artMeshSource.indices
        for (t in 0 until idx.size / 3) {
            val a = idx[t * 3]; val b = idx[t * 3 + 1]; val c = idx[t * 3 + 2]
            if (maxOf(a, b, c) * 2 + 1 >= uv.size) continue
            // UVs are scaled by the image size into pixel coordinates; all triangles join one
            // path, which then serves as the clip.
            shape.moveTo(uv[a * 2] * w, uv[a * 2 + 1] * h)
            shape.lineTo(uv[b * 2] * w, uv[b * 2 + 1] * h)
            shape.lineTo(uv[c * 2] * w, uv[c * 2 + 1] * h)
            shape.closePath()
        }
        val g = ret.getJBufferedImage().createGraphics()
        // The Src rule copies texture pixels, alpha included, instead of blending them onto the
        // new image; only pixels inside the clip are drawn.
        g.composite = AlphaComposite.Src
        g.clip(shape)
        g.drawImage(src.getJBufferedImage(), AffineTransform(), null)
        g.dispose()
        return ret
    }

    /** テクスチャの状態を調べたとき、設定できなかったもの */
    class TextureStateErrors {
        private val noModelImageSources = ArrayList<ACDrawableSource>()
        private val noTextureAtlasSources = ArrayList<ACDrawableSource>()
        private var noTextureInputExtension = false

        /** 入力のモデル画像が見つからないもの */
        fun getNoModelImageSources(): MutableList<ACDrawableSource> = noModelImageSources

        /** テクスチャアトラスに配置されていないもの */
        fun getNoTextureAtlasSources(): MutableList<ACDrawableSource> = noTextureAtlasSources

        fun setNoTextureInputExtension(value: Boolean) {
            noTextureInputExtension = value
        }
    }

    /** メッシュの形の Undo 用の取り分け */
    private class MeshSnapshot(val source: CArtMeshSource) : com.telvifen.core.ICopyable {
        /**
         * Copies are taken so that later edits to the source arrays do not change the snapshot.
         */
        var positions = source.positions.copyOf()
        var uvs = source.uvs.copyOf()
        var indices = source.indices.copyOf()
        // The editable mesh that mesh edit starts from goes back with the shape.
        var mesh = source.extensions.firstNotNullOfOrNull { it as? CEditableMeshExtension }?.editableMesh?.copyExact()

        /**
         * Takes a new snapshot of the source's current mesh instead of copying this snapshot's
         * arrays.
         */
        override fun deepCopy(param: com.telvifen.core.CopyParam): com.telvifen.core.ICopyable = MeshSnapshot(source)

        override fun reinit(source: com.telvifen.core.ICopyable, param: com.telvifen.core.CopyParam) {
            val s = source as MeshSnapshot
            // The arrays are copied again on the way back, so the snapshot stays unchanged and can
            // be applied more than once.
            this.source.positions = s.positions.copyOf()
            this.source.uvs = s.uvs.copyOf()
            this.source.indices = s.indices.copyOf()
            // The editable mesh is restored only when one was captured and the source still has an
            // editable mesh extension. It is then marked as having new positions and edges.
            s.mesh?.let { m -> this.source.extensions.firstNotNullOfOrNull { it as? CEditableMeshExtension }?.editableMesh?.apply {
                reflectCopy(m); setPositionUpdated(); setEdgeUpdated()
            } }
            this.source.setMeshUpdatedFlag__testImpl()
        }
    }

    companion object {
        /**
         * キャンバス上の点 [point] が、アートメッシュ [artMesh] のいまの形のいずれかの三角形の中に
         * あれば当たり（頂点がもっとも近いもの）を返す。
         */
        fun hitTest(artMesh: CArtMesh, point: GVector2): ControllableHit? {
            val form = artMesh.calculatedForm
            val p = form.positions
            val idx = artMesh.source.indices
            // Triangles are tried in index order; the first that contains the point gives the hit,
            // and if none does the result is null.
            for (t in 0 until idx.size / 3) {
                val a = idx[t * 3]; val b = idx[t * 3 + 1]; val c = idx[t * 3 + 2]
                if (maxOf(a, b, c) * 2 + 1 >= p.size) continue
                if (GVector2.isInsideTriangle(point.x, point.y,
                        GVector2(p[a * 2], p[a * 2 + 1]), GVector2(p[b * 2], p[b * 2 + 1]), GVector2(p[c * 2], p[c * 2 + 1]))) {
                    // When no nearest vertex is found, the hit has a null point and a distance of
                    // -1.
                    val nearest = artMesh.getNearestPointRefEx(point)
                    return ControllableHit(artMesh, nearest?.point, nearest?.distanceSq ?: -1f)
                }
            }
            return null
        }
    }

    /** メッシュとキーフォームの Undo（[createUndo_forMeshEdit]） */
    fun recordUndo(name: String): ACUndoable = createUndo_forMeshEdit(name)
}
