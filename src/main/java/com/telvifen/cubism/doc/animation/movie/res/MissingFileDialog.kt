package com.telvifen.cubism.doc.animation.movie.res

import java.awt.Component
import javax.swing.JOptionPane
import javax.swing.UIManager

/**
 * Asks what to do about a file an animation links to that cannot be found: pick another file,
 * skip it, skip every further missing file, or cancel the load.
 */
object MissingFileDialog {
    enum class MissingFileChoice {
        REPLACE,
        SKIP,
        SKIP_ALL,
        CANCEL
    }

    /**
     * Shows [message] with one button per choice; without [replaceAllowed] the replace button is
     * left out. Closing the dialog counts as cancel.
     */
    fun showChoiceDialog(parent: Component?, title: String, message: String, replaceAllowed: Boolean): MissingFileChoice {
        // Buttons follow enum order. Leaving replace out shifts the indices, so the answer is
        // mapped back through this same filtered list.
        val choices = MissingFileChoice.values().filter { replaceAllowed || it != MissingFileChoice.REPLACE }
        val labels = choices.map { label(it) }.toTypedArray<Any>()
        val answer = JOptionPane.showOptionDialog(
            parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, labels, labels[0]
        )
        // A closed dialog returns CLOSED_OPTION (-1), which getOrNull turns into CANCEL.
        return choices.getOrNull(answer) ?: MissingFileChoice.CANCEL
    }

    private fun label(choice: MissingFileChoice): String = when (choice) {
        MissingFileChoice.REPLACE -> "..."
        MissingFileChoice.SKIP -> "Skip"
        MissingFileChoice.SKIP_ALL -> "Skip All"
        // Uses the look and feel's cancel text, falling back to a fixed label when it has none.
        MissingFileChoice.CANCEL -> UIManager.getString("OptionPane.cancelButtonText") ?: "Cancel"
    }
}
