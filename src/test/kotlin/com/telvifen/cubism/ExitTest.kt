package com.telvifen.cubism

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.SwingUtilities

/** Closing the main window with a changed model: the editor asks first, and cancel keeps it running. */
class ExitTest {

    @Test
    fun closingWithAChangedModelAsksAndCancelKeepsTheEditor() {
        val doc = EditorFixture.newModel()
        // This marks the model as changed, so closing the window asks before it goes.
        onUi { doc.updateLastModifiedTime() }
        val frame = onUi { appCtrl.mainFrameCtrl.mainFrame.jFrame }

        // the close box of the window
        SwingUtilities.invokeLater { frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING)) }
        // The close event was posted with invokeLater because the question is modal: sent from
        // here, it would block until answered.
        val question = EditorFixture.awaitDialog()
        assertTrue(onUi { find<JButton>(question).size } == 3)
        // Cancel is the last of the three buttons.
        onUi { find<JButton>(question).last().doClick() } // cancel
        // This empty call lets the events queued by the click run before the checks.
        onUi { }

        assertTrue(onUi { frame.isShowing })
        assertTrue(onUi { appCtrl.allDocs.contains(doc) })
        assertTrue(onUi { !question.isShowing })
    }
}
