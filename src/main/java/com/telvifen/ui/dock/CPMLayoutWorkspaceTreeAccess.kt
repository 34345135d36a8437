package com.telvifen.ui.dock

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * The workspace in the debug tree: its name, its docked layout and its floating windows.
 */
class CPMLayoutWorkspaceTreeAccess(private val workspace: CPMLayoutWorkspace) : ListTreeAccess(workspace) {
    override fun getText(selector: TreeSelector): String = "CPMLayoutWorkspace : ${workspace.name}"

    /**
     * The children in this order. toList copies the frames, so the tree shows them as they were
     * when read.
     */
    override fun getChildren(selector: TreeSelector): List<Pair<String, Any?>> = listOf(
        Pair("id", workspace.id),
        Pair("guid", workspace.guid),
        Pair("rootContainer", workspace.rootContainer.compnent),
        Pair("paletteFrames", workspace.getPaletteFrames().toList())
    )
}
