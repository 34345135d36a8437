/*
 * Rules that rescale per-region weights within a part group. Each apply multiplies the existing
 * entry in weights for each region through scale. weights must therefore already hold every
 * region, and running several rules compounds their factors. The shade overloads choose the rule
 * by argument count: rank by area weight, by lightness, or by color distance to a single target
 * region.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch
import com.telvifen.cubism.doc.modeling.ui.template.face.PartGroup
import com.telvifen.cubism.doc.modeling.ui.template.region.Region
import jp.lanlanex.graphics.color.HsvConverter

abstract class Weight(private val weight: Float) {

    abstract fun apply(
        pairSearch: PairSearch,
        targets: HashMap<String, HashSet<Region>>,
        group: PartGroup,
        regions: Array<Region>,
        weights: HashMap<Region, Float>
    )

    /**
     * Negative factors are clamped to 0, so a rule can zero a region but never flip its sign; the
     * !! throws if the region has no entry yet.
     */
    fun scale(weights: HashMap<Region, Float>, attr: Region, newWeight: Float) {
        var weight = newWeight
        if (weight < 0) {
            weight = 0f
        }
        weights[attr] = weights[attr]!! * weight
    }

    class RankedWeight(weight: Float) : Weight(weight) {
        override fun apply(
            pairSearch: PairSearch,
            targets: HashMap<String, HashSet<Region>>,
            group: PartGroup,
            regions: Array<Region>,
            weights: HashMap<Region, Float>
        ) {
            // Sort by weight.
            regions.sortWith(Comparator { obj, b -> if (obj.weight < b.weight) 1 else -1 })
            // The sort above reorders the caller's array in place, largest weight first, so
            // regions[0] is the maximum and the array must be non-empty. Each region is scaled by
            // its share of that maximum: weights 8, 4 and 0 give factors 1, 0.5 and 0.
            val max = regions[0].weight
            // When the largest weight is 0 every ratio would divide by zero, so the weights are
            // left unchanged.
            if (max == 0f) {
                return
            }
            for (i in regions.indices) {
                val ratio = regions[i].weight / max
                scale(weights, regions[i], ratio)
            }
        }
    }

    class LightWeight(weight: Float, private val lightScale: Float) : Weight(weight) {

        override fun apply(
            pairSearch: PairSearch,
            targets: HashMap<String, HashSet<Region>>,
            group: PartGroup,
            regions: Array<Region>,
            weights: HashMap<Region, Float>
        ) {
            var maxLight = -999.0
            var minLight = 999.0

            // Min/Max.
            for (attr in regions) {
                // The third HsvConverter component of each dominant color is used as lightness;
                // the smallest one becomes the reference that gets factor 1.
                val hsv = HsvConverter.toHsv(attr.groupIndex, null)
                if (maxLight < hsv[2]) {
                    maxLight = hsv[2]
                }
                if (minLight > hsv[2]) {
                    minLight = hsv[2]
                }
            }


            for (i in regions.indices) {
                val hsv = HsvConverter.toHsv(regions[i].groupIndex, null)
                // Brighter regions get smaller factors: with lightScale 2 and a minimum of 0.2, a
                // region at 0.5 gets 1 - 2 * 0.3 = 0.4, and scale turns anything below 0 into 0.
                val ratio = 1 - lightScale * (hsv[2] - minLight)

                scale(weights, regions[i], ratio.toFloat())
            }
        }

    }

    class TargetedWeight(weight: Float, private val target: String, private val scale: Float) : Weight(weight) {

        override fun apply(
            pairSearch: PairSearch,
            targets: HashMap<String, HashSet<Region>>,
            group: PartGroup,
            regions: Array<Region>,
            weights: HashMap<Region, Float>
        ) {
            // 一つのTargetに対する色重み。

            val src = targets[target]
            // The !! throws when target is not a key of targets; when zero or several regions are
            // mapped to it, the rule does nothing.
            if ( src!!.size != 1 ){
                return
            }
            val srcAttr = src.iterator().next()

            val hsv = HsvConverter.toHsv(srcAttr.groupIndex, null)
            var min = Float.POSITIVE_INFINITY
            val distance = FloatArray(regions.size)
            for (i in regions.indices) {
                distance[i] = HsvConverter.distance(
                    HsvConverter.toHsv(regions[i].groupIndex, null),
                    hsv
                ).toFloat()

                // The region whose dominant color is closest to the target's sets min and later
                // gets factor 1.
                if (distance[i] < min) {
                    min = distance[i]
                }
            }
            for (i in distance.indices) {

                var diff = distance[i] - min
                // Other regions fall off linearly: scale 0.5, min 0.2 and distance 1.0 give 1 -
                // 0.5 * 0.8 = 0.6.
                val weight = 1 - scale * diff
                scale(weights, regions[i], weight)
            }
        }
    }

    companion object {

        fun shade(weight: Float): Weight {
            return RankedWeight(weight)
        }

        fun shade(weight: Float, lightScale: Float): Weight {
            return LightWeight(weight, lightScale)
        }

        fun shade(weight: Float, target: String, scale: Float): Weight {
            return TargetedWeight(weight, target, scale)
        }
    }
}
