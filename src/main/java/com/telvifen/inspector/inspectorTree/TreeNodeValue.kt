package com.telvifen.inspector.inspectorTree

/**
 * The value of a node of the viewer's object tree: the same node value as in the inspector tree
 * (the object shown, its inspect target and its label).
 */
typealias TreeNodeValue = TreeItem
