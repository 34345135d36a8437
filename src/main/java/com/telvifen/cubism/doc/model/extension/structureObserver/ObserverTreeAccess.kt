/*
 * Shows the observer list of a CTopologyObserverExtension as one inspector-tree node labelled with
 * the current count, and the observers themselves are its children.
 */
package com.telvifen.cubism.doc.model.extension.structureObserver

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * インスペクターツリーの、トポロジーの通知先の一覧のノード。
 */
class ObserverTreeAccess(private val extension: CTopologyObserverExtension) : ListTreeAccess(extension) {
    override fun getText(selector: TreeSelector): String = "TopologyObservers (${extension.observers.size})"

    override fun getChildren(selector: TreeSelector): List<Any> = extension.observers
}
