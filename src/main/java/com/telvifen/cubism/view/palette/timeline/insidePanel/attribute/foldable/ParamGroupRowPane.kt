package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CLabel

/**
 * Header row of a parameter group of an attribute palette: its name in its colour; the mouse goes
 * to the callbacks of [item].
 */
class ParamGroupRowPane(val item: FoldableGroupItem) : CHBox() {
    init {
        prefHeight = 20
        // A group without its own visibility colour falls back to the effect row colour.
        backgroundColor = item.visibilityColor ?: TimelineColors.effectRow
        val label = CLabel(item.name)
        with(this) { +label }
        setHgrow(label, FillPolicy.ALWAYS)
        // The mouse callbacks go on the row itself, not on the label.
        setOnMousePressed(item.mousePress)
        setOnMouseMoved(item.mouseMove)
        setOnMouseDragged(item.mouseDragged)
        setOnMouseReleased(item.mouseReleased)
    }
}
