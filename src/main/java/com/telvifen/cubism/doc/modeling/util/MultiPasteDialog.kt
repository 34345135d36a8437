package com.telvifen.cubism.doc.modeling.util

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.selection.clipboard.CClipboardData_BlendShape
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.util.UUConfig
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.DropMode
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.TransferHandler

/**
 * The dialog that pairs copied shapes with the objects they are pasted into, when the pairs are
 * not clear (several copied shapes of one kind).
 *
 * The objects are listed on the left; beside each one, on the right, the shape it takes. The
 * shapes are moved up and down by drag and drop; a row without a shape leaves its object as it
 * is. While the dialog is open every change is previewed ([MultiPasteOptions.previewUpdate]).
 */
object MultiPasteDialog {
    /** A row of the shape list that pastes nothing. */
    private object NoShape {
        /**
         * Shown as a row of the shape list; currentMap skips it, so the object on its row gets
         * nothing.
         */
        override fun toString(): String = Messages.identity("(none)")
    }

    /** A list whose rows can be moved by drag and drop ([MultiPasteTransferable]). */
    class DnDList(val listModel: DefaultListModel<Any>, private val onMoved: () -> Unit) : JList<Any>(listModel) {
        /**
         * One row at a time, and drops insert between rows rather than replacing one.
         */
        init {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            dragEnabled = true
            dropMode = DropMode.INSERT
            transferHandler = MoveHandler()
        }

        private inner class MoveHandler : TransferHandler() {
            /**
             * Only moves are offered; rows are never copied within the list.
             */
            override fun getSourceActions(c: JComponent?): Int = MOVE

            /** The rows of the list at the moment the drag began. */
            private var dragged: IntArray = IntArray(0)

            /**
             * The selected indices are kept so importData can find each dragged row by its
             * position first.
             */
            override fun createTransferable(c: JComponent?): Transferable =
                MultiPasteTransferable(selectedValuesList, this@DnDList).also { dragged = selectedIndices }

            /**
             * Only drops of this flavor are accepted; a clipboard paste into the list is refused.
             */
            override fun canImport(support: TransferSupport): Boolean =
                support.isDrop && support.isDataFlavorSupported(DnDTransfer.dataFlavor())

            override fun importData(support: TransferSupport): Boolean {
                if (!canImport(support)) return false
                // A value that is not TransferData ends the import without change.
                val data = support.transferable.getTransferData(DnDTransfer.dataFlavor()) as? DnDTransfer.TransferData ?: return false
                // Rows from another list are refused, so rows only move within one list.
                if (data.source !== this@DnDList) return false
                var index = (support.dropLocation as JList.DropLocation).index
                for ((k, item) in data.items.withIndex()) {
                    // The recorded row is used while it still holds the very same item, else the
                    // first row equal to it.
                    val from = dragged.getOrNull(k)
                        ?.takeIf { it < listModel.size() && listModel.getElementAt(it) === item }
                        ?: listModel.indexOf(item)
                    // An item no longer in the list is skipped.
                    if (from < 0) continue
                    listModel.remove(from)
                    // Removing a row above the drop point moves the point up. Example: rows a..e,
                    // dragging b (1) to index 4 gives index 3 and a, c, d, b, e.
                    if (from < index) index--
                    listModel.add(index.coerceIn(0, listModel.size()), item)
                    // Later dragged items go after this one, keeping their order.
                    index++
                }
                // The preview follows every move.
                onMoved()
                return true
            }
        }
    }

    /** What a drag of the rows of a [DnDList] carries. */
    object DnDTransfer {
        private val FLAVOR = DataFlavor(TransferData::class.java, "MultiPasteDialog rows")

        fun dataFlavor(): DataFlavor = FLAVOR

        /** The dragged rows [items] of the list [source]. */
        class TransferData(val source: DnDList, val items: List<*>)
    }

    /**
     * The pairs taken without asking: every object with the first copied shape of its own (the
     * shape copied from it), otherwise the first one that can go into it.
     */
    fun defaultBlendMap(
        copyDataList: Collection<CClipboardData_BlendShape.AShapeCopyData>,
        pasteTargetList: Collection<ACParameterControllable>
    ): Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData> {
        // LinkedHashMap keeps the order of pasteTargetList.
        val map = LinkedHashMap<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>()
        for (target in pasteTargetList) {
            // A shape copied from the target itself wins, matched by distinctKey against the
            // target's guid.
            val own = copyDataList.firstOrNull { it.distinctKey() == target.guid && it.canPasteTo(target) }
            // A target that no shape can go into is left out; one shape may be taken by several
            // targets.
            val data = own ?: copyDataList.firstOrNull { it.canPasteTo(target) } ?: continue
            map[target] = data
        }
        return map
    }

    /**
     * The pairs for a paste: asked in the dialog unless the user turned it off, then the
     * default pairs. Empty when the dialog is cancelled.
     */
    fun show(options: MultiPasteOptions): Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData> {
        // The setting counts only when the skip box is offered; otherwise the dialog is always
        // shown.
        if (options.showSkipDialogCheck && !AppSetting.MultiPasteSetting.displayMultiPasteShapeDialog) {
            return defaultBlendMap(options.copyDataList, options.pasteTargetList)
        }
        return showDialog(options)
    }

    /** Shows the dialog and returns the pairs chosen; empty when it is cancelled. */
    fun showDialog(options: MultiPasteOptions): Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData> {
        // Row i of the shape list belongs to targets[i]; currentMap relies on this order.
        val targets = options.pasteTargetList.toList()
        val initial = defaultBlendMap(options.copyDataList, targets)

        val shapes = DefaultListModel<Any>()
        // One row per target: its default shape or NoShape.
        for (target in targets) shapes.addElement(initial[target] ?: NoShape)
        // Shapes not paired by default follow below the targets' rows, pairing with nothing until
        // dragged up.
        for (data in options.copyDataList) if (!shapes.contains(data)) shapes.addElement(data)

        val showPreview = JCheckBox(Messages.identity("Preview"), options.defaultShowPreview).apply { isEnabled = options.enableShowPreview }
        val showSelection = JCheckBox(Messages.identity("Show targets"), options.defaultShowSelection).apply { isEnabled = options.enableShowSelection }

        fun currentMap(): Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData> {
            val map = LinkedHashMap<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData>()
            targets.forEachIndexed { i, target ->
                val data = shapes.getElementAt(i) as? CClipboardData_BlendShape.AShapeCopyData ?: return@forEachIndexed
                // A shape that cannot go into the target on its row is dropped from the result,
                // not refused in the list.
                if (data.canPasteTo(target)) map[target] = data
            }
            return map
        }

        fun preview() = options.previewUpdate(currentMap(), showPreview.isSelected, showSelection.isSelected)

        val shapeList = DnDList(shapes) { preview() }
        // Disabled: the targets keep their order and only the shapes move.
        val targetList = JList(targets.map { it.source.nameOrIdString }.toTypedArray()).apply { isEnabled = false }
        // Both lists use the same fixed row height, so each target stays level with its shape.
        shapeList.fixedCellHeight = 22
        targetList.fixedCellHeight = 22

        showPreview.addActionListener {
            UUConfig.put("MultiPasteDialog.showPreview", showPreview.isSelected)
            preview()
        }
        showSelection.addActionListener {
            UUConfig.put("MultiPasteDialog.showSelection", showSelection.isSelected)
            preview()
        }

        // Modal, so setting it visible blocks this call until the dialog is disposed or closed.
        val dialog = JDialog(AppContext.awtFrame(), options.dialogTitle, true)
        var result: Map<ACParameterControllable, CClipboardData_BlendShape.AShapeCopyData> = emptyMap()
        val lists = JPanel(GridLayout(1, 2, 8, 0)).apply {
            add(JPanel(BorderLayout()).apply {
                add(JLabel(Messages.identity("Paste into")), BorderLayout.NORTH)
                add(targetList, BorderLayout.CENTER)
            })
            add(JPanel(BorderLayout()).apply {
                add(JLabel(Messages.identity("Copied shape")), BorderLayout.NORTH)
                add(shapeList, BorderLayout.CENTER)
            })
        }
        val checks = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(showPreview)
            add(showSelection)
            if (options.showSkipDialogCheck) {
                add(JCheckBox(Messages.identity("Do not show this dialog")).also { box ->
                    box.addActionListener { AppSetting.MultiPasteSetting.displayMultiPasteShapeDialog = !box.isSelected }
                })
            }
        }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JButton("OK").also {
                it.addActionListener {
                    // The pairs are read when OK is pressed, so they reflect the rows at that
                    // moment.
                    result = currentMap()
                    dialog.dispose()
                }
            })
            add(JButton(Messages.identity("Cancel")).also { it.addActionListener { dialog.dispose() } })
        }
        dialog.contentPane = JPanel(BorderLayout(0, 8)).apply {
            border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
            add(JScrollPane(lists), BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                add(checks, BorderLayout.NORTH)
                add(buttons, BorderLayout.SOUTH)
            }, BorderLayout.SOUTH)
        }
        dialog.setSize(520, 420)
        dialog.setLocationRelativeTo(dialog.owner)
        // The default pairs are previewed before the dialog opens.
        preview()
        dialog.isVisible = true
        // Stays empty unless OK set it; Cancel or closing the window returns no pairs.
        return result
    }
}
