/*
 * Finds a point near a pixel, toward neighbours whose short grid value equals label.
 * findBoundaryPoint collects those neighbours' byte values and picks the lowest or highest. A
 * subclass's computeAngle then gives the direction, in eighths of a turn, and the point is placed
 * that way.
 */
package com.telvifen.graphics.image.polygonMaker2

import com.telvifen.graphics3d.type.GVector2
import jp.telvifen.type_editor.EditorPoint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

abstract class BoundaryPointFinder {
  fun findBoundaryPoint(
    regionMap: RegionMap,
    distanceGrid: DistanceGrid,
    label: Int,
    center: EditorPoint,
    rejected: Int,
    useMax: Boolean,
    reference: EditorPoint
  ): EditorPoint? {
    // Slot i holds neighbour i's byte value, or stays null when that neighbour is off the map or
    // its short value differs from label.
    val neighborLabels = arrayOfNulls<Int>(8)
    var hasOtherLabel = false
    var minLabel = Int.MAX_VALUE
    var maxLabel = -1
    for (index in 0 until 8) {
      val neighborX = (center.x + NEIGHBOR_DELTAS[index * 2]).roundToInt()
      val neighborY = (center.y + NEIGHBOR_DELTAS[index * 2 + 1]).roundToInt()
      if (neighborX < 0 || neighborY < 0 || neighborX >= regionMap.width || neighborY >= regionMap.height) {
        continue
      }
      if (label == distanceGrid.getShortAt(neighborX, neighborY)) {
        val neighborLabel = distanceGrid.getByteAt(neighborX, neighborY)
        neighborLabels[index] = neighborLabel
        if (neighborLabel < minLabel) {
          minLabel = neighborLabel
        }
        if (neighborLabel > maxLabel) {
          maxLabel = neighborLabel
        }
        hasOtherLabel = true
      }
    }
    if (!hasOtherLabel) {
      return null
    }
    // Also null when all matching neighbours share one byte value, so there is no boundary between
    // them.
    if (minLabel == maxLabel) {
      return null
    }
    val selectedLabel = if (useMax) maxLabel else minLabel
    if (selectedLabel == rejected) {
      return null
    }
    // An angle of k eighths points along NEIGHBOR_DELTAS pair k, since those pairs step round the
    // eight directions by 45 degrees.
    val angle = 2.0 * PI * computeAngle(neighborLabels, selectedLabel, center, reference) / 8.0
    val axis = GVector2(cos(angle).toFloat(), sin(angle).toFloat())
    // Step length is 1.0 when useMax is set; otherwise it is half of rejected but at least 1.0,
    // e.g. rejected 6 gives 3.0 and rejected 1 gives 1.0.
    val distance = (if (useMax) 1.0 else 0.5 * rejected).coerceAtLeast(1.0)
    return EditorPoint(center.x + distance * axis.x, center.y + distance * axis.y)
  }

  abstract fun computeAngle(neighborLabels: Array<Int?>, index: Int, center: EditorPoint, reference: EditorPoint): Double

  companion object {
    // (dx, dy) pairs of the 8 neighbouring pixels
    val NEIGHBOR_DELTAS = arrayOf(1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1, 0, -1, 1, -1)
  }
}
