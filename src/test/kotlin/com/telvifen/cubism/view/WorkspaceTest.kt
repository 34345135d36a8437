package com.telvifen.cubism.view

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.util.UUConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JMenuItem

/** Window > Workspace, the palette items of the Window menu, and hiding and restoring the palettes. */
class WorkspaceTest {

    @Test
    fun workspacesAndPalettesFollowTheWindowMenu() {
        appCtrl
        onUi {
            val ctrl = appCtrl.mainFrameCtrl
            val view = ctrl.viewCtrl
            val manager = ctrl.dockManager.paletteManager
            fun shown(tab: com.telvifen.cubism.view.palette.PaletteTab) = manager.isPaletteVisible(manager.findPalette(tab.paletteId)!!)
            fun workspaceItem(name: String) = view.menuWorkspace.jMenu.menuComponents.filterIsInstance<JMenuItem>().single { it.name == name }
            try {
                workspaceItem("Modeling").doClick() // the workspace an animation test left
                // the animation workspace brings the timeline, and is the one the next start opens
                assertFalse(shown(ctrl.paletteCtrl_timeline))
                workspaceItem("Animation").doClick()
                assertTrue(shown(ctrl.paletteCtrl_timeline))
                assertEquals("Animation", UUConfig.get<Any?>("CEDockWrapper.workspace", null))
                assertTrue(workspaceItem("Animation").isSelected)

                // a palette's item of the Window menu hides it and shows it again
                val partsItem = ctrl.paletteMenuMap[ctrl.paletteCtrl_parts.paletteId]!!
                partsItem.doClick()
                assertFalse(shown(ctrl.paletteCtrl_parts))
                partsItem.doClick()
                assertTrue(shown(ctrl.paletteCtrl_parts))

                // hide the palettes: the dock pane goes, its palettes keep their places; restore brings it back
                view.menuItemHidePalette.doClick()
                assertFalse(ctrl.paletteCtrl_param.widget.jComponent.isShowing)
                assertTrue(shown(ctrl.paletteCtrl_param))
                view.menuItemRestorePalette.doClick()
                assertTrue(ctrl.paletteCtrl_param.widget.jComponent.isShowing)
            } finally {
                workspaceItem("Modeling").doClick()
            }
            assertFalse(shown(ctrl.paletteCtrl_timeline))
        }
    }
}
