/*
 * Gathers the values a polygon pass reads from a MeshEditor into one object: the image, settings,
 * region map and distance grids, plus densities and a corner angle in radians worked out once at
 * construction. The properties are read when the context is built, so reassigning the editor's
 * fields later does not change them; getPixel instead asks the region map on every call.
 */
package com.telvifen.graphics.image.polygonMaker2

import com.telvifen.util.MathUtil
import java.awt.image.BufferedImage

class PolygonMakerContext(private val source: MeshEditor) {

    val setting: PolygonMaker2_Setting = source.activeSetting

    val sizeRatio: Double = source.sizeRatio

    val image: BufferedImage = source.image

    val primaryMap: DistanceGrid = source.primaryMap

    val pointSpacing: Double = source.pointSpacing

    val cornerAngleThreshRad: Double = source.activeSetting._cornerAngleThreshDeg * MathUtil.DEG_TO_RAD

    /**
     * The density setting is divided by sizeRatio squared; a sizeRatio of 2 turns a setting of 8
     * into 2, and a ratio of 0 keeps the setting unchanged.
     */
    val outerDensity: Double = if (sizeRatio != 0.0) {
        setting._pointOuterDensity1024 * Math.pow(1.0 / sizeRatio, 2.0)
    } else {
        setting._pointOuterDensity1024
    }

    val innerDensity: Double = if (sizeRatio != 0.0) {
        setting._pointInnerDensity1024 * Math.pow(1.0 / sizeRatio, 2.0)
    } else {
        setting._pointInnerDensity1024
    }

    val boundsIntervalScale: Double = source.activeSetting._scaleOfBoundsInterval

    val width: Int = source.regionMap.width

    val height: Int = source.regionMap.height

    val contours: RegionMap = source.regionMap

    val secondaryMap: DistanceGrid = source.secondaryMap

    fun getPixel(x: Int, y: Int): Int {
        return source.regionMap.getLabel(x, y)
    }

    companion object {

        /**
         * The debug and trace flags are copied from MeshEditor when the companion is first
         * initialised.
         */
        private val debugFlag: Boolean = MeshEditor.DEBUG

        private val traceFlag: Boolean = MeshEditor.TRACE

        fun isDebug(): Boolean {
            return debugFlag
        }

        fun isTrace(): Boolean {
            return traceFlag
        }

        /**
         * 内周の点を、外周の点から境界の平均の向きにたどって決める（-DPOLYGON_MAKER_AVERAGE_DIRECTION）。
         * 既定では隣り合う外周の点を結ぶ辺に垂直な向きにたどる。
         */
        private val averageDirectionFlag: Boolean = System.getProperty("POLYGON_MAKER_AVERAGE_DIRECTION") != null

        fun useAverageDirection(): Boolean = averageDirectionFlag
    }
}
