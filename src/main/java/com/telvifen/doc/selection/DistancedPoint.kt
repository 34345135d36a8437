/*
 * Pairs a point reference with its squared distance from a position. Instances sort by that
 * squared value, and the true distance is worked out only when it is first read.
 */
package com.telvifen.doc.selection

import com.telvifen.graphics3d.type.GVector2

/**
 * [position]と[point]の距離
 */
public class DistancedPoint<out T:IPointRef>(val point:T,
                                             private val position: GVector2,
                                             val distanceSq: Float
) : Comparable<DistancedPoint<IPointRef>> {

    public override fun toString(): String {
        return String.format( "dist[%7.3f] : %s", distance, point);
    }
    /**
     * 距離
     */
    public val distance: Float
        get() = distanceLazy.value

    /**
     * The square root is computed at most once, on first access, from the distanceSq given to the
     * constructor.
     */
    private val distanceLazy: Lazy<Float> = lazy{ Math.sqrt(distanceSq.toDouble()).toFloat() };

    /**
     * Enable use sort
     */
    public override fun compareTo(other: DistancedPoint<IPointRef>): Int {
        // For non-negative values, comparing squares gives the same order as comparing true
        // distances, without a square root. A NaN distanceSq fails both tests and so compares
        // equal to anything.
        return when {
            this.distanceSq < other.distanceSq -> -1;
            this.distanceSq > other.distanceSq -> 1;
            else -> 0;
        }
    }

    public override fun equals(other: Any?): Boolean {
        // Only distanceSq is compared, so two instances with different points but the same squared
        // distance are equal, which matches compareTo.
        if (other is DistancedPoint<*>) {
            return this.distanceSq == other.distanceSq;
        } else {
            return false;
        }
    }
}
