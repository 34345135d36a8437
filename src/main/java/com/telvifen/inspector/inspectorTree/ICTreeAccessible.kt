package com.telvifen.inspector.inspectorTree

/**
 * An object that shows itself as a node of the inspector and project trees: [treeAccess] gives
 * the node's text, icon and children and handles the events on it.
 */
interface ICTreeAccessible {
    /**
     * The trees take this node's text, icon and children from here.
     */
    val treeAccess: TreeAccess
}
