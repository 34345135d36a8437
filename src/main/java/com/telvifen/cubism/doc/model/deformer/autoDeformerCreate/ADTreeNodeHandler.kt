/*
 * Builds undoable add, remove and move operations on the owner node's children. Each add or remove
 * is applied at once through forceRedo and then returned, so the caller can register it. A move
 * groups a removal from the old parent with an addition to the new parent.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.Undo_AddOrRemove

/**
 * データの追加、削除に関する処理を行う
 */
class ADTreeNodeHandler(private val owner: AutoDeformerNode) {

    fun addNode(node: AutoDeformerNode): ACUndoable {
        val undo = UndoAddOrRemove_dataNode(owner, node, true)
        // The change is already in effect on return, so the undo only needs to be registered.
        undo.forceRedo()
        return undo
    }

    fun removeNode(node: AutoDeformerNode): ACUndoable {
        val undo = UndoAddOrRemove_dataNode(owner, node, false)
        undo.forceRedo()
        return undo
    }

    fun moveNode(parent: AutoDeformerNode): ACUndoable {
        val prevParent = owner.parentNode
        val gud = GroupUndo("ADDataNode move")
        // This is null when owner has no parent, and then the new parent's add is the only step
        // that acts.
        val rem = prevParent?.handler?.removeNode(owner)
        gud += rem
        gud += parent.handler.addNode(owner)
        return gud
    }

    /**
     * add() inserts child into ownerObject at insertIndex and remove() takes it out; both do
     * nothing when ownerObject is null.
     */
    class UndoAddOrRemove_dataNode(
            owner: AutoDeformerNode,
            val child: AutoDeformerNode,
            add: Boolean
    ) : Undo_AddOrRemove<AutoDeformerNode>(owner, -1, add) {

        override fun add() {
            ownerObject?.insertNode(child, insertIndex)
        }

        override fun remove() {
            ownerObject?.removeNode(child)
        }
    }

}
