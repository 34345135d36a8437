package com.telvifen.cubism.view.context.temporaryHandler.freeDeform

import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.cubism.view.context.temporaryHandler.ABinder
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The handles of the free deform handler: a quad (corners [lt], [rt], [rb], [lb]) laid around the
 * bound points, with an [anchorPos] the scale and the rotation turn about. Each point keeps its
 * place in the quad as it was bound, so the points follow the corners bilinearly.
 */
class FreeDeformBinder : ABinder() {
    enum class DeformType { Scale, Rotate, Free, Perspective, Warp }

    /**
     * OutRect means outside the quad and away from every handle.
     */
    enum class HitPart { Anchor, LeftTop, RightTop, RightBottom, LeftBottom, TopMiddle, RightMiddle, BottomMiddle, LeftMiddle, Inside, OutRect }

    var type: DeformType = DeformType.Free

    var lt = GVector2()
    var rt = GVector2()
    var rb = GVector2()
    var lb = GVector2()
    var anchorPos = GVector2()

    /**
     * The edge middles are computed on every read, so they always follow the corners.
     */
    val tm: GVector2 get() = lt.interpolate(rt, 0.5f)
    val rm: GVector2 get() = rt.interpolate(rb, 0.5f)
    val bm: GVector2 get() = lb.interpolate(rb, 0.5f)
    val lm: GVector2 get() = lt.interpolate(lb, 0.5f)

    /** Place (s, t) of each bound point in the quad, 0..1 from left to right and top to bottom. */
    private val places = ArrayList<FloatArray>()

    override fun onBind(positions: List<GVector2>) {
        places.clear()
        // With no points the handles still get a shape: the unit square at the origin.
        val r = if (positions.isEmpty()) GRectF(0f, 0f, 1f, 1f) else GRectF.boundingRect(positions)
        lt = GVector2(r.minX, r.minY)
        rt = GVector2(r.maxX, r.minY)
        rb = GVector2(r.maxX, r.maxY)
        lb = GVector2(r.minX, r.maxY)
        anchorPos = r.center
        for (p in positions) {
            // A zero width or height puts every point on the middle of that side. With minX 10 and
            // width 20, x 15 gives s 0.25.
            places += floatArrayOf(
                if (r.width > 0f) (p.x - r.minX) / r.width else 0.5f,
                if (r.height > 0f) (p.y - r.minY) / r.height else 0.5f,
            )
        }
    }

    override fun mapPosition(index: Int, original: GVector2): GVector2 {
        // The index is the bound point's index, matching places as filled by onBind.
        val (s, t) = places[index].let { it[0] to it[1] }
        // Bilinear: the spot s along the top and bottom edges, then t between them; unchanged
        // corners give back the bound position.
        val top = lt.interpolate(rt, s)
        val bottom = lb.interpolate(rb, s)
        return top.interpolate(bottom, t)
    }

    /**
     * Grab state: drag always works from these snapshots, so each step is computed from the start
     * of the drag.
     */
    private var grabbed: HitPart? = null
    private var grabPos = GVector2()
    private var startCorners = listOf<GVector2>()
    private var startAnchor = GVector2()

    /**
     * The anchor moves in every mode; otherwise Rotate turns the quad from anywhere, Scale scales
     * it about the anchor from a corner or an edge middle, Free and Warp move a corner (or the two
     * corners of an edge), Perspective moves a corner and its partner on the same edge mirrored,
     * and the inside moves the whole quad.
     */
    override fun grab(position: GVector2, radius: Float, context: ActionFormLookup): Boolean {
        val part = checkSelection(position, radius)
        // The anchor wins in every mode; in Rotate any other press, even outside the quad, starts
        // a rotation; otherwise a press outside grabs nothing.
        grabbed = when {
            part == HitPart.Anchor -> part
            type == DeformType.Rotate -> HitPart.OutRect
            part == HitPart.OutRect -> null
            else -> part
        }
        grabPos = GVector2(position)
        // Copies, so changes to the corners during the drag leave the snapshot as it was.
        startCorners = listOf(lt, rt, rb, lb).map { GVector2(it) }
        startAnchor = GVector2(anchorPos)
        return grabbed != null
    }

    override fun drag(position: GVector2, context: ActionFormLookup) {
        val part = grabbed ?: return
        // The offset from the grab point, not from the previous drag step.
        val delta = position - grabPos
        // Fresh copies each step, because the branches below change them in place with set.
        val corners = startCorners.map { GVector2(it) }
        when {
            part == HitPart.Anchor -> anchorPos = startAnchor + delta
            type == DeformType.Rotate -> {
                // The change in the pointer's direction seen from the anchor: grab at (1, 0) and
                // pointer at (0, 1) relative to it give pi/2.
                val angle = atan2(position.y - startAnchor.y, position.x - startAnchor.x) -
                        atan2(grabPos.y - startAnchor.y, grabPos.x - startAnchor.x)
                corners.forEach { it.set(rotate(it - startAnchor, angle) + startAnchor) }
            }
            // Reached only outside Rotate, which is handled above; the anchor moves with the quad.
            part == HitPart.Inside -> {
                corners.forEach { it.set(it + delta) }
                anchorPos = startAnchor + delta
            }
            type == DeformType.Scale -> {
                // An edge middle keeps the other axis at 1. With anchor x 0, grab x 10 and pointer
                // x 15, sx is 1.5; crossing the anchor gives a negative factor and flips the quad.
                val sx = if (part == HitPart.TopMiddle || part == HitPart.BottomMiddle) 1f else ratio(position.x, grabPos.x, startAnchor.x)
                val sy = if (part == HitPart.LeftMiddle || part == HitPart.RightMiddle) 1f else ratio(position.y, grabPos.y, startAnchor.y)
                corners.forEach { it.set(startAnchor.x + (it.x - startAnchor.x) * sx, startAnchor.y + (it.y - startAnchor.y) * sy) }
            }
            else -> {
                // Free, Warp and Perspective move the corners of the grabbed corner or edge middle
                // by the offset.
                val moved = CORNERS_OF[part] ?: emptyList()
                for (i in moved) corners[i].set(corners[i] + delta)
                if (type == DeformType.Perspective && moved.size == 1) {
                    // The partner on the same horizontal edge moves mirrored across.
                    val partner = moved[0] xor 1
                    corners[partner].set(corners[partner].x - delta.x, corners[partner].y + delta.y)
                }
            }
        }
        // The copies become the new corners.
        lt = corners[0]
        rt = corners[1]
        rb = corners[2]
        lb = corners[3]
    }

    /**
     * Only the corners change; the anchor and the places of the points stay.
     */
    override fun adjust(p0: GVector2, p1: GVector2, p2: GVector2, p3: GVector2) {
        lt = GVector2(p0)
        rt = GVector2(p1)
        rb = GVector2(p2)
        lb = GVector2(p3)
    }

    /** The handle within [radius] of [point]: the anchor first, then corners and edge middles; else whether it is inside the quad. */
    fun checkSelection(point: GVector2, radius: Float): HitPart {
        val handles = listOf(
            HitPart.Anchor to anchorPos,
            HitPart.LeftTop to lt, HitPart.RightTop to rt, HitPart.RightBottom to rb, HitPart.LeftBottom to lb,
            HitPart.TopMiddle to tm, HitPart.RightMiddle to rm, HitPart.BottomMiddle to bm, HitPart.LeftMiddle to lm,
        )
        // The first hit in list order wins, not the nearest, so the anchor beats a corner at the
        // same spot.
        handles.firstOrNull { it.second.distance(point) <= radius }?.let { return it.first }
        return if (isInside(point)) HitPart.Inside else HitPart.OutRect
    }

    /** [point] lies in the quad (on the same side of all four edges). */
    private fun isInside(point: GVector2): Boolean {
        val quad = listOf(lt, rt, rb, lb)
        val sides = quad.indices.map { i ->
            val a = quad[i]
            val b = quad[(i + 1) % 4]
            (b - a) crossProduct (point - a)
        }
        // Either winding counts, and a point on an edge counts as inside.
        return sides.all { it >= 0f } || sides.all { it <= 0f }
    }

    private companion object {
        /** The corners (0 lt, 1 rt, 2 rb, 3 lb) each handle moves. */
        val CORNERS_OF = mapOf(
            HitPart.LeftTop to listOf(0), HitPart.RightTop to listOf(1), HitPart.RightBottom to listOf(2), HitPart.LeftBottom to listOf(3),
            HitPart.TopMiddle to listOf(0, 1), HitPart.RightMiddle to listOf(1, 2), HitPart.BottomMiddle to listOf(2, 3), HitPart.LeftMiddle to listOf(3, 0),
        )

        fun rotate(v: GVector2, angle: Float): GVector2 =
            GVector2(v.x * cos(angle) - v.y * sin(angle), v.x * sin(angle) + v.y * cos(angle))

        /** How far [now] is from [anchor] compared with [start] (1 when [start] is on the anchor). */
        fun ratio(now: Float, start: Float, anchor: Float): Float =
            if (abs(start - anchor) < 1e-4f) 1f else (now - anchor) / (start - anchor)
    }
}
