/*
 * Finds draw order conflicts: triangles of an art mesh that overlap another visible,
 * non-transparent art mesh with the same draw order. One global flag turns the calculation on or
 * off, and a second flag decides whether the hint message is built; both are volatile so a change
 * made on one thread is seen by others. Each art mesh owns a Conflicts object. It first filters
 * candidate meshes by bounding rectangle and then tests pairs of triangles with a separating axis
 * check.
 */
package com.telvifen.cubism.doc.model.drawable

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.graphics3d.type.GRectF

/**
 * 描画順の衝突: 同じ描画順のアートメッシュが重なっているところ（どちらが手前になるかが決まらない）。
 *
 * 描画オブジェクト（[ConflictPolygonItem]）が、重なっている三角形を求めて持つ。表示するかどうかは
 * [Setting]、計算するかどうかは [isEnabled] で切り替える。
 */
object ConflictPolygon {

    @Volatile
    private var enabled: Boolean = true

    /** 衝突を計算するとき true */
    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /** 衝突を持つ描画オブジェクト */
    interface ConflictPolygonItem {
        /** 求めた衝突を捨てる */
        fun clearConflictPolygon()

        /** 衝突しうる相手の数（0 なら [updateConflictPolygon] は要らない） */
        fun getCalcConflictPolygonCount(): Int

        /** 衝突を求め直す */
        fun updateConflictPolygon()
    }

    /** 表示の設定 */
    object Setting {
        @Volatile
        private var visible: Boolean = true

        fun isVisible(): Boolean = visible

        fun setVisible(value: Boolean) {
            visible = value
        }
    }

    /** 衝突を計算に使うかどうか（メニューの切り替え） */
    object ClippingMaskPool {
        /**
         * Only forwards to the global calculation flag; it holds no state of its own.
         */
        fun setEnabled(value: Boolean) = ConflictPolygon.setEnabled(value)
    }

    /** 衝突の知らせ（表示は [ConflictPolygonHint.messageFor] の文を使う） */
    object ConflictPolygonHint {
        /** 知らせの種類を表すキー */
        const val HINT_KEY = "ConflictPolygon"

        /** 衝突しているアートメッシュの組を並べた文（衝突が無ければ null） */
        fun messageFor(meshes: List<CArtMesh>): String? {
            // With calculation or display off, no message is built even if old polygons remain.
            if (!isEnabled() || !Setting.isVisible()) return null
            val names = meshes.filter { it.getConflictPolygons().isNotEmpty() }.map { it.source.nameOrIdString }
            if (names.isEmpty()) return null
            return "Draw order conflict : " + names.joinToString(" / ")
        }
    }

    /**
     * アートメッシュ [owner] の衝突: 同じモデルの、同じ描画順で表示されているほかのアートメッシュと
     * 重なる三角形。
     */
    class Conflicts(private val owner: CArtMesh) {

        /** 重なっている自分の三角形（x0, y0, x1, y1, x2, y2） */
        @Volatile
        var polygons: List<FloatArray> = emptyList()
            private set

        fun clear() {
            polygons = emptyList()
        }

        private fun others(): List<CArtMesh> {
            // A hidden owner, or calculation switched off, yields no candidates, so update clears
            // the polygons.
            if (!isEnabled() || !owner.source.isVisibleInHierarchy()) return emptyList()
            val order = owner.calculatedForm.drawOrder
            val bounds = owner.calculatedForm.boundsRect
            return owner.model.allArtMeshes.filter {
                // Candidates are other visible meshes with the same draw order and an opacity
                // above zero whose bounding rectangles overlap the owner's.
                it !== owner && it.source.isVisibleInHierarchy() && it.calculatedForm.drawOrder == order &&
                    it.calculatedForm.opacity > 0f && overlaps(bounds, it.calculatedForm.boundsRect)
            }
        }

        fun candidateCount(): Int = others().size

        fun update() {
            val others = others()
            if (others.isEmpty()) {
                polygons = emptyList()
                return
            }
            val mine = triangles(owner)
            val theirs = others.flatMap { triangles(it) }
            // Only the owner's triangles are kept, each one only if it overlaps some triangle of
            // some candidate.
            polygons = mine.filter { t -> theirs.any { trianglesOverlap(t, it) } }
        }

        /**
         * The comparisons are strict, so rectangles that only touch at an edge do not count as
         * overlapping.
         */
        private fun overlaps(a: GRectF, b: GRectF): Boolean =
            a.x < b.maxX && b.x < a.maxX && a.y < b.maxY && b.y < a.maxY

        private fun triangles(mesh: CArtMesh): List<FloatArray> {
            val p = mesh.calculatedForm.positions
            val idx = mesh.source.indices
            return (0 until idx.size / 3).mapNotNull { t ->
                val a = idx[t * 3]; val b = idx[t * 3 + 1]; val c = idx[t * 3 + 2]
                // A triangle whose largest index points past the position array is skipped. With 8
                // floats (4 vertices), index 4 gives 9 >= 8, so that triangle is dropped.
                if (maxOf(a, b, c) * 2 + 1 >= p.size) null
                else floatArrayOf(p[a * 2], p[a * 2 + 1], p[b * 2], p[b * 2 + 1], p[c * 2], p[c * 2 + 1])
            }
        }

        /** 二つの三角形の内側が重なるとき true（分離軸で調べる） */
        private fun trianglesOverlap(t1: FloatArray, t2: FloatArray): Boolean {
            for (tri in arrayOf(t1, t2)) {
                for (e in 0 until 3) {
                    val x1 = tri[e * 2]; val y1 = tri[e * 2 + 1]
                    val x2 = tri[(e + 1) % 3 * 2]; val y2 = tri[(e + 1) % 3 * 2 + 1]
                    // The normal is the edge vector rotated a quarter turn. It is not normalised,
                    // so the EPS comparison scales with the edge length.
                    val nx = y1 - y2
                    val ny = x2 - x1
                    val (min1, max1) = project(t1, nx, ny)
                    val (min2, max2) = project(t2, nx, ny)
                    // Projections that are apart, or that only touch within EPS, separate the
                    // triangles. Two triangles that share just an edge give max1 == min2 on that
                    // edge's normal, so they are not a conflict.
                    if (max1 <= min2 + EPS || max2 <= min1 + EPS) return false
                }
            }
            return true
        }

        private fun project(t: FloatArray, nx: Float, ny: Float): Pair<Float, Float> {
            val a = t[0] * nx + t[1] * ny
            val b = t[2] * nx + t[3] * ny
            val c = t[4] * nx + t[5] * ny
            return minOf(a, b, c) to maxOf(a, b, c)
        }
    }

    private const val EPS = 1.0e-4f
}
