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
     * Densities scale by 1/sizeRatio squared; e.g. sizeRatio 2 divides them by 4. Zero leaves the
     * setting as is.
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

    /**
     * Width and height come from the region map, not from image.
     */
    val width: Int = source.regionMap.width

    val height: Int = source.regionMap.height

    val contours: RegionMap = source.regionMap

    val secondaryMap: DistanceGrid = source.secondaryMap

    fun getPixel(x: Int, y: Int): Int {
        return source.regionMap.getLabel(x, y)
    }

    companion object {

        /**
         * Read once from MeshEditor when this class is first loaded.
         */
        private val debugFlag: Boolean = MeshEditor.DEBUG

        private val traceFlag: Boolean = MeshEditor.TRACE

        fun isDebug(): Boolean {
            return debugFlag
        }

        fun isTrace(): Boolean {
            return traceFlag
        }
    }
}
