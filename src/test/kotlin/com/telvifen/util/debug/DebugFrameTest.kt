package com.telvifen.util.debug

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.util.debug.objectviewer.ObjectTreeNode
import com.telvifen.util.debug.objectviewer.ObjectViewer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JTabbedPane
import javax.swing.JTree

/** The developer command that opens the debug window on the main frame (Widget, Property and Object tabs). */
class DebugFrameTest {

    @Test
    fun theDebugCommandShowsOneDebugWindowWithTheEditorWindowAndTheMainFrameClass() {
        val mainFrameCtrl = EditorFixture.appCtrl.mainFrameCtrl
        EditorFixture.click("CMD_DEBUG_OPEN_MAIN_FRAME")
        // After the command the single instance exists, so !! may not fail.
        val frame = onUi { DebugFrame.getInstance() }!!
        try {
            assertTrue(onUi { frame.jFrame.isShowing })
            // opened for the first time it takes the size its tabs ask for, not none
            assertTrue(onUi { frame.jFrame.width > 100 && frame.jFrame.height > 100 }, "${frame.jFrame.size}")
            // The tabbed pane is the whole content of the debug window.
            val tabs = onUi { frame.jFrame.contentPane } as JTabbedPane
            assertEquals(listOf("Widget", "Property", "Object"), onUi { (0 until tabs.tabCount).map(tabs::getTitleAt) })
            // the Widget tab's tree lists the editor's main window among the windows showing
            val widgetTree = EditorFixture.find<JTree>(onUi { tabs.getComponentAt(0) } as java.awt.Container).single()
            // The names of the root's children, which are the windows showing.
            val windows = onUi { (0 until widgetTree.model.getChildCount(widgetTree.model.root)).map { widgetTree.model.getChild(widgetTree.model.root, it).toString() } }
            // The entry starts with the class name of the editor's main window.
            assertTrue(windows.any { it.startsWith(mainFrameCtrl.mainFrame.jFrame.javaClass.simpleName) }, "$windows")
            // the Object tab holds the main frame's class as an entry of its tree
            val entries = onUi { ObjectViewer.getInstance().rootNode.children().toList().map { (it as ObjectTreeNode).userObject } }
            assertTrue(CEMainFrameCtrl::class.java in entries, "$entries")
            // sending it again shows the same window, not a second one
            onUi { frame.jFrame.isVisible = false }
            EditorFixture.click("CMD_DEBUG_OPEN_MAIN_FRAME")
            assertSame(frame, onUi { DebugFrame.getInstance() })
            assertTrue(onUi { frame.jFrame.isShowing })
        } finally {
            // The window is hidden even if an assertion fails, so it does not stay over later
            // tests.
            onUi { frame.jFrame.isVisible = false }
        }
    }
}
