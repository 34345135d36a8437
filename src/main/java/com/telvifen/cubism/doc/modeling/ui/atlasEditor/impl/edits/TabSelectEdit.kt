/*
 * Undoable edit for a change of the selected tab in a JTabbedPane, holding the index before and
 * after the change. Undo selects preIndex and redo selects postIndex. During either one, the
 * pane's client property under key is true, so code that reacts to the selection change can tell
 * it apart from an ordinary selection. The factory create builds the edit and marks it with
 * setMarked(true).
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.edits

import app.text.Messages
import javax.swing.JTabbedPane
import javax.swing.undo.CannotRedoException
import jp.lanlanex.ui.undo.UndoableEditBase

class TabSelectEdit(
    private var tabs: JTabbedPane,
    private var preIndex: Int,
    private var postIndex: Int,
) : UndoableEditBase(
    Messages
        .translate("CUBI-1765")
) {
    companion object {
        // Client property set to true on the tab pane while undo/redo changes its selection
        val key = Any()

        fun create(tabs: JTabbedPane, preIndex: Int, postIndex: Int): TabSelectEdit {
            return TabSelectEdit(tabs, preIndex, postIndex)
                .also { it.setMarked(true) }
        }


    }

    override fun undo() {
        if (!this.canUndo()) {


            throw CannotRedoException()
        } else {
            val tabs = this.tabs
            val jKey: Any = TabSelectEdit.key
            tabs.putClientProperty(jKey, true)
            // The flag is true only while selectedIndex is being set. If that assignment throws,
            // the finally block clears the property. On success, the line after the block clears
            // it.
            var unfinished = false

            try {
                unfinished = true
                this.tabs.selectedIndex = this.preIndex
                unfinished = false
            } finally {
                if (unfinished) {
                    this.tabs.putClientProperty(TabSelectEdit.key, false)
                }
            }

            this.tabs.putClientProperty(TabSelectEdit.key, false)
            undone = true
            done = false
            notifyUndoRedo(undone)
        }
    }

    override fun redo() {
        if (!this.canRedo()) {
            throw CannotRedoException()
        } else {
            val tabs = this.tabs
            val jKey: Any = TabSelectEdit.key
            tabs.putClientProperty(jKey, true)
            var unfinished = false

            // This is the same guard as in undo, applied here to postIndex.
            try {
                unfinished = true
                this.tabs.selectedIndex = this.postIndex
                unfinished = false
            } finally {
                if (unfinished) {
                    this.tabs.putClientProperty(TabSelectEdit.key, false)
                }
            }

            this.tabs.putClientProperty(TabSelectEdit.key, false)
            undone = false
            done = true
            notifyUndoRedo(false)
        }
    }
}
