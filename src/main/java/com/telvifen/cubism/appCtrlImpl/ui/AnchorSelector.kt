package com.telvifen.cubism.appCtrlImpl.ui

import com.telvifen.cubism.appCtrlImpl.ui.AnchorSelector.AnchorLayout.AnchorPosition
import java.awt.Dimension
import java.awt.GridLayout
import javax.swing.ButtonGroup
import javax.swing.JPanel
import javax.swing.JToggleButton

/**
 * 基準点の選択: nine buttons in a 3 x 3 grid, one per anchor of a content being resized (which
 * corner, edge or the centre stays where it is).
 */
class AnchorSelector(initial: AnchorPosition = AnchorPosition.CENTER_CENTER) : JPanel(GridLayout(3, 3, 2, 2)) {

    /** The positions of the grid. */
    object AnchorLayout {
        /** An anchor: its column (0 west .. 2 east) and row (0 north .. 2 south). */
        enum class AnchorPosition(val column: Int, val row: Int) {
            NORTH_WEST(0, 0), NORTH_CENTER(1, 0), NORTH_EAST(2, 0),
            CENTER_WEST(0, 1), CENTER_CENTER(1, 1), CENTER_EAST(2, 1),
            SOUTH_WEST(0, 2), SOUTH_CENTER(1, 2), SOUTH_EAST(2, 2)
        }
    }

    var position: AnchorPosition = initial
        private set

    init {
        // The group keeps at most one button selected.
        val group = ButtonGroup()
        // entries run row by row, west to east. GridLayout fills the same way, so each button
        // lands at its own column and row.
        for (p in AnchorPosition.entries) {
            val button = JToggleButton()
            button.preferredSize = Dimension(24, 24)
            // Only the initial anchor's button starts selected, so the buttons agree with
            // position.
            button.isSelected = p == initial
            button.addActionListener { position = p }
            group.add(button)
            add(button)
        }
    }
}
