/*
 * Builds a parameter row with a name label and a slider track that draws the keys of the
 * parameter. A horizontal pixel is turned into a value by a `KeyCoordinateMapper`, rebuilt on
 * every call from the track's current width, with an 8-pixel margin at both ends and the vertical
 * centre line. Press, drag, release and move send that value to the matching handlers of
 * `ParamSliderState`. The last X position is kept only for drawing the hover marker.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.control.CLabel
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * Row of one parameter of an attribute palette: its name and its slider track with the keys of
 * the parameter; a press, a drag and a release on the track give the value under the mouse to
 * [state].
 */
class ParamRowPane(val state: ParamSliderState) : CHBox() {

    private val track = CCustomPaintComponent()

    /**
     * Hover X in track pixels, or null when the mouse has left the track.
     */
    private var mouseX: Int? = null

    init {
        prefHeight = 24
        backgroundColor = state.color ?: TimelineColors.themeSecondary
        val label = CLabel(state.paramName)
        label.prefWidth = 94
        // A click on the name reports the parameter without changing its value.
        label.setOnMousePressed { state.notifyParamChanged() }
        track.setOnRepaint { painter ->
            ParamLinePainter(painter, ParamState(state.keys, state.isLock, state.isRepeat), mapper())
                .draw(state.valueProvider().toDouble(), MouseState(mouseX))
        }
        val mouse = object : MouseAdapter() {
            // The value is handled first, and the parameter change is announced afterwards.
            override fun mousePressed(e: MouseEvent) = state.onPress(valueAt(e.x)).also { state.notifyParamChanged() }
            override fun mouseDragged(e: MouseEvent) = state.onDrag(valueAt(e.x)).also { repaintAt(e.x) }
            // A release does not update mouseX, so the marker stays where the last drag left it.
            override fun mouseReleased(e: MouseEvent) = state.onRelease(valueAt(e.x))
            override fun mouseMoved(e: MouseEvent) = state.onMove(valueAt(e.x)).also { repaintAt(e.x) }
            // Leaving the track clears the hover position and repaints without it.
            override fun mouseExited(e: MouseEvent) = repaintAt(null)
        }
        track.jComponent.addMouseListener(mouse)
        track.jComponent.addMouseMotionListener(mouse)
        with(this) {
            +label
            +track
        }
        setHgrow(track, FillPolicy.ALWAYS)
    }

    /**
     * The maximum is passed before the minimum, and the key line is placed at half the track
     * height.
     */
    private fun mapper() = KeyCoordinateMapper(state.maxValue.toDouble(), state.minValue.toDouble(), track.width, MARGIN, MARGIN, track.height / 2)

    /**
     * The conversion uses the track's current width, so values still match the pixels after a
     * resize.
     */
    private fun valueAt(x: Int): Float = mapper().pixelToValue(x, state.range).toFloat()

    private fun repaintAt(x: Int?) {
        mouseX = x
        track.repaint()
    }

    private companion object {
        const val MARGIN = 8
    }
}
