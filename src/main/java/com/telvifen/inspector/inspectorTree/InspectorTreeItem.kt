package com.telvifen.inspector.inspectorTree

/**
 * The value of a node of the inspector tree, under the name drag-and-drop code uses for it.
 */
typealias InspectorTreeItem = TreeItem
