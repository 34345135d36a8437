/*
 * Slider callback that writes the slider value as the Y of a point attribute at the current frame,
 * keeps the existing X, then refreshes the timeline GUI. The shared flag records whether the
 * previous event was still adjusting. undoBegin therefore runs only at the start of a gesture, and
 * undoEnd runs only once adjusting stops.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrPt
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineGuiUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineManager
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.event.DefaultedValue

import kotlin.jvm.internal.Ref

class SlidableFloatChangeHandler(
    private val flag: Ref.BooleanRef,
    private val panel: AttributeRowPanel,
    private val slidableFloat: CSlidableFloat,
) : (DefaultedValue<Float>) -> Unit {

    override fun invoke(p1: DefaultedValue<Float>) {

        if (!flag.element) {
            panel.undoBegin(panel.attr.track)
        }

        flag.element = p1.state.isAdjusting()

        // The cast throws if the attribute is not a CMvAttrPt.
        val pt = (panel.attr as CMvAttrPt).valueDataXY
        val mPos = pt.getPoint(TimelineManager.getCurrentFrame())
        //変更前の値訂正。
        val yDelta = mPos.getY() - p1.value.toFloat()

        pt.setPointAuto(
            TimelineManager.getCurrentFrame(),
            pt.getPoint(TimelineManager.getCurrentFrame()).getX(),
            p1.value.toFloat()
        )

        TimelineGuiUtils.refreshGui()


        if (!flag.element) {
            panel.undoEnd()
        }
    }
}
