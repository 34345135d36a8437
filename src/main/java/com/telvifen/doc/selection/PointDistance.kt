/*
 * Mutable holder for a position and its squared distance. distanceSq starts at Float.MAX_VALUE to
 * mean that no distance has been stored yet. Instances sort by squared distance, and the square
 * root is computed lazily.
 */
package com.telvifen.doc.selection

import com.telvifen.graphics3d.type.GVector2

/**
 * [position]と、そこまでの距離
 */
public class PointDistance : Comparable<PointDistance>  {

    public override fun toString(): String {
        return String.format( "dist[%7.3f] : %s", distance, position);
    }
    /**
     * 距離(初回参照時に[distanceSq]から計算される)
     */
    public val distance: Float
        get() = distanceLazy.value

    /**
     * 距離の二乗
     *
     * 略式の計算ではこちらを使用する
     */
    public var distanceSq: Float = Float.MAX_VALUE;

    public val position: GVector2 = GVector2()

    private val distanceLazy: Lazy<Float> = lazy{ Math.sqrt(distanceSq.toDouble()).toFloat() };

    /**
     * Becomes true once any distance below Float.MAX_VALUE has been stored; the initial value
     * counts as unset.
     */
    public val hasDistance: Boolean get() = distanceSq < Float.MAX_VALUE

    /**
     * Enable use sort
     */
    public override fun compareTo(other: PointDistance): Int {
        // Unset instances hold Float.MAX_VALUE, so they sort after every measured one; for
        // example, 4.0 sorts before an unset instance.
        return when {
            this.distanceSq < other.distanceSq -> -1;
            this.distanceSq > other.distanceSq -> 1;
            else -> 0;
        }
    }

    public override fun equals(other: Any?): Boolean {
        // Equality looks only at distanceSq and ignores position.
        if (other is PointDistance) {
            return this.distanceSq == other.distanceSq;
        } else {
            return false;
        }
    }
}
