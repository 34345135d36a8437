package com.telvifen.util.debug.objectviewer

/**
 * オブジェクトビューアのツリーノード (= [ObjectTreeNode])
 */
typealias ObjectNode = ObjectTreeNode
