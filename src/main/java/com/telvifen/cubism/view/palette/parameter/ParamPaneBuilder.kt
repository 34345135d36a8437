package com.telvifen.cubism.view.palette.parameter

import com.telvifen.ui.CWidget
import com.telvifen.ui.control.CTextField
import javax.swing.SwingUtilities

/**
 * パラメータ設定のペイン: holds the [options] of a parameter's settings pane, which stay disabled
 * until their check box is checked.
 */
class ParamPaneBuilder(val options: CWidget) {

    companion object {
        /**
         * Selects the whole text of [field], after the pending events so that the caret placed by
         * the focus change does not undo it.
         */
        fun selectAllText(field: CTextField) {
            // invokeLater runs after the events already queued, including the focus handling that
            // places the caret.
            SwingUtilities.invokeLater { field.selectAll() }
        }
    }
}
