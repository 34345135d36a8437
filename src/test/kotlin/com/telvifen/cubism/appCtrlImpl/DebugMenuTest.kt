/*
 * Walks the debug menu on a new model: action recording, the title's debug mark and the network
 * list. Recording starts with the outliner hidden, so the test can see the command reveal it. A
 * wheel turn on the canvas is recorded, recording stops, and the outliner tree is searched for a
 * non-empty ActionManager node. The title check runs the navigator toggle twice, expecting the
 * debug suffix to flip and then return to its starting state.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.CEDockWrapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import javax.swing.JTree
import javax.swing.text.JTextComponent

/** The debug menu: recording the canvas actions into the outliner, the debug marks of the title, the network list. */
class DebugMenuTest {

    @Test
    fun recordingTitleMarksAndTheNetworkList() {
        EditorFixture.newModel()
        val ctrl = onUi { appCtrl.mainFrameCtrl }
        val manager = ctrl.dockManager.paletteManager
        EditorFixture.keepingPaletteLayout {
            // Hiding the outliner first lets the next check show that starting the recording
            // reveals it.
            onUi { ctrl.dockManager.setPaletteVisible(CEDockWrapper.outlinerPalette(), false) }

            EditorFixture.click("CMD_DEBUG_RECORD_ACTION")
            onUi {
                assertTrue(appCtrl.currentViewContext!!.actionManager.isRecordAction)
                assertTrue(manager.isPaletteVisible(manager.findPalette(CEDockWrapper.outlinerPalette())!!))
            }

            // a turn of the wheel on the canvas is recorded: the outliner lists it under the view's action manager
            val canvas = onUi { appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent }
            // A wheel event of one scroll unit at the canvas centre is the action to be recorded.
            onUi { canvas.dispatchEvent(MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0L, 0, canvas.width / 2, canvas.height / 2, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)) }
            EditorFixture.click("CMD_DEBUG_RECORD_ACTION")
            val tree = find<JTree>(ctrl.paletteCtrl_outliner.widget.jComponent).single()
            // Collects a node and all its descendants depth first, so the search covers the whole
            // outliner tree.
            fun nodes(node: Any): List<Any> = listOf(node) + (0 until tree.model.getChildCount(node)).flatMap { nodes(tree.model.getChild(node, it)) }
            assertTrue(onUi { nodes(tree.model.root).any { it.toString() == "ActionManager" && tree.model.getChildCount(it) > 0 } })
        }

        val suffix = AppContext.getDebugSuffix()
        val title = { onUi { ctrl.mainFrame.jFrame.title } }
        // The starting state is read rather than assumed, so the toggle check holds whether or not
        // the suffix is shown already.
        val shown = title().contains(suffix)
        EditorFixture.click("CMD_DEBUG_TOGGLE_NAVIGATOR")
        assertEquals(!shown, title().contains(suffix), title())
        EditorFixture.click("CMD_DEBUG_TOGGLE_NAVIGATOR")
        assertEquals(shown, title().contains(suffix), title())

        // the network interfaces listed in a dialog of their own
        EditorFixture.focusMainWindow()
        // The dialog is disposed in finally, so it is closed even when the text check fails.
        val dialog = EditorFixture.clickItemForDialog("CMD_DEBUG_NETWORK_INFO")
        try {
            assertTrue(onUi { find<JTextComponent>(dialog).any { it.text.isNotEmpty() } })
        } finally {
            onUi { dialog.dispose() }
        }
    }
}
