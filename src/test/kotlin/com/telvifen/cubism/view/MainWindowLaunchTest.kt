package com.telvifen.cubism.view

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.ui.dock.CWorkspaceId
import com.telvifen.util.UUConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Toolkit
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

/** The start: the main window with its menus, tool buttons and palettes, its shortcuts and its place on the screen. */
class MainWindowLaunchTest {

    @Test
    fun theMainWindowShowsWithItsMenusPalettesShortcutsAndBounds() {
        // Reading appCtrl starts the editor if no earlier test has.
        appCtrl
        val ctrl = onUi { appCtrl.mainFrameCtrl }
        val frame = ctrl.mainFrame.jFrame
        onUi {
            assertTrue(frame.isShowing)
            // nothing stored in a new data folder: the default size
            assertEquals(listOf(1440, 800), listOf(frame.width, frame.height))
            val menus = (0 until frame.jMenuBar.menuCount).map { frame.jMenuBar.getMenu(it).text }
            assertEquals(listOf("menu_file", "menu_edit", "menu_modeling"), menus.take(3))
            assertTrue(ctrl.viewCtrl.openHomeDialog().getJButton().isShowing)
            // the modeling workspace docks the parts, parameter and inspector palettes
            ctrl.dockManager.changeWorkspace(CWorkspaceId("Modeling")) // the workspace an animation test left
            for (palette in listOf(ctrl.paletteCtrl_parts, ctrl.paletteCtrl_param, ctrl.paletteCtrl_inspector)) {
                assertTrue(palette.widget.jComponent.isShowing, palette.paletteId.toString())
            }
            // the shortcut map gives File > Save its key
            val menuKey = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
            assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuKey), ctrl.viewCtrl.menuItemFileSave.jMenuItem.accelerator)
        }

        // a window moved is kept where the next start reads it
        onUi { frame.setLocation(100, 50) }
        // The bounds are stored after the move, not during it, so the test waits; the list is x,
        // y, width, height: 100, 50 and the default 1440 by 800.
        EditorFixture.await { UUConfig.get<Any?>("CEMainFrameCtrl.mainFrame.bounds", null) == listOf(100, 50, 1440, 800) }
        assertEquals(listOf(100, 50, 1440, 800), UUConfig.get<Any?>("CEMainFrameCtrl.mainFrame.bounds", null))
    }
}
