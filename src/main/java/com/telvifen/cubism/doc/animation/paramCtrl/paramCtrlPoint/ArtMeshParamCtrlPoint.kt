package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass

/**
 * A point on an art mesh: a triangle of the mesh and the barycentric weights of the point in it,
 * so the point moves with the mesh.
 */
@SerializableClass
class ArtMeshParamCtrlPoint : AParamCtrlPoint {

    /**
     * Remains notInitialized until the point is made by create or copied by reinit.
     */
    var artMeshId: CDrawableId = CDrawableId.notInitialized
        private set

    /** The vertex indices of the triangle. */
    private var vertices: IntArray = IntArray(3)

    /** The weights of the three vertices (summing to 1). */
    private var weights: FloatArray = floatArrayOf(1f, 0f, 0f)

    /** Where the point was put (track coordinates). */
    var pos: GVector2 = GVector2(0f, 0f)
        private set

    @Deprecated("for serialize")
    constructor()

    private constructor(artMeshId: CDrawableId, vertices: IntArray, weights: FloatArray, pos: GVector2) {
        this.artMeshId = artMeshId
        this.vertices = vertices
        this.weights = weights
        this.pos = pos
    }

    override val ownerObjectId: CDrawableId
        get() = artMeshId

    override fun getReferenceLocalPos(trackInstance: ParamCtrlTrackInstance): GVector2 {
        // Falls back to the stored pos when the track shows no such mesh, or when a vertex index
        // lies past its positions.
        val positions = trackInstance.getArtMeshEntity(artMeshId)?.getPositions() ?: return GVector2(pos)
        var x = 0f
        var y = 0f
        for (i in 0 until 3) {
            val v = vertices[i]
            // Positions are flat x,y pairs: vertex v is at [2v] and [2v+1].
            if (v * 2 + 1 >= positions.size) return GVector2(pos)
            x += positions[v * 2] * weights[i]
            y += positions[v * 2 + 1] * weights[i]
        }
        // For example, weights (0.5, 0.5, 0) on vertices at (0,0) and (2,4) give (1,2).
        return GVector2(x, y)
    }

    /** Puts the point at [localPos] on the same art mesh as [trackInstance] shows it; false when it lies on no triangle. */
    fun relocate(trackInstance: ParamCtrlTrackInstance, localPos: GVector2): Boolean {
        // On failure nothing changes, and the point keeps its old triangle, weights and pos.
        val moved = create(trackInstance, artMeshId, localPos) ?: return false
        vertices = moved.vertices
        weights = moved.weights
        pos = moved.pos
        return true
    }

    override fun getPointName(track: IParamCtrlSupportedTrackSource): String = track.getArtMeshName(artMeshId)

    override fun deepCopy(param: CopyParam): ArtMeshParamCtrlPoint {
        val copy = ArtMeshParamCtrlPoint()
        copy.reinit(this, param)
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is ArtMeshParamCtrlPoint) throw IllegalStateException("reinit type mismatch : $source")
        guid = if (param.isDuplicate()) ParamCtrlPointGuid() else source.guid
        artMeshId = source.artMeshId
        vertices = source.vertices.copyOf()
        weights = source.weights.copyOf()
        pos = GVector2(source.pos)
    }

    companion object {
        /**
         * A point at [localPos] (track coordinates) on the art mesh [artMeshId] as [trackInstance]
         * shows it: in the triangle holding it, or the nearest one. Null when the mesh has no
         * triangle.
         */
        fun create(trackInstance: ParamCtrlTrackInstance, artMeshId: CDrawableId, localPos: GVector2): ArtMeshParamCtrlPoint? {
            val entity = trackInstance.getArtMeshEntity(artMeshId) ?: return null
            val p = entity.getPositions()
            val indices = entity.getIndices()
            var best: Pair<IntArray, FloatArray>? = null
            var bestDistance = Float.MAX_VALUE
            var t = 0
            // Indices are read three at a time, and a trailing one or two are ignored.
            while (t + 2 < indices.size) {
                val tri = intArrayOf(indices[t], indices[t + 1], indices[t + 2])
                t += 3
                // Triangles that refer to vertices past the positions are skipped.
                if (tri.any { it * 2 + 1 >= p.size }) continue
                // Triangles with zero area give no weights and are skipped.
                val w = barycentric(localPos, p, tri) ?: continue
                // outside the triangle the distance is how far the weights go below zero
                val distance = -minOf(0f, w[0], w[1], w[2])
                // The comparison is strict, so among equal distances the first triangle wins.
                if (distance < bestDistance) {
                    bestDistance = distance
                    // The stored weights are clamped, so a point outside every triangle is later
                    // drawn inside the best one, while pos still keeps [localPos].
                    best = tri to clamp(w)
                }
                // A triangle holding the point ends the search at once.
                if (distance == 0f) break
            }
            val (tri, w) = best ?: return null
            return ArtMeshParamCtrlPoint(artMeshId, tri, w, GVector2(localPos))
        }

        private fun barycentric(q: GVector2, p: FloatArray, tri: IntArray): FloatArray? {
            val ax = p[tri[0] * 2]; val ay = p[tri[0] * 2 + 1]
            val bx = p[tri[1] * 2]; val by = p[tri[1] * 2 + 1]
            val cx = p[tri[2] * 2]; val cy = p[tri[2] * 2 + 1]
            // Twice the signed area of the triangle, with the sign set by its winding. It is zero
            // when the corners lie on one line.
            val det = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy)
            if (det == 0f) return null
            val w0 = ((by - cy) * (q.x - cx) + (cx - bx) * (q.y - cy)) / det
            val w1 = ((cy - ay) * (q.x - cx) + (ax - cx) * (q.y - cy)) / det
            // The third weight makes the three sum to 1. For example, for the triangle (0,0),
            // (1,0), (0,1) and q = (0.25, 0.25), this gives w0 = 0.5, w1 = 0.25 and w2 = 0.25.
            return floatArrayOf(w0, w1, 1f - w0 - w1)
        }

        private fun clamp(w: FloatArray): FloatArray {
            // Negative weights become 0 and the rest are scaled back to sum to 1, e.g. (0.6, 0.6,
            // -0.2) becomes (0.5, 0.5, 0).
            val c = FloatArray(3) { maxOf(0f, w[it]) }
            val sum = c.sum()
            // When no weight is above zero, the point falls back to the first vertex alone.
            return if (sum <= 0f) floatArrayOf(1f, 0f, 0f) else FloatArray(3) { c[it] / sum }
        }
    }
}
