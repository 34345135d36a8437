/*
 * Lets the user copy, rename and delete the motion-sync presets of one sync type in a table, and
 * save the current setting's mapping as a new preset. Each edit made in the list dialog is shown
 * at once in the table and in the local name and ID lists, and is queued in processes. The preset
 * manager changes only when applyProcesses replays that queue, on OK or on closing once the user
 * agrees. The table keeps its data as one flat list with five values per row, so row edits rebuild
 * that list and install a new model through fillTable. The local name and ID lists let new names
 * and IDs be checked for uniqueness against edits that are still queued.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.dialog

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncDialogs
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncUIHelper
import com.telvifen.cubism.doc.model.id.MotionSyncPresetId
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPreset
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPresetManager
import com.telvifen.cubism.doc.model.motionSync.SyncType
import com.telvifen.core.CopyParam
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CDlgButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.window.BoundsKeyManager.BoundsKey
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.UUOption
import java.awt.Dialog
import javax.swing.BorderFactory
import app.text.Messages

class MotionSyncPresetDialog(typeName: String, private val dialogs: MotionSyncDialogs) {
    private val mainDialog = OkCancelDialog(Messages.instance.translate("CUB3-3503"))
    private val syncType: SyncType
    private val table: CTable
    /**
     * Kept in step with existedPresetIDs index by index: the rename branch finds a name through
     * its ID's index, and the delete branch removes both entries at the same index.
     */
    private val existedPresetNames: MutableList<String>
    private val existedPresetIDs: MutableList<String>
    private val processes = mutableSetOf<ProcessEntity>()

    private val presetManager: MotionSyncPresetManager
        get() = dialogs.presetManager()

    /**
     * Read from the manager on every access and filtered by syncType, so syncType must be set
     * before this is first read.
     */
    private val presetList: List<MotionSyncPreset>
        get() = presetManager.getPresetListByType(syncType)

    /**
     * One queued edit. COPY uses newId, newName and the first referencedIds entry as its source.
     * RENAME uses newName and the first referenced ID. DELETE uses every referenced ID. There is
     * no equals override, so two entities are equal only when they are the same object.
     */
    private class ProcessEntity(val newId: String?, val newName: String?, val presetType: SyncType?, val referencedIds: List<String>, val processType: ProcessType)

    init {
        // valueOf throws IllegalArgumentException when typeName names no SyncType constant. It
        // runs before the table is built because presetList filters by syncType.
        syncType = SyncType.valueOf(typeName)
        table = createTable(presetList)
        // Taken once here. applyProcess then updates these lists itself for each queued edit, so
        // later name checks see edits the manager has not received yet.
        existedPresetNames = presetManager.getExistedPresetNames()
        existedPresetIDs = presetManager.getExistedPresetIDs()
    }

    private fun showPresetList() {
        val scrollPanel = CScrollPane(table)
        scrollPanel.setPrefWidth(table.getPrefWidth())

        val copyButton = CDlgButton(Messages.instance.translate("CUBI-0694"))
        copyButton.addOnAction { copySelected() }
        val renameButton = CDlgButton(Messages.instance.translate("CUB3-1474"))
        renameButton.addOnAction { renameSelected() }
        val deleteButton = CButton(Messages.instance.translate("CUBI-0135"))
        deleteButton.addOnAction { deleteSelected() }

        val btnPanel = CVBox()
        btnPanel.getJComponent().setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0))
        btnPanel.unaryPlus(copyButton)
        btnPanel.unaryPlus(CSpacer(5))
        btnPanel.unaryPlus(renameButton)
        btnPanel.unaryPlus(CSpacer(5))
        btnPanel.unaryPlus(deleteButton)

        val panel = CBorderPane(scrollPanel, null, null, null, btnPanel)
        panel.setMarginInt(5)
        // Leaves 100 pixels beyond the combined widths of the table and the button column.
        panel.setPrefWidth(scrollPanel.getPrefWidth() + btnPanel.getPrefWidth() + 100)
        panel.setPrefHeight(200)
        mainDialog.setContent(panel)

        mainDialog.getDialog().setModalityType(Dialog.ModalityType.APPLICATION_MODAL)
        // Copy and rename need exactly one selected row because they read getSelectedRow. Delete
        // works on any non-empty selection. The lambda returns true in every case.
        mainDialog.setEnabledCheck {
            if (table.getJTable().getSelectedRows().size == 1) {
                copyButton.setEnabled(true)
                renameButton.setEnabled(true)
            }
            else {
                copyButton.setEnabled(false)
                renameButton.setEnabled(false)
            }

            val selectedRows = table.getJTable().getSelectedRows()
            deleteButton.setEnabled(selectedRows.size != 0)
            true
        }
        // Closing without OK applies the queued edits only when at least one is queued and the
        // user answers yes. Otherwise they are dropped along with the dialog.
        mainDialog.setOnWindowClosing {
            //このウインドウで行った編集を全て適用する
            if (!processes.isEmpty() && UUOption.instance.confirmYesNo(Messages.instance.translate("CUB3-3505"), window = mainDialog)) {
                applyProcesses()
            }
        }
        // OK applies the queue without asking. With an empty queue, only the edit start and end
        // calls and updateUI run.
        mainDialog.setOnConfirm {
            //このウインドウで行った編集を全て適用する
            applyProcesses()
        }
        mainDialog.pack()
        WindowShowHelper.showAtBounds(mainDialog, BoundsKey.MotionSync_PresetList_MainUI, dialogs.mainWindow().getJWindow())
    }

    /**
     * Replays the queue against the manager between a single onEditStart and a single onEditEnd
     * call, then refreshes the UI. All edits from this dialog therefore fall inside one edit
     * bracket.
     */
    private fun applyProcesses() {
        dialogs.editStartListener().onEditStart(dialogs.currentSetting())

        // processes compares entities by identity, so every queued edit is kept and runs in the
        // order it was added, even when its fields equal those of an earlier edit.
        for (entity in processes) {
            when (entity.processType) {
                ProcessType.COPY -> {
                    val newPreset = MotionSyncPreset(MotionSyncPresetId(entity.newId!!), entity.newName!!)
                    // The source is looked up when the queue is applied. Because entries run in
                    // insertion order, copying a row that was itself a queued copy finds the
                    // preset added by that earlier entry.
                    val sourcePreset = presetManager.getPresetById(entity.referencedIds.first())!!
                    // The source mapping is deep-copied in DUPLICATE mode rather than shared with
                    // the new preset.
                    val param = CopyParam(CopyParam.CopyMode.DUPLICATE)
                    newPreset.setMapping(sourcePreset.getMapping().deepCopy(param))
                    presetManager.addPreset(newPreset)
                }
                ProcessType.RENAME -> {
                    presetManager.renamePreset(entity.referencedIds.first(), entity.newName!!)
                }
                ProcessType.DELETE -> {
                    presetManager.deletePresets(entity.referencedIds, true)
                }
            }
        }
        dialogs.editEndListener().onEditEnd(dialogs.currentSetting())
        dialogs.updateUI()
    }

    /**
     * Queues an edit and mirrors it at once in the table and the local ID and name lists. The user
     * sees the result, and later name checks count it, before the manager changes.
     */
    private fun applyProcess(entity: ProcessEntity) {
        processes.add(entity)

        when (entity.processType) {
            ProcessType.COPY -> {
                // The parameter count (column 4) is read from the selected row, which is the copy
                // source, so the new row shows the same count.
                val paramCount = table.getDataModel().getValueAt(table.getJTable().getSelectedRow(), 4)
                // Appends the new row's five values in column order (ID, type name, No, name,
                // parameter count), then installs a fresh model over the list.
                val vals = (table.getDataModel() as CSimpleTableModel).getValues()
                vals.add(entity.newId!!)
                vals.add(entity.presetType!!.name)
                vals.add(table.getDataModel().getRowCount() + 1)
                vals.add(entity.newName!!)
                vals.add(paramCount)
                fillTable(table, vals)

                // Selects the appended last row, so the new copy is the selected row.
                val selectIndex = table.getDataModel().getRowCount() - 1
                table.getJTable().setRowSelectionInterval(selectIndex, selectIndex)

                existedPresetIDs.add(entity.newId!!)
                existedPresetNames.add(entity.newName!!)
            }
            ProcessType.RENAME -> {
                // Column 3 holds the name. The rename dialog is application-modal, so the selected
                // row is still the one being renamed.
                table.getDataModel().setValueAt(entity.newName!!, table.getJTable().getSelectedRow(), 3)
                table.repaint()

                // The ID's position in existedPresetIDs locates the name to replace, which depends
                // on the two lists staying aligned.
                val index = existedPresetIDs.indexOf(entity.referencedIds.first())
                existedPresetNames[index] = entity.newName
            }
            ProcessType.DELETE -> {
                // The column count is the width of one row in the flat list (five here), so row r
                // occupies flat indices 5r to 5r+4.
                val rowValueSize = table.getJTable().getColumnCount()
                val removeIndices = arrayListOf<Int>()
                for (row in table.getJTable().getSelectedRows()) {
                    // A selected row is removed only if its ID is in referencedIds. Rows that
                    // deleteSelected left out as not deletable stay in the table.
                    if (entity.referencedIds.any { it == table.getDataModel().getValueAt(row, 0) }) {
                        for (i in rowValueSize * row until rowValueSize * (row+1)) {
                            removeIndices.add(i)
                        }
                    }
                }

                val vals = (table.getDataModel() as CSimpleTableModel).getValues()
                val newVals: ArrayList<Any> = arrayListOf()
                for (index in vals.indices) {
                    if (removeIndices.contains(index)) continue
                    newVals.add(vals[index])
                }
                // Renumbers the No column (index % 5 == 2) as 1-based row positions. Example: with
                // rows 0, 1 and 2 and row 1 deleted, row 2's values move to flat indices 5 to 9,
                // and index 7 gets 7 / 5 + 1 = 2.
                for (index in newVals.indices) {
                    if (index % rowValueSize == 2) //No
                        newVals[index] = index / rowValueSize + 1
                }
                fillTable(table, newVals)

                // IDs missing from the local list are skipped. For every other ID, the name at the
                // same index is removed too, so the lists stay aligned.
                entity.referencedIds.forEach {
                    val idx = existedPresetIDs.indexOf(it)
                    if (idx != -1) {
                        existedPresetIDs.removeAt(idx)
                        existedPresetNames.removeAt(idx)
                    }
                }
            }
        }

        mainDialog.refresh()
    }

    private enum class ProcessType {
        COPY, RENAME, DELETE
    }

    /**
     * Splits the selection into deletable presets and the rest, asks for confirmation, and queues
     * one DELETE for all deletable IDs together. A preset is deletable when it is listed locally
     * and not returned by filterDefaultIds.
     */
    private fun deleteSelected() {
        val selectedRows = table.getJTable().getSelectedRows()
        if (selectedRows.isEmpty()) {
            UUOption.instance.showError(Messages.instance.translate("CUB3-1487"))
            return
        }
        val selectedIDs = ArrayList<String>(selectedRows.size)
        for (row in selectedRows) {
            selectedIDs.add(table.getDataModel().getValueAt(row, 0) as String)
        }
        val selectedNameList = ArrayList<String>(selectedRows.size)
        for (row in selectedRows) {
            selectedNameList.add(table.getDataModel().getValueAt(row, 3) as String)
        }
        // ng holds the selected IDs returned by filterDefaultIds. None of them is ever deletable
        // here.
        val ng = presetManager.filterDefaultIds(selectedIDs)
        val okIDList = arrayListOf<String>()
        val okNameList = arrayListOf<String>()
        val ngNameList = arrayListOf<String>()
        for ((i, id) in selectedIDs.withIndex()) {
            if (existedPresetIDs.contains(id) && !ng.contains(id)) {
                okIDList.add(id)
                okNameList.add(selectedNameList[i])
            }
            else {
                ngNameList.add(selectedNameList[i])
            }
        }

        // The message joins the list of names to delete with the list of names that cannot be
        // deleted. The second part is added only when ng is non-empty.
        var message = ""
        if (!okIDList.isEmpty()) {
            message = String.format(Messages.instance.translate("CUB3-3506"), okNameList.joinToString(", "))
        }
        if (!ng.isEmpty()) {
            message += String.format(Messages.instance.translate("CUB3-3507"), ngNameList.joinToString(", "))
        }
        // When something is deletable, the combined message becomes a yes/no prompt. When nothing
        // is deletable, a non-empty message is only shown as a warning and nothing is queued.
        if(!okIDList.isEmpty()) {
            if (UUOption.instance.confirmYesNo(message, window = mainDialog)) {
                applyProcess(ProcessEntity(null, null, syncType, okIDList, ProcessType.DELETE))
            }
        }
        else if (message != "") {
            UUOption.instance.showWarning(message, alwaysOnTop = false, window = mainDialog)
        }
    }

    /**
     * Assumes exactly one selected row. The main dialog's enabled check enables the copy button
     * only in that case.
     */
    private fun copySelected() {
        val selectedRow = table.getJTable().getSelectedRow()
        val originID = table.getDataModel().getValueAt(selectedRow, 0) as String
        val originName = table.getDataModel().getValueAt(selectedRow, 3) as String

        // The ID and name are made unique against the local lists, which include queued copies and
        // renames, so two queued copies do not collide.
        val newID = MotionSyncUIHelper.resolveMotionSyncPresetId(existedPresetIDs, originID)
        var newName = MotionSyncUIHelper.makeUniqueName(existedPresetNames, originName)

        val copyDialog = OkCancelDialog(Messages.instance.translate("CUB3-3508"))
        copyDialog.getDialog().setModalityType(Dialog.ModalityType.APPLICATION_MODAL)

        val nameField = CTextField()
        nameField.setPrefWidth(250)
        nameField.setText(newName)
        // Typing stores a trimmed value but leaves the field text as typed. Losing focus also
        // trims the field itself.
        nameField.setOnTextChanged {
            newName = it.minValue.trim()
        }
        nameField.setOnFocusLost {
            nameField.setText(nameField.getText().trim())
            newName = nameField.getText()
        }
        val namePanel = CBorderPane()
        val nameLabel = CLabel(Messages.instance.translate("CUB3-3504") + " : ")
        nameLabel.setPrefWidth(nameLabel.getPrefWidth() + 7)
        namePanel.setLeft(nameLabel)
        namePanel.setCenter(nameField)

        val messageLabel = CLabel(Messages.instance.translateText("\n"))
        val copyPanel = CVBox()
        copyPanel.setMarginInt(20)
        copyPanel.unaryPlus(namePanel)
        copyPanel.unaryPlus(CSpacer(5))
        copyPanel.unaryPlus(messageLabel)
        copyDialog.setContent(copyPanel)

        // The result of validateNameInput, checked against the names known in this dialog, is
        // returned as this check's result.
        copyDialog.setEnabledCheck {
            MotionSyncUIHelper.validateNameInput(newName, messageLabel, existedPresetNames)
        }
        // Confirming only queues the copy. The manager receives it when the main dialog applies
        // its queue.
        copyDialog.setOnConfirm {
            val newEntity = ProcessEntity(newID, newName, syncType, listOf(originID), ProcessType.COPY)
            applyProcess(newEntity)
        }
        copyDialog.pack()
        WindowShowHelper.showAtBounds(copyDialog, BoundsKey.MotionSync_PresetList_CopyDialog, mainDialog.getJWindow())
    }

    private fun renameSelected() {
        val selectedRow = table.getJTable().getSelectedRow()
        if (selectedRow == -1) {
            UUOption.instance.showError(Messages.instance.translate("CUB3-1487"))
            return
        }
        val originID = table.getDataModel().getValueAt(selectedRow, 0) as String
        val originName = table.getDataModel().getValueAt(selectedRow, 3) as String

        val reNameDialog = OkCancelDialog(Messages.instance.translate("CUB3-1488"))
        reNameDialog.getDialog().setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL)

        var newName = originName
        val textLabel = CLabel(Messages.instance.translate("CUB3-3504") + " : ")
        textLabel.setPrefWidth(textLabel.getPrefWidth() + 7)
        val tf = CTextField()
        tf.setPrefWidth(250)
        tf.setText(newName)
        tf.setOnTextChanged {
            newName = it.minValue.trim()
        }
        tf.setOnFocusLost {
            tf.setText(tf.getText().trim())
            newName = tf.getText()
        }

        val p = CBorderPane(tf, null, null, textLabel, null)

        val messageLabel = CLabel(Messages.instance.translateText("\n"))
        val mainP = CVBox()
        mainP.setMarginInt(20)
        mainP.unaryPlus(p)
        mainP.unaryPlus(CSpacer(5))
        mainP.unaryPlus(messageLabel)

        reNameDialog.setContent(mainP)

        reNameDialog.setEnabledCheck {
            //入力名がユニークかどうかチェック
            MotionSyncUIHelper.validateNameInput(newName, messageLabel, existedPresetNames, originName, true)
        }
        reNameDialog.setOnConfirm {
            // An unchanged name queues nothing.
            if (newName != originName) {
                val processEntity = ProcessEntity(null, newName, syncType, listOf(originID), ProcessType.RENAME)
                applyProcess(processEntity)
            }
        }
        reNameDialog.pack()
        WindowShowHelper.showAtBounds(reNameDialog, BoundsKey.MotionSync_PresetList_RenameDialog, dialogs.mainWindow().getJWindow())
    }

    /**
     * Builds the initial table from the presets of syncType.
     */
    private fun createTable(presetList: List<MotionSyncPreset>): CTable {
        val values = buildRows(presetList)
        val table = CTable()

        fillTable(table, values)
        table.setAutoResizeMode(CTable.TableResizeMode.ResizeModeConstants.AUTO_RESIZE_LAST_COLUMN)
        // With header reordering turned off, the view columns stay in model order.
        table.getJTable().getTableHeader().setReorderingAllowed(false)
        table.setRowSelectionAllowed(true)
        table.setColumnSelectionAllowed(false)

        return table
    }


    /**
     * Replaces the model with a new PresetTableModel over the list, then hides columns 0 and 1 by
     * pinning their minimum and maximum widths to 0. The hiding runs again on every model
     * replacement.
     */
    private fun fillTable(table: CTable, list: java.util.ArrayList<Any>) {
        val model =
            PresetTableModel(list, tableHeaders, columnClasses)
        model.setUnEditabledColumns(unEditableColumns)

        table.setDataModel(model)

        for (idx in hiddenColumns) {
            table.getJTable().getColumnModel().getColumn(idx)
                .setMinWidth(0)
            table.getJTable().getColumnModel().getColumn(idx)
                .setMaxWidth(0)
        }
        table.adjustCellSize()
    }

    /**
     * Flattens the presets into five values each, in header order. No is the 1-based position in
     * presetList; for example, the second preset gets No 2.
     */
    private fun buildRows(presetList: List<MotionSyncPreset>): java.util.ArrayList<Any> {
        val vals = arrayListOf<Any>()
        presetList.forEachIndexed { index, it ->
            vals.add(it.getId().idString)
            vals.add(it.getMapping().getSyncType().name)
            vals.add(index + 1)
            vals.add(it.getName())
            vals.add(it.getMapping().getCubismParameters().size)
        }
        return vals
    }

    companion object {
        /**
         * The column order matches buildRows: a blank header for the hidden ID, then sync type,
         * No, name and parameter count.
         */
        private val tableHeaders = arrayListOf("",
            Messages.instance.translate("CUBI-0872"), "No", Messages.instance.translate("CUB3-3504"), Messages.instance.translate("CUB3-3510"))
        private val columnClasses = arrayListOf<Class<*>>(String::class.java,
            String::class.java, Int::class.javaPrimitiveType!!, String::class.java, Int::class.javaPrimitiveType!!)
        /**
         * Lists every column index from 0 to 4, so no cell is editable.
         */
        private val unEditableColumns: Array<Int> = arrayOf(2, 0, 3, 1, 4)
        /**
         * The ID and sync type columns stay in the model for lookups but are shown at zero width.
         */
        private val hiddenColumns: Array<Int> = arrayOf(0, 1)

        /**
         * Asks for a name, adds a new preset whose mapping is a deep copy of the setting source's
         * mapping, and points the current setting at it. Unlike the list dialog, this changes the
         * manager directly on OK.
         */
        fun showSaveAs(dialogs: MotionSyncDialogs) {
            val manager = dialogs.presetManager()

            val existedPresetNames = manager.getExistedPresetNames()
            val existedPresetIDs = manager.getExistedPresetIDs()

            // Without a setting source there is nothing to save, so no dialog opens.
            if (dialogs.settingSource() == null) return
            val saveAsDialog = OkCancelDialog(Messages.instance.translate("CUB3-1485"))
            saveAsDialog.getDialog().setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL)

            // The ID is derived from the existing IDs and the source's sync type. The name starts
            // from "Preset", made unique against the existing names.
            val id = MotionSyncUIHelper.resolvePresetId(existedPresetIDs, dialogs.settingSource()!!.getMapping().getSyncType())
            var presetName = MotionSyncUIHelper.makeUniqueName(existedPresetNames, "Preset")

            val dialogMessage = CLabel(Messages.instance.translateText("\n"))

            val dialogPanel = CVBox()
            dialogPanel.setMarginInt(20)

            val firstLine = CHBox()
            val nameText = CLabel(Messages.instance.translate("CUB3-3504") + " : ")
            nameText.setPrefWidth(nameText.getPrefWidth() + 7)
            firstLine.unaryPlus(nameText)
            firstLine.unaryPlus(CSpacer(10))
            val tf = CTextField()
            tf.setPrefWidth(250)
            tf.setText(presetName)
            tf.setOnTextChanged {
                presetName = it.minValue.trim()
            }
            tf.setOnFocusLost {
                tf.setText(tf.getText().trim())
                presetName = tf.getText()
            }
            firstLine.unaryPlus(tf)

            dialogPanel.unaryPlus(firstLine)
            dialogPanel.unaryPlus(CSpacer(5))
            dialogPanel.unaryPlus(CLabel(Messages.instance.translate("CUB3-3509")))
            dialogPanel.unaryPlus(CSpacer(5))
            dialogPanel.unaryPlus(dialogMessage)
            saveAsDialog.setContent(dialogPanel)
            saveAsDialog.setEnabledCheck {
                MotionSyncUIHelper.validateNameInput(presetName, dialogMessage, existedPresetNames)
            }
            saveAsDialog.setOnConfirm {
                // The source is read again at confirm time. If it is null by then, nothing
                // happens.
                dialogs.settingSource()?.let { source ->
                    dialogs.editStartListener().onEditStart(dialogs.currentSetting())
                    val ips = MotionSyncPreset(MotionSyncPresetId(id), presetName)
                    val param = CopyParam(CopyParam.CopyMode.DUPLICATE)
                    ips.setMapping(source.getMapping().deepCopy(param))
                    val newSrc = manager.addPreset(ips)
                    // Only a non-null result from addPreset switches the current setting to the
                    // new preset and triggers onEditEnd. updateUI runs either way.
                    if (newSrc != null) {
                        dialogs.currentSetting().setPresetId(newSrc.getId().idString)
                        dialogs.editEndListener().onEditEnd(dialogs.currentSetting())
                    }
                    dialogs.updateUI()
                }
            }
            saveAsDialog.pack()
            WindowShowHelper.showAtBounds(saveAsDialog, BoundsKey.MotionSync_PresetList_SaveAsDialog, dialogs.mainWindow().getJWindow())
        }

        /**
         * Builds the dialog for the sync type named by type and shows the preset list. The
         * constructor's valueOf rejects an unknown name.
         */
        fun open(type: String, dialogs: MotionSyncDialogs) {
            val dialog = MotionSyncPresetDialog(type, dialogs)
            dialog.showPresetList()
        }
    }
}
