/*
 * Builds a two-parameter row with a name column and a pad that turns the mouse position into a
 * pair of values and forwards them to the callbacks of `RangeTrackState`. X maps through the first
 * range and Y through the second, using a `GraphCoordinateMapper` that is rebuilt from the pad's
 * current size on every paint and event, so resizing needs no bookkeeping. The last mouse position
 * is kept only so the renderer can show a hover marker; it is cleared when the mouse leaves.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.control.CLabel
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * Row of a pair of parameters of an attribute palette: their names and a pad where X is the first
 * parameter and Y the second; the pad gives both values under the mouse to [state]'s four callbacks,
 * which its callers fill in the order press ([RangeTrackState.onDragFirst]), move
 * ([RangeTrackState.onDragSecond]), drag ([RangeTrackState.onDragEndFirst]) and release
 * ([RangeTrackState.onDragEndSecond]).
 */
class CombinedRowPane(val state: RangeTrackState) : CHBox() {

    private val pad = CCustomPaintComponent()

    /**
     * Pixel position inside the pad, or null while the mouse is outside.
     */
    private var mouse: Pair<Int, Int>? = null

    init {
        prefHeight = 64
        // The theme colour is used when the state has no colour of its own.
        backgroundColor = state.colorFirst ?: TimelineColors.themeSecondary
        val names = CVBox()
        names.prefWidth = 94
        with(names) {
            +CLabel(state.nameFirst)
            +CLabel(state.nameSecond)
        }
        // A click on the names only selects the row and does not change any value.
        names.setOnMousePressed { state.notifySelected() }
        // The renderer receives the current values from the providers on each repaint, so it shows
        // changes made elsewhere once the pad repaints.
        pad.setOnRepaint { painter ->
            CombinedParamRenderer(painter, CombinedParamState(state.keysFirst, state.keysSecond, state.isRepeatFirst, state.isRepeatSecond, false), mapper())
                .draw(state.valueProviderFirst().toDouble(), state.valueProviderSecond().toDouble(), CombinedMouseState(mouse?.first, mouse?.second))
        }
        val listener = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                state.notifySelected()
                // Selection is announced before the press callback, so the callback runs with the
                // row already selected.
                values(e).let { (x, y) -> state.onDragFirst(x, y) }
                track(e)
            }

            override fun mouseDragged(e: MouseEvent) {
                values(e).let { (x, y) -> state.onDragEndFirst(x, y) }
                track(e)
            }

            // A release does not call track, so the hover marker stays at the last drag or move
            // position until the next move or exit.
            override fun mouseReleased(e: MouseEvent) {
                values(e).let { (x, y) -> state.onDragEndSecond(x, y) }
            }

            override fun mouseMoved(e: MouseEvent) {
                values(e).let { (x, y) -> state.onDragSecond(x, y) }
                track(e)
            }

            // Clearing the position and repainting removes the hover marker.
            override fun mouseExited(e: MouseEvent) {
                mouse = null
                pad.repaint()
            }
        }
        // One adapter serves both listener kinds, because Swing sends drag and move events only to
        // motion listeners.
        pad.jComponent.addMouseListener(listener)
        pad.jComponent.addMouseMotionListener(listener)
        with(this) {
            +names
            +pad
        }
        // The pad takes all the width left over by the 94-pixel name column.
        setHgrow(pad, FillPolicy.ALWAYS)
    }

    private fun track(e: MouseEvent) {
        mouse = e.x to e.y
        pad.repaint()
    }

    /**
     * Called on every event and paint, so the mapping always uses the pad's current width and
     * height with an 8-pixel margin on each side.
     */
    private fun mapper() = GraphCoordinateMapper(
        state.rangeEnd.toDouble(), state.rangeStart.toDouble(), state.rangeEndSecond.toDouble(), state.rangeStartSecond.toDouble(),
        pad.width, pad.height, MARGIN, MARGIN, MARGIN, MARGIN,
    )

    /**
     * The mapper is created once per event, so X and Y are converted with the same geometry.
     */
    private fun values(e: MouseEvent): Pair<Float, Float> {
        val m = mapper()
        return m.xToValue(e.x, state.rangeFirst).toFloat() to m.yToValue(e.y, state.rangeSecond).toFloat()
    }

    private companion object {
        const val MARGIN = 8
    }
}
