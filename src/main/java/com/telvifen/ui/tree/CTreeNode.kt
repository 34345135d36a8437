package com.telvifen.ui.tree

/**
 * ツリーのノード: the same thing as [TreeItem], under the name the tree access hooks use.
 */
typealias CTreeNode<T> = TreeItem<T>
