/*
 * Orders crossing records by ascending distance, so findCrossings can take the nearest hit first.
 */
package com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh

class CrossingDistanceComparator : Comparator<StrokePathMerger.CrossingInfo> {
    override fun compare(o1: StrokePathMerger.CrossingInfo, o2: StrokePathMerger.CrossingInfo): Int {
        return o1.distance.compareTo(o2.distance)
    }
}
