package com.telvifen.cubism.doc.modeling.util

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.type.CParameterControllableGuid
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.DropMode
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.TransferHandler

/**
 * The dialog that chooses the objects whose morph target constraints are pasted, when several of
 * them constrain the same parameters: the objects are dragged between the list of the ones taken
 * (in order of priority) and the list of the ones left out.
 */
object ConstraintPasteDialog {
    /** An object of the lists. */
    class ListEntry(private val target: ACParameterControllable) {
        /**
         * May be null; the dialog result passes it through ConstraintPasteGuidMapper.
         */
        fun guid(): CParameterControllableGuid? = target.guid

        /**
         * What the list shows for the row.
         */
        override fun toString(): String = target.source.nameOrIdString
    }

    /**
     * A list whose rows are moved by drag and drop, within it and from the other list of the
     * dialog ([ConstraintPasteTransferable]).
     */
    class DnDList(val listModel: DefaultListModel<ListEntry>) : JList<ListEntry>(listModel) {
        init {
            // Several rows, not next to each other, can be dragged at once.
            selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
            dragEnabled = true
            dropMode = DropMode.INSERT
            transferHandler = MoveHandler()
        }

        private inner class MoveHandler : TransferHandler() {
            /**
             * Only moves: a dropped row leaves its first list.
             */
            override fun getSourceActions(c: JComponent?): Int = MOVE

            override fun createTransferable(c: JComponent?): Transferable = ConstraintPasteTransferable(selectedValuesList, this@DnDList)

            /**
             * Only drops carrying this dialog's row flavour are accepted, not pastes.
             */
            override fun canImport(support: TransferSupport): Boolean =
                support.isDrop && support.isDataFlavorSupported(DnDTransfer.dataFlavor())

            override fun importData(support: TransferSupport): Boolean {
                if (!canImport(support)) return false
                // Data of another kind is refused without change.
                val data = support.transferable.getTransferData(DnDTransfer.dataFlavor()) as? DnDTransfer.TransferData ?: return false
                var index = (support.dropLocation as JList.DropLocation).index
                for (item in data.items.filterIsInstance<ListEntry>()) {
                    val from = data.source.listModel.indexOf(item)
                    // A row no longer in its source list is skipped.
                    if (from < 0) continue
                    data.source.listModel.remove(from)
                    // In the same list, a row taken from above the drop point shifts it up one:
                    // row 1 dropped at 3 lands at 2.
                    if (data.source === this@DnDList && from < index) index--
                    listModel.add(index.coerceIn(0, listModel.size()), item)
                    // Later rows follow the first in their dragged order.
                    index++
                }
                return true
            }
        }
    }

    /** What a drag of the rows of a [DnDList] carries. */
    object DnDTransfer {
        /**
         * canImport accepts only transfers that offer this flavour.
         */
        private val FLAVOR = DataFlavor(TransferData::class.java, "ConstraintPasteDialog rows")

        fun dataFlavor(): DataFlavor = FLAVOR

        /** The dragged rows [items] of the list [source]. */
        class TransferData(val source: DnDList, val items: List<*>)
    }

    /**
     * Asks which of [targets] give their constraints, first ones first.
     *
     * @return the guids of the chosen objects in order of priority; null when cancelled
     */
    fun showPasteDialog(targets: PasteTargetList): List<CParameterControllableGuid>? {
        val taken = DnDList(DefaultListModel<ListEntry>().apply { targets.pasteTargetList.forEach { addElement(ListEntry(it)) } })
        // The left-out list starts empty: all targets are taken at first.
        val left = DnDList(DefaultListModel())

        // Modal, so isVisible blocks until a button disposes the dialog, and result is read after.
        val dialog = JDialog(AppContext.awtFrame(), Messages.identity("Paste Constraints"), true)
        var result: List<CParameterControllableGuid>? = null
        val lists = JPanel(GridLayout(1, 2, 8, 0)).apply {
            add(JPanel(BorderLayout()).apply {
                add(JLabel(Messages.identity("Apply (first has priority)")), BorderLayout.NORTH)
                add(JScrollPane(taken), BorderLayout.CENTER)
            })
            add(JPanel(BorderLayout()).apply {
                add(JLabel(Messages.identity("Do not apply")), BorderLayout.NORTH)
                add(JScrollPane(left), BorderLayout.CENTER)
            })
        }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JButton("OK").also {
                it.addActionListener {
                    // Row order of the taken list is the order of priority.
                    result = (0 until taken.listModel.size()).map { i -> taken.listModel.getElementAt(i) }.map(ConstraintPasteGuidMapper)
                    dialog.dispose()
                }
            })
            // Cancel, or closing the window, leaves result null.
            add(JButton(Messages.identity("Cancel")).also { it.addActionListener { dialog.dispose() } })
        }
        dialog.contentPane = JPanel(BorderLayout(0, 8)).apply {
            border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
            add(lists, BorderLayout.CENTER)
            add(buttons, BorderLayout.SOUTH)
        }
        dialog.setSize(520, 360)
        dialog.setLocationRelativeTo(dialog.owner)
        dialog.isVisible = true
        return result
    }
}
