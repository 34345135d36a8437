package com.telvifen.ui.tree

/**
 * ツリーのノード: the same thing as [TreeItem] (an item holding a value, owning its Swing node).
 */
typealias TreeNode<T> = TreeItem<T>
