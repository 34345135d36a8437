package com.telvifen.cubism.view

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.dock.CWorkspaceId
import com.telvifen.util.UUConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JComboBox
import javax.swing.JMenuItem
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.plaf.basic.ComboPopup
import java.awt.event.MouseEvent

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
                // the room the timeline's tracks get, left at the divider above the timeline, is kept when the workspace comes back
                val frame = ctrl.mainFrame.jFrame.apply { validate() }
                (SwingUtilities.getAncestorOfClass(JSplitPane::class.java, ctrl.paletteCtrl_timeline.widget.jComponent) as JSplitPane).dividerLocation = 300
                frame.validate()
                val tracks = TimelineState.palette.scrollPane().jComponent
                val height = tracks.height
                workspaceItem("Modeling").doClick()
                workspaceItem("Animation").doClick()
                frame.validate()
                assertEquals(height, tracks.height)
                // the tool bar's combo, opened and chosen from with the mouse: the menu's check mark follows
                val combo = EditorFixture.find<JComboBox<*>>(ctrl.mainFrame.jFrame).single { it.selectedItem is CPMLayoutWorkspace }
                assertTrue(combo.width > 0) // a user can reach it
                EditorFixture.mousePress(combo)
                val list = (combo.ui.getAccessibleChild(combo, 0) as ComboPopup).list
                // laid out, as the event queue does before the pointer can reach a popup in the main window
                SwingUtilities.getWindowAncestor(list).validate()
                val row = (0 until combo.itemCount).single { combo.getItemAt(it) == manager.getWorkspaceById(CWorkspaceId("Modeling")) }
                val at = list.getCellBounds(row, row).location.apply { translate(4, 4) }
                for (id in listOf(MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_RELEASED)) list.dispatchEvent(MouseEvent(list, id, 0, 0, at.x, at.y, 1, false, MouseEvent.BUTTON1))
                assertTrue(workspaceItem("Modeling").isSelected)
                workspaceItem("Animation").doClick()

                // a palette's item of the Window menu is checked while the palette shows: the tools, a tab behind the
                // inspector, are brought in front by it (and sent behind by the inspector's tab), hidden and shown again
                val toolItem = ctrl.paletteMenuMap[ctrl.paletteCtrl_tool.paletteId]!!
                val tool = ctrl.paletteCtrl_tool.widget.jComponent
                assertFalse(toolItem.isSelected || tool.isShowing)
                toolItem.doClick()
                assertTrue(toolItem.isSelected && tool.isShowing)
                frame.validate()
                EditorFixture.mousePress(SwingUtilities.getAncestorOfClass(JTabbedPane::class.java, ctrl.paletteCtrl_inspector.widget.jComponent))
                assertFalse(toolItem.isSelected || tool.isShowing)
                toolItem.doClick()
                toolItem.doClick()
                assertFalse(shown(ctrl.paletteCtrl_tool))
                toolItem.doClick()
                assertTrue(toolItem.isSelected && tool.isShowing)

                // hide the palettes: the dock pane goes, its palettes keep their places; restore brings it back as wide
                val dock = manager.dockArea!!.jComponent
                val width = dock.width
                view.menuItemHidePalette.doClick()
                ctrl.mainFrame.jFrame.validate()
                assertFalse(ctrl.paletteCtrl_param.widget.jComponent.isShowing)
                assertTrue(shown(ctrl.paletteCtrl_param))
                view.menuItemRestorePalette.doClick()
                ctrl.mainFrame.jFrame.validate()
                assertTrue(ctrl.paletteCtrl_param.widget.jComponent.isShowing)
                assertEquals(width, dock.width)
            } finally {
                workspaceItem("Modeling").doClick()
            }
            assertFalse(shown(ctrl.paletteCtrl_timeline))
        }
    }
}
