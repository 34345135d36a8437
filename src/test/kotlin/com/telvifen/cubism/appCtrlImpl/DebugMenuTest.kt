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
import javax.swing.text.JTextComponent

/** The debug menu: recording the canvas actions into the outliner, the debug marks of the title, the network list. */
class DebugMenuTest {

    @Test
    fun recordingTitleMarksAndTheNetworkList() {
        EditorFixture.newModel()
        val ctrl = onUi { appCtrl.mainFrameCtrl }
        val manager = ctrl.dockManager.paletteManager
        EditorFixture.keepingPaletteLayout {
            onUi { ctrl.dockManager.setPaletteVisible(CEDockWrapper.outlinerPalette(), false) }

            EditorFixture.click("CMD_DEBUG_RECORD_ACTION")
            onUi {
                assertTrue(appCtrl.currentViewContext!!.actionManager.isRecordAction)
                assertTrue(manager.isPaletteVisible(manager.findPalette(CEDockWrapper.outlinerPalette())!!))
            }
        }

        val suffix = AppContext.getDebugSuffix()
        val title = { onUi { ctrl.mainFrame.jFrame.title } }
        val shown = title().contains(suffix)
        EditorFixture.click("CMD_DEBUG_TOGGLE_NAVIGATOR")
        assertEquals(!shown, title().contains(suffix), title())
        EditorFixture.click("CMD_DEBUG_TOGGLE_NAVIGATOR")
        assertEquals(shown, title().contains(suffix), title())

        // the network interfaces listed in a dialog of their own
        EditorFixture.focusMainWindow()
        val dialog = EditorFixture.clickItemForDialog("CMD_DEBUG_NETWORK_INFO")
        try {
            assertTrue(onUi { find<JTextComponent>(dialog).any { it.text.isNotEmpty() } })
        } finally {
            onUi { dialog.dispose() }
        }
    }
}
