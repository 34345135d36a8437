package com.telvifen.inspector.inspectorTree

import com.telvifen.type.CIcon

/**
 * Nodes with children default to the folder icon, and the name falls back to the placeholder text.
 */
abstract class ListTreeAccess(owner: ICTreeAccessible, name: String = getDefaultText(owner)) :
    TreeAccess(owner, name) {

    /** A list node built inside the object it shows, named by [getAccessObject]. */
    constructor(name: String = getDefaultText(TreeAccess.Unowned)) : this(TreeAccess.Unowned, name)
    
    override fun getIcon(selector: TreeSelector): CIcon = TreeIcons.folderIcon
    
    /** The nodes under this one; a name-only node has none. */
    open fun getChildren(selector: TreeSelector): List<*> = emptyList<Any>()
}
