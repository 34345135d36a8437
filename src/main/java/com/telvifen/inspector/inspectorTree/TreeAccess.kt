package com.telvifen.inspector.inspectorTree

import com.telvifen.type.CIcon
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.CTreeNode
import java.awt.Color

/**
 * Base node behaviour; every hook is a no-op or returns a default so subclasses override only what
 * they need.
 */
open class TreeAccess
constructor(val owner: ICTreeAccessible,
            
            private var text: String = getDefaultText(owner)) {

    /**
     * A node built inside the object it shows (the settings nodes), which names that object
     * through [getAccessObject] instead of passing an owner.
     */
    constructor(text: String = getDefaultText(Unowned)) : this(Unowned, text)

    /** The object the node shows: its owner, unless a subclass names another. */
    open fun getAccessObject(): Any = owner

    /** The owner of the nodes that name their object through [getAccessObject]. */
    internal object Unowned : ICTreeAccessible {
        override val treeAccess: TreeAccess get() = TreeAccess(this, "")
    }
    open fun getText(selector: TreeSelector = TreeSelector.empty): String = text

    /** The text of the node ([getText] without a selector). */
    fun text(): String = getText()
    
    open fun getIcon(selector: TreeSelector = TreeSelector.empty): CIcon = TreeIcons.fileIcon
    
    open fun getAlternativeTextColor(selector: TreeSelector = TreeSelector.empty): Color? = null
    
    
    open fun onNodeChanged(tree: CTree<*>, item: CTreeNode<*>, selector: TreeSelector) {}
    
    
    open fun onChildInserted(tree: CTree<*>, item: CTreeNode<*>, depth: Int, selector: TreeSelector) {}
    
    
    
    // True allows the context menu by default.
    open fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean = true
    
    
    // The event handlers return true when they handle the event; false leaves it unhandled.
    open fun onKeyPressed(nodeList: TreeNodeList): Boolean {
        return false
    }
    
    
    open fun onMouseEvent(values: TreeNodeValues): Boolean {
        return false
    }
    
    
    open fun onDragEvent(files: SelectedFileProvider): Boolean {
        return false
    }

    /** Tree items dropped on this node ([onMouseEvent] with the dropped values). */
    fun onDropItems(values: TreeNodeValues): Boolean = onMouseEvent(values)
}
