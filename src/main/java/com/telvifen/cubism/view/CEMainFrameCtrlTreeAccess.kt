/*
 * Lists the main frame, the first view window's window manager and the dock manager as inspector
 * tree children.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.view.gl.SGFramework.SGFrameworkWindow
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class CEMainFrameCtrlTreeAccess(private val ctrl: CEMainFrameCtrl) : ListTreeAccess(ctrl, "CEMainFrameCtrl") {
    /**
     * Throws if the view manager has no windows or its first window is not an SGFrameworkWindow.
     */
    override fun getChildren(selector: TreeSelector): List<*> = listOf(
        ctrl.mainFrame,
        Pair("View WindowManager", (ctrl.viewManager.getWindows()[0] as SGFrameworkWindow).getWindowManager()),
        Pair("Dock Manager", ctrl.dockManager),
    )
}
