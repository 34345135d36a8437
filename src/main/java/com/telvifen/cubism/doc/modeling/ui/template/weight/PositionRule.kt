/*
 * Scores how a region sits relative to a target region found by name in the search node. A factory
 * sets the placement, the target name and, optionally, a RangeSpec, and withAnchor adds anchors
 * that pick which edge or center of each box is compared. evaluate first derives a distance and a
 * falloff range from the RangeSpec's reference region. It settles INSIDE_OF, INTERSECT and
 * OUTSIDE_OF from boxes alone, and only for the directional and NEAR placements turns anchors into
 * coordinates passed to curve. Each missing region name is logged and scores 0.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch
import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch.LogLevel
import com.telvifen.cubism.doc.modeling.ui.template.face.PartGroup
import com.telvifen.cubism.doc.modeling.ui.template.face.SearchNode
import com.telvifen.cubism.doc.modeling.ui.template.region.Region
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.util.MathUtil

class PositionRule : Falloff() {
    /**
     * Each factory sets this field, and evaluate and toString read it. A rule built without a
     * factory needs it set first, or the lateinit read throws.
     */
    lateinit var placement: Placement
    /**
     * When this is null, no reference region is looked up, and INSIDE_OF grows the target box by a
     * tenth of its diagonal instead.
     */
    var length: RangeSpec? = null
    lateinit var targetName: String
    /**
     * Only membership matters, so adding an anchor twice changes nothing. On each axis, a WEST or
     * NORTH anchor wins over its EAST or SOUTH counterpart when both are present.
     */
    private var anchors = ArrayList<Anchor>()

    // ===================================================================
    // Member
    // ===================================================================
    fun withAnchor(anchor: Anchor): PositionRule {
        // Returns this so anchors can be chained onto a factory call. evaluate reads the list on
        // every call.
        anchors.add(anchor)
        return this
    }

    /**
     * Weight of [value] against [threshold]: a range of 0 (no length given) grades nothing and
     * gives 1, since the side test has passed; otherwise the falloff over [range].
     */
    private fun curve(threshold: Float, value: Float, range: Float): Float {
        return if (range == 0f) 1f else falloff(threshold, value, range)
    }

    override fun toString(): String {
        return javaClass.simpleName + " : " + placement + " " + targetName
    }

    override fun evaluate(pairSearch: PairSearch, searchNode: SearchNode, partTemplate: PartGroup, template: Region): Float {
        // 指定した名前の部品が存在するか
        val targetTemplate = searchNode.findRegion(targetName)
        if (targetTemplate == null) {
            pairSearch.log(LogLevel.ERROR, "Rule target - - not found .")
            return 0f
        }

        var target = 0f
        var range = 0f
        // length is a mutable property and cannot be smart-cast, hence the repeated !! after this
        // check.
        if (length != null) {
            val lengthTarget = length!!.target
            val lengthRefer = searchNode.findRegion(lengthTarget)
            if (lengthRefer == null) {
                pairSearch.log(LogLevel.ERROR, "Length target - %s - not found .", lengthTarget)
                return 0f
            }
            // enabled picks the width when true and the height otherwise. Example: a size of 200
            // with min 0.1 and max 0.3 gives a distance of 20 and a range of 60.
            val size = if (length!!.enabled) lengthRefer.width else lengthRefer.height
            target = size * length!!.min
            range = size * length!!.max
        }

        // 矩形の指定がある場合はAABBのみで判定する
        val bbTarget = targetTemplate.bounds
        val pTarget = targetTemplate.center
        val pPoint = template.center
        // Only the current region's bounds are asserted here. The target's bounds and both centers
        // are asserted where each branch uses them, and a null there throws NullPointerException.
        val bbPoint = template.bounds!!

        if (placement === Placement.INSIDE_OF) {
            // With a length, the expansion is the distance derived above. Without one, it is a
            // tenth of diagonalFast, e.g. 10 for a diagonal of 100.
            if (length != null) {
                target = target
            } else {
                target = bbTarget!!.diagonalFast * 0.1f
            }
            return coverage(bbTarget!!.expand_new(target), bbPoint)
        } else if (placement === Placement.INTERSECT) {
            return if (bbTarget!!.intersects(bbPoint)) 1f else 0f
        } else if (placement === Placement.OUTSIDE_OF) {
            return if (bbTarget!!.intersects(bbPoint)) 0f else 1f
        }

        // ANCHORの指定がある場合は矩形全体から判定
        val targetPoint: Float
        // The box placements above ignore anchors. Here each axis takes an edge only when an edge
        // anchor for it is listed, and otherwise takes the center; x is the left edge and maxX the
        // right.
        if (anchors.contains(Anchor.WEST_OF_TARGET)) {
            targetPoint = bbTarget!!.x
        } else if (anchors.contains(Anchor.EAST_OF_TARGET)) {
            targetPoint = bbTarget!!.maxX
        } else {
            targetPoint = pTarget!!.x
        }

        val targetVal: Float
        if (anchors.contains(Anchor.NORTH_OF_TARGET)) {
            // With y growing downward, y is the top edge and maxY the bottom.
            targetVal = bbTarget!!.y
        } else if (anchors.contains(Anchor.SOUTH_OF_TARGET)) {
            targetVal = bbTarget!!.maxY
        } else {
            targetVal = pTarget!!.y
        }

        val pointX: Float
        if (anchors.contains(Anchor.WEST_OF_CURRENT)) {
            pointX = bbPoint.x
        } else if (anchors.contains(Anchor.EAST_OF_CURRENT)) {
            pointX = bbPoint.maxX
        } else {
            pointX = pPoint!!.x
        }

        val pointY: Float
        if (anchors.contains(Anchor.NORTH_OF_CURRENT)) {
            pointY = bbPoint.y
        } else if (anchors.contains(Anchor.SOUTH_OF_CURRENT)) {
            pointY = bbPoint.maxY
        } else {
            pointY = pPoint!!.y
        }

        // 指定位置で加重度を変える場合
        when (placement) {
            Placement.WEST_OF -> {
                // The point must lie at or west of the target's point, else the score is 0.
                // Example: a target point of 100, distance 20 and range 60 give curve(80, pointX,
                // 60).
                if (targetPoint < pointX) return 0f
                val threshold = targetPoint - target
                // range stays 0 without length, which scores 1 once the side test passes; the
                // threshold tests below run only for a negative range.
                if (range >= 0) {
                    return curve(threshold, pointX, range)
                }
                return if (pointX < threshold) 1f else 0f
            }
            Placement.EAST_OF -> {
                // This mirrors WEST_OF: the point must be at or east of the target, and the
                // threshold moves east by the distance.
                if (pointX < targetPoint) return 0f
                val threshold = targetPoint + target
                if (range >= 0) {
                    return curve(threshold, pointX, range)
                }
                return if (pointX > threshold) 1f else 0f
            }
            Placement.NORTH_OF -> {
                // A smaller y is higher, so the point's y must be at or above the target's before
                // the threshold moves up by the distance.
                if (targetVal < pointY) return 0f
                val threshold = targetVal - target
                if (range >= 0) {
                    return curve(threshold, pointY, range)
                }
                return if (pointY < threshold) 1f else 0f
            }
            Placement.SOUTH_OF -> {
                if (pointY < targetVal) return 0f
                val threshold = targetVal + target
                if (range >= 0) {
                    return curve(threshold, pointY, range)
                }
                return if (pointY > threshold) 1f else 0f
            }
            Placement.NEAR_X -> {
                // The curve is centered on the target coordinate itself; the distance is used only
                // by the open window below.
                if (range >= 0) {
                    return curve(targetPoint, pointX, range)
                }
                return if (targetPoint - target < pointX && pointX < targetPoint + target) 1f else 0f
            }
            Placement.NEAR_Y -> {
                if (range >= 0) {
                    return curve(targetVal, pointY, range)
                }
                return if (targetVal - target < pointY && pointY < targetVal + target) 1f else 0f
            }
            else -> throw RuntimeException("Not impl _" + placement)
        }
    }

    /**
     * Scores how much of other lies inside test. ratio is the overlap area over other's area,
     * mapped through 2r - 1 and clamped, so half coverage or less gives 0, three quarters gives
     * 0.5 and full coverage gives 1.
     */
    fun coverage(test: GRectF, other: GRectF): Float {
        // Intersection
        val rect = GRectF()
        // The overlap is written into rect, whose width and height are read next.
        GRectF.intersection(test, other, rect)
        // Calculate
        val area = rect.width * rect.height
        val testArea = other.width * other.height
        val ratio = area / testArea
        val ev = 2 * ratio - 1// intersection / test = ratio -> r = 1 -> 100%
        return MathUtil.clamp(ev, 0f, 1f)
    }

    enum class Placement {
        // 指定位置 / Placement
        WEST_OF,
        EAST_OF,
        SOUTH_OF, // Y軸は下が+
        NORTH_OF,
        INSIDE_OF,
        OUTSIDE_OF,
        INTERSECT,
        NEAR_X,
        NEAR_Y
    }

    enum class Anchor {
        CENTER_OF_TARGET,
        NORTH_OF_TARGET,// Y軸は下が+だが定数値はYが小さい方を上に、大きい方を下にする
        SOUTH_OF_TARGET,
        EAST_OF_TARGET,
        WEST_OF_TARGET,
        CENTER_OF_CURRENT,
        NORTH_OF_CURRENT,// Y軸は下が+だが定数値はYが小さい方を上に、大きい方を下にする
        SOUTH_OF_CURRENT,
        EAST_OF_CURRENT,
        WEST_OF_CURRENT
    }
    // ===================================================================
    // Factory
    // ===================================================================
    companion object Factory {
        fun inside(name: String): PositionRule {
            val rule = PositionRule()
            rule.placement = Placement.INSIDE_OF
            rule.targetName = name
            return rule
        }

        fun inside(name: String, range: RangeSpec): PositionRule {
            val rule = PositionRule()
            rule.placement = Placement.INSIDE_OF
            rule.targetName = name
            rule.length = range
            return rule
        }

        /**
         * The RangeSpec's min and max scale the reference region's size into the threshold
         * distance and the falloff range.
         */
        fun leftOf(name: String, range: RangeSpec): PositionRule {
            val rule = PositionRule()
            rule.targetName = name
            rule.placement = Placement.WEST_OF
            rule.length = range
            return rule
        }

        fun rightOf(name: String, range: RangeSpec): PositionRule {
            val rule = PositionRule()
            rule.targetName = name
            rule.placement = Placement.EAST_OF
            rule.length = range
            return rule
        }

        fun above(name: String, range: RangeSpec): PositionRule {
            val rule = PositionRule()
            rule.targetName = name
            rule.placement = Placement.NORTH_OF
            rule.length = range
            return rule
        }

        fun below(name: String, range: RangeSpec): PositionRule {
            val rule = PositionRule()
            rule.targetName = name
            rule.placement = Placement.SOUTH_OF
            rule.length = range
            return rule
        }

        /**
         * beside builds NEAR_X, which scores nearness along x only.
         */
        fun beside(name: String, range: RangeSpec): PositionRule {
            val rule = PositionRule()
            rule.targetName = name
            rule.placement = Placement.NEAR_X
            rule.length = range
            return rule
        }

        /**
         * Without a range, leftOf only asks that the region's box overlap the target's box.
         */
        fun leftOf(name: String): PositionRule {
            val rule = PositionRule()
            rule.targetName = name
            rule.placement = Placement.INTERSECT
            return rule
        }
    }
}
