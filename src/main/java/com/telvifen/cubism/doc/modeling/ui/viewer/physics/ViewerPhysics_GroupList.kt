/*
 * Runs a dialog that lists a model's physics settings in a table and lets the user add, duplicate,
 * rename, reorder, delete and enable or disable them. The add, duplicate, rename, delete and move
 * actions call pushSelection before changing anything, which pairs a data edit on one undo manager
 * with a selection record on another, and call updateSelectingCache afterwards to store the
 * selection for redo. After each change refreshTable rebuilds the flat row data, recomputes which
 * output parameters clash with inputs or with other outputs, and reapplies column widths and
 * renderers, whose colors and tooltips read those clash sets. The whole session is also one edit
 * on the viewer, which is undone when the dialog is not confirmed.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.core.CopyParam
import com.telvifen.core.id.DefaultIdRegistry
import com.telvifen.core.id.Id
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetInput
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetVertex
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet
import com.telvifen.cubism.doc.model.id.CPhysicsSettingId
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.link.LinkLabels
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPhysicsSettingsGuid
import com.telvifen.type.CSize
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CGridPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CDlgButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.ModalDialog
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.undo.CUndoManager
import com.telvifen.undo.LambdaUndo
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.toArrayList
import jp.lanlanex.ui.undo.EditUndoManager
import app.text.Messages
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.JCheckBox
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer

/**
 * viewerData supplies the setting list through modelSource and the viewPanel that receives the
 * session edit; onGroupChanged runs whenever that edit reports a change and once more after the
 * dialog closes.
 */
class ViewerPhysics_GroupList(viewerData: ViewerData, private val onGroupChanged: () -> Unit) {

    var viewerData: ViewerData = viewerData
        private set

    /**
     * Read through viewerData on every access, so it always reflects the model source the viewer
     * holds at that moment.
     */
    private val sourceSet: CPhysicsSettingsSourceSet
        get() = viewerData.modelSource.physicsSettingsSourceSet

    /**
     * Gives null when the guid is not in the parameter set or its parameter has no id; callers
     * drop such entries.
     */
    private fun parameterIdString(guid: CParameterGuid): String? {
        return viewerData.modelSource.parameterSourceSet.get(guid)?.id?.idString
    }

    /**
     * @param selectedIndex 編集状態にする物理演算設定の行番号（-1 のときは選択しない）
     */
    fun showDialog(selectedIndex: Int, owner: Window?) {
        // Clash sets are computed before the dialog opens so the information link and cell colors
        // are right on first paint.
        updateReferenceSets()
        val dialog = GroupListWindow()
        dialog.setContent(panel)

        //  ダイアログを閉じるときのオペレーション
        dialog.setCloseCondition {
            if (editUndoManager.canUndoOrRedo()) {
                val result = UUOption.instance.confirmYesCancel(
                    Messages.instance.translate("CUB3-4362")
                )
                result
            } else {
                true
            }
        }

        // -1 means no row is preselected; any other value must be a valid row index for
        // setRowSelectionInterval.
        if (selectedIndex != -1) {
            panel.tableArea.jTable.setRowSelectionInterval(selectedIndex, selectedIndex)
        }

        // One edit covering the whole setting set is registered on the viewer, so the dialog
        // session can be undone from the viewer as a unit.
        val undoable = PhysicsSettingSetEdit(sourceSet)
        viewerData.viewPanel.addEdit(undoable)

        // 変更時に呼び出し元へ通知する
        undoable.addChangeListener { onGroupChanged() }

        dialog.show(owner, dialogSize, BoundsKeyManager.BoundsKey.ViewerPhysics_GroupList)

        // Cancelling rolls the session back by undoing on the viewer the edit added above, then
        // retires that edit with die().
        if (!dialog.isConfirmed()) {
            viewerData.viewPanel.undo()
            undoable.die()
        }
        // Runs in both outcomes, so the caller resyncs even if no change listener fired.
        onGroupChanged()
    }

    private fun renameSetting(setting: CPhysicsSettingsSource) {
        // The setting's own guid is passed so its current name does not count as a duplicate in
        // the OK check; null means the dialog was cancelled.
        val name =
            askName(Messages.instance.translate("CUB3-1474"), setting.name, setting.guid.uuidString) ?: return
        // An unchanged name returns before pushSelection, so no empty undo step is recorded.
        if (name == setting.name) return
        pushSelection()
        setting.name = name
        refreshTable()
        // Rows are refilled from the list, so the renamed setting is found again by its new name
        // and reselected before the selection is stored for redo.
        collectSelectionFrom(listOf(setting))
        updateSelectingCache()
        modelContext.refreshSettings()
    }

    private fun duplicateSetting(setting: CPhysicsSettingsSource) {
        // Both the handler and the editing set must exist; otherwise nothing happens and no dialog
        // is shown.
        val handler = modelContext.modelHandler ?: return
        val set = modelContext.editingSourceSet ?: return
        // The copy goes right after the original. If the setting is not in sourceSet, indexOf
        // gives -1 and the copy lands at row 0.
        val index = sourceSet.sources.indexOf(setting)
        // The suggested name comes from uniqueNameFor; the null id makes every existing name count
        // as a duplicate in the OK check.
        val name = askName(
            Messages.instance.translate("CUB3-1508"),
            PhysicsDialogUtil.instance.uniqueNameFor(setting.name, modelContext), null
        ) ?: return
        pushSelection()
        val copy = setting.deepCopy(CopyParam(CopyParam.CopyMode.DUPLICATE))
        // The handler creates the new id from the original's id, given a registry filled with the
        // ids of every setting in the editing set as the ids already in use.
        copy.setId(
            handler.createId(
                setting.getId() as Id,
                DefaultIdRegistry().also { set.sources.forEach { s -> it.addId(s.getId() as Id) } }) as CPhysicsSettingId)
        copy.name = name
        sourceSet.add(copy, index + 1)
        refreshTable()
        collectSelectionFrom(listOf(copy))
        updateSelectingCache()
        modelContext.refreshSettings()
    }

    /**
     * Shows a modal name dialog and returns the entered text, or null when cancelled. id is the
     * guid string of the setting being renamed, whose name the duplicate check skips; with null no
     * name is skipped.
     */
    private fun askName(title: String, initial: String, id: String?): String? {
        val nameField = CTextField(initial)
        nameField.setPrefWidth(PhysicsDialogSupport.instance.renameFieldWidth)
        nameField.text = initial
        // Selecting all on focus lets typing replace the prefilled name.
        nameField.setOnFocusGained { nameField.selectAll() }

        val dlg = OkCancelDialog(title)
        dlg.setSize(PhysicsDialogSupport.instance.renameDialogWidth, PhysicsDialogSupport.instance.renameDialogHeight)
        // Application modality blocks the rest of the application while the dialog is open; the
        // name returned below is only set if OK ran before showAtBounds returns.
        dlg.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
        dlg.dialog
            .setLocationRelativeTo(panel.parent?.jComponent)
        val vbox = CHBox().apply {
            margin = CInsets(8, 8, 0, 8)
            +CVBox().apply {
                +CHBox().apply {
                    +CLabel(Messages.instance.translate("CUB3-1486"))
                    +CSpacer(8, 0)
                    +nameField
                }
            }
        }
        dlg.setContent(vbox)
        // Stays null unless OK is pressed, which makes null the cancel result.
        var name: String? = null
        dlg.setOnConfirm {
            name = nameField.text
            dlg.dispose()
        }
        dlg.setOnCancel { dlg.dispose() }
        // 空の名前と、自分以外の設定と重複する名前は確定できない
        dlg.setEnabledCheck {
            nameField.text.isNotEmpty() &&
                sourceSet.sources.none { it.name == nameField.text && it.guid.uuidString != id }
        }
        WindowShowHelper.instance.showAtBounds(dlg, BoundsKeyManager.BoundsKey.ViewerPhysics_GroupList_Rename)
        return name
    }

    /**
     * Builds the add dialog; the preset combo boxes come from modelContext, and a null selection
     * in either means that preset is not applied.
     */
    private fun showAddDialog() {
        val nameField = CTextField().apply { setPrefWidth(PhysicsDialogSupport.instance.addNameFieldWidth) }
        val inputPresetCombo = modelContext.inputPresetComboBox
        val vertexPresetCombo = modelContext.vertexPresetComboBox
        val dlg = OkCancelDialog(Messages.instance.translate("CUB3-1505"))
        dlg.setSize(PhysicsDialogSupport.instance.addDialogWidth, PhysicsDialogSupport.instance.addDialogHeight)
        dlg.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
        // Two columns by three rows, so each label sits left of its control in the order they are
        // added.
        val vbox = CGridPane().apply {
            margin = CInsets(20)
            setCols(2)
            setRows(3)
        }
        vbox.add(CLabel(Messages.instance.translate("CUB3-1486")))
        vbox.add(nameField)
        vbox.add(CLabel(Messages.instance.translate("CUB3-1506")))
        vbox.add(inputPresetCombo)
        vbox.add(CLabel(Messages.instance.translate("CUB3-1507")))
        vbox.add(vertexPresetCombo)
        dlg.setContent(vbox)
        dlg.dialog
            .setLocationRelativeTo(panel.swingComponent.parent)
        dlg.setOnConfirm {
            // If either is missing the handler returns without disposing, so the dialog stays open
            // and nothing is added.
            val handler = modelContext.modelHandler ?: return@setOnConfirm
            val set = modelContext.editingSourceSet ?: return@setOnConfirm
            val sources = set.sources
            pushSelection()
            //GUIDを発行
            val id: CPhysicsSettingId =
                handler.createId(
                    CPhysicsSettingId(CPhysicsController.instance.defaultIdPrefix() + (sources.size + 1))
                ) as CPhysicsSettingId
            //新しい物演設定を作成
            val source = CPhysicsSettingsSource(id)

            //名前はテキストフィールドに打ち込んだ文字。
            source.name = nameField.text

            //初期設定作成
            source.setupPhysicsSettings()

            //プリセット選択されていたら設定をプリセットから読み出す
            val inputPreset = inputPresetCombo.selectedItem as PhysicsPresetInput?
            inputPreset?.let { source.setInputSettingFromPreset(it) }
            val vertexPreset = vertexPresetCombo.selectedItem as PhysicsPresetVertex?
            vertexPreset?.let { source.setVertexSettingFromPreset(it) }

            // The new setting is appended at the end and made the selected one, and the viewer is
            // refreshed before the table is rebuilt.
            set.add(source)
            set.setSelectedPhysicsSetting(source.guid)
            modelContext.refreshSettings()
            modelContext.refreshSelection()

            refreshTable()
            dlg.dispose()
            // Reselected by name after the rebuild, so the redo selection stored next includes the
            // new row.
            collectSelectionFrom(listOf(source))
            updateSelectingCache()
        }
        dlg.setOnCancel { dlg.dispose() }
        // 空の名前と、既存の設定と重複する名前は確定できない
        dlg.setEnabledCheck {
            nameField.text.isNotEmpty() && sourceSet.sources.none { it.name == nameField.text }
        }
        WindowShowHelper.instance.showAtBounds(dlg, BoundsKeyManager.BoundsKey.ViewerPhysics_GroupList_Add)
    }

    /**
     * Selects the rows whose name cell (model column 2) equals the name of any given setting;
     * matching is by name, so every row sharing such a name is selected and settings not in the
     * table select nothing.
     */
    fun collectSelectionFrom(selected: List<CPhysicsSettingsSource>) {
        val rows1 = panel.tableArea
            .let { tbl ->
                val s = selected.map { it.name }.toSet()
                (0 until tbl.dataModel.rowCount)
                    .filter { tbl.getValueAt(it, 2) in s }
            }
        setSelectedRows(rows1.toIntArray())

    }

    /**
     * Replaces the selection with exactly the given rows, each added as a one-row interval; an
     * empty array just clears it. Every index must be a valid row.
     */
    fun setSelectedRows(r: IntArray) {
        panel.tableArea.jTable.let {
            it.clearSelection()
            r.forEach { r1 ->
                it.addRowSelectionInterval(r1, r1)
            }
        }
    }

    /**
     * Output parameter guids that an input of the same or an earlier setting reads; cleared and
     * refilled by updateReferenceSets.
     */
    private var errorParameterGuids = mutableSetOf<CParameterGuid>()
    /**
     * Output parameter guids that also appear as an output of another setting.
     */
    private var warningParameterGuids = mutableSetOf<CParameterGuid>()

    /**
     * Rebuilds the table from sourceSet. Column editability is set again after setData; clash sets
     * are recomputed before renderers and repaint because both read them.
     */
    private fun refreshTable() {
        panel.tableArea.let {
            it.setData(buildTableData())
            (it.dataModel as? CSimpleTableModel)?.setUnEditabledColumns(unEditableColumns)
            updateReferenceSets()
            resizeColumns(it)
            setRenderers(it)
            it.repaint()
        }
    }

    private fun resizeColumns(tableArea: CTable) {
        // Hides the guid column (view column 7) from the view while the model still holds it.
        tableArea.jTable.columnModel.removeColumn(tableArea.jTable.columnModel.getColumn(7))
        val font = tableArea.jTable.font
        // Measuring uses the table's Graphics, so the table must be displayable when this runs;
        // the panel's first call is deferred with invokeLater for that.
        val fontMetrics = tableArea.jTable.graphics.getFontMetrics(font)
        //  各列のサイズ調整
        var width = fontMetrics.stringWidth(tableArea.dataModel.getColumnName(0))
        tableArea.jTable.columnModel.getColumn(0).preferredWidth = width
        // Columns 1 to 6 take the wider of the header and the widest cell text, e.g. a 40 px
        // header with cells of 55 and 30 px gives 55.
        for (colIndex in 1..6) {
            width = fontMetrics.stringWidth(tableArea.dataModel.getColumnName(colIndex))
            for (row in 0 until tableArea.jTable.rowCount) {
                val text = tableArea.dataModel.getValueAt(row, colIndex).toString()
                val cellWidth = fontMetrics.stringWidth(text)
                width = if (width > cellWidth) width else cellWidth
            }
            tableArea.jTable.columnModel.getColumn(colIndex).preferredWidth = width
        }
    }

    private fun setRenderers(tableArea: CTable) {
        // View and model indexes agree for columns 3 to 6 because only the last column was removed
        // from the view.
        tableArea.jTable.columnModel.getColumn(3).cellRenderer = VertexErrorRenderer()
        tableArea.jTable.columnModel.getColumn(4).cellRenderer = XInputRenderer()
        tableArea.jTable.columnModel.getColumn(5).cellRenderer = GAngleInputRenderer()
        tableArea.jTable.columnModel.getColumn(6).cellRenderer = OutputRenderer()
        // Keyed by the primitive boolean class, which is also what Boolean::class.java in classes
        // gives in Kotlin, so it applies to the enable column.
        tableArea.jTable.setDefaultRenderer(Boolean::class.javaPrimitiveType, EnableCheckBoxRenderer())
    }

    /**
     * Recomputes both clash sets from the current order of settings and shows the information link
     * only when either set is non-empty.
     */
    private fun updateReferenceSets() {
        errorParameterGuids.clear()
        warningParameterGuids.clear()
        val size = sourceSet.sources.size
        // Example: if setting 0 reads P and setting 1 writes P, P is an error; if setting 0 writes
        // P and setting 1 reads it, it is not. Two settings both writing Q put Q in the warning
        // set.
        sourceSet.sources.forEachIndexed { index, cPhysicsSettingsSource ->
            val list = cPhysicsSettingsSource.outputs.mapNotNull { it.destination }
            list.forEach { dest ->
                // 自分以前の設定の入力に使われている出力
                if (containsAny(listOf(dest), inputSourcesUpTo(index))) {
                    errorParameterGuids.add(dest)
                }
                // 他の設定の出力と重なっている出力
                if (containsAny(listOf(dest), outputDestinationsIn(0, index - 1)) ||
                    containsAny(listOf(dest), outputDestinationsIn(index + 1, size - 1))
                ) {
                    warningParameterGuids.add(dest)
                }
            }
        }
        panel.labelInformationLink.setVisible(errorParameterGuids.isNotEmpty() || warningParameterGuids.isNotEmpty())
    }

    /**
     * Flattens the rows into one list of 8 cells per setting in column order: enable, 1-based
     * number, name, four count texts and guid. The order must match labels and classes.
     */
    private fun buildTableData() = toArrayList(sourceSet.sources.mapIndexed { index, cPhysicsSettingsSource ->
        listOf(
            cPhysicsSettingsSource.enable,
            index + 1,
            cPhysicsSettingsSource.name,
            vertexCountText(cPhysicsSettingsSource),
            xInputCountText(cPhysicsSettingsSource),
            gAngleInputCountText(cPhysicsSettingsSource),
            outputCountText(cPhysicsSettingsSource),
            cPhysicsSettingsSource.guid
        )
    }.flatten())

    /**
     * The shown vertex count is one less than the vertex list size but never below 1, e.g. 5
     * vertices show 4, while 0, 1 or 2 show 1.
     */
    private fun vertexCountText(source: CPhysicsSettingsSource) =
        Math.max(source.vertices.size - 1, 1).toString()

    private fun xInputCountText(source: CPhysicsSettingsSource) =
        source.inputs.count { it.type == CPhysicsController.CPhysicsSourceType.SRC_TO_X }.toString()

    private fun gAngleInputCountText(source: CPhysicsSettingsSource) =
        source.inputs.count { it.type == CPhysicsController.CPhysicsSourceType.SRC_TO_G_ANGLE }.toString()

    private fun outputCountText(source: CPhysicsSettingsSource) =
        source.outputs.size.toString()

    /**
     * Collects output destinations of settings from..to inclusive; getOrNull skips indexes outside
     * the list and a reversed range yields nothing. Outputs without a destination are dropped.
     */
    private fun outputDestinationsIn(from: Int, to: Int) = (from..to)
        .mapNotNull { sourceSet.sources.getOrNull(it) }
        .let { ss -> mutableListOf<CParameterGuid>().also { r -> ss.forEach { r.addAll(it.outputs.mapNotNull { s -> s.destination }) } } }

    /**
     * Collects the source guids of the inputs of settings 0..to inclusive, dropping inputs without
     * a source.
     */
    private fun inputSourcesUpTo(to: Int) = (0..to)
        .mapNotNull { sourceSet.sources.getOrNull(it) }
        .let { ss -> mutableListOf<CParameterGuid>().also { r -> ss.forEach { r.addAll(it.inputs.mapNotNull { s -> s.source }) } } }

    private fun containsAny(left: List<CParameterGuid>, right: List<CParameterGuid>) =
        left.any { it in right }

    /**
     * Builds the tooltip for a cell: for columns 4 and 5 the ids of that input type's parameters,
     * for column 6 the output ids, one per line and marked from the clash sets. Other columns and
     * row -1 give null, which removes the tooltip.
     */
    private fun cellHtml(row: Int, column: Int): String? {
        if (row < 0) return null
        fun wrapHtml(text: String) = "<html>" + text + "</html>"
        return when (column) {
            4 -> {
                sourceSet.sources[row].inputs.filter { it.type == CPhysicsController.CPhysicsSourceType.SRC_TO_X }.mapNotNull {
                    // Inputs with no source, or whose parameter is missing or has no id, are left
                    // out; a cell with none yields empty html.
                    val p = parameterIdString(it.source ?: return@mapNotNull null) ?: return@mapNotNull null
                    if (it.source in errorParameterGuids) markError(p) else p
                }.joinToString("<br>") { it }.let(::wrapHtml)
            }
            5 -> {
                sourceSet.sources[row].inputs.filter { it.type == CPhysicsController.CPhysicsSourceType.SRC_TO_G_ANGLE }.mapNotNull {
                    val p = parameterIdString(it.source ?: return@mapNotNull null) ?: return@mapNotNull null
                    if (it.source in errorParameterGuids) markError(p) else p
                }.joinToString("<br>") { it }.let(::wrapHtml)
            }
            6 -> {
                sourceSet.sources[row].outputs.mapNotNull {
                    val p = parameterIdString(it.destination ?: return@mapNotNull null) ?: return@mapNotNull null
                    // An output in both sets gets both marks, the error mark inside the warning
                    // one, so it renders '#', then bold '!!', then the id.
                    val p1 = if (it.destination in errorParameterGuids) markError(p) else p
                    if (it.destination in warningParameterGuids) markWarning(p1) else p1
                }.joinToString("<br>") { it }
                    .let(::wrapHtml)
            }
            else -> null
        }
    }

    /**
     * Bold '!!' in the error text color before the id; the hex constants already hold the
     * surrounding quote marks for the color attribute.
     */
    private fun markError(text: String) = String.format("<b><font color=%2\$s>!!</font>%1\$s</b>", text, warningHex)
    private fun markWarning(text: String) =
        String.format("<font color=%2\$s><b>#</b></font>%1\$s", text, linkColorHex)


    /**
     * Shows the vertex count in the error text color when the setting has an invalid vertex index,
     * for selected cells as well; otherwise the table's foreground is used.
     */
    inner class VertexErrorRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).also {
                foreground = if (sourceSet.sources[row].containInvalidVertexIndex()) {
                    FlatLaFCommon.theme.errorTextColor()
                } else {
                    table?.foreground ?: foreground
                }
            }
        }
    }

    inner class XInputRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).also {
                // Selected cells keep the selection colors set by super. Otherwise the cell is
                // tinted when any X input reads an output of this setting or a later one, which is
                // the error rule of updateReferenceSets seen from the input side.
                if (isSelected) return it
                val source = sourceSet.sources[row]
                background = if (containsAny(source.inputs
                        .filter { it.type == CPhysicsController.CPhysicsSourceType.SRC_TO_X }
                        .mapNotNull { it.source }, outputDestinationsIn(row, sourceSet.sources.size)
                    )
                ) {
                    matchColor
                } else {
                    table?.background ?: background
                }
            }
        }
    }

    /**
     * Same rule as XInputRenderer, applied to the G angle inputs.
     */
    inner class GAngleInputRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).also {
                if (isSelected) return it
                val source = sourceSet.sources[row]
                background = if (containsAny(source.inputs
                        .filter { it.type == CPhysicsController.CPhysicsSourceType.SRC_TO_G_ANGLE }
                        .mapNotNull { it.source }, outputDestinationsIn(row, sourceSet.sources.size)
                    )
                ) {
                    matchColor
                } else {
                    table?.background ?: background
                }
            }
        }
    }

    /**
     * Error takes precedence: an output in both sets gets matchColor, a warning alone gets
     * partialColor.
     */
    inner class OutputRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).also {
                if (isSelected) return it
                val source = sourceSet.sources[row]
                val outputs = source.outputs.mapNotNull { it.destination }
                val hasError = containsAny(outputs, errorParameterGuids.toList())
                val hasWarning = containsAny(outputs, warningParameterGuids.toList())
                background = if (hasError) matchColor
                else if (hasWarning) partialColor
                else table?.background ?: background
            }
        }
    }

    /**
     * The checked state comes from the setting's enable flag through modelContext.sourceAt(row),
     * not from the cell value.
     */
    inner class EnableCheckBoxRenderer : JCheckBox(), javax.swing.plaf.UIResource, TableCellRenderer {
        private val emptyBorder = EmptyBorder(1, 1, 1, 1)

        init {
            horizontalAlignment = SwingConstants.CENTER
            isBorderPainted = true
        }

        override fun getTableCellRendererComponent(
            table: JTable, value: Any?,
            isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int
        ): Component {

            if (isSelected) {
                foreground = table.selectionForeground
                background = table.selectionBackground
            } else {
                foreground = table.foreground
                background = table.background
            }

            modelContext.sourceAt(row)?.let {
                this.isSelected = it.enable
            }

            // isBorderPainted is on, so this 1-pixel empty border is what gets painted.
            setBorder(emptyBorder)
            return this
        }
    }

    /**
     * Modal window that holds the panel; showDialog reads isConfirmed from it once show returns.
     */
    inner class GroupListWindow : ModalDialog(
        Messages.instance.translate("CUB3-3113")
    )

    /**
     * Property initializers run in order, so while GroupListPanel is built, modelContext and the
     * undo managers below are still unset; the panel uses them only from event handlers and
     * invokeLater.
     */
    private val panel = GroupListPanel()
    private val modelContext: PhysicsEditContext = PhysicsEditContext(viewerData)

    /**
     * Holds the setting data edits; whether it can undo or redo decides if closing asks for
     * confirmation.
     */
    private val editUndoManager: EditUndoManager = EditUndoManager()
    /**
     * Holds the selection records paired with those edits; undo and redo step both managers
     * together.
     */
    private val undoManager = CUndoManager()
    /**
     * Selection to restore after the next undo or redo; set by the LambdaUndo callbacks and read
     * by the edit's change listener in pushSelection.
     */
    private var pendingSelectedRows: IntArray? = null

    /**
     * Builds the table with its drag-to-toggle enable column and the button column, and routes the
     * undo and redo shortcuts.
     */
    inner class GroupListPanel : CSimplePane() {

        val fullArea = CHBox() // 全体
        val tableArea = run {
            CTable().apply {
                setDataModel(CSimpleTableModel(buildTableData(), labels, classes).apply {
                    setUnEditabledColumns(unEditableColumns)
                })
                // 行の入れ替えを無効化
                reorderingAllowed = false
                // Deferred because resizeColumns measures text with the table's Graphics.
                UiThreads.instance.invokeLater {
                    resizeColumns(this)
                }
                // 有効/無効列でのドラッグ開始位置と書き込む値を記録する
                setOnMousePressed {
                    val point = jTable.mousePosition ?: return@setOnMousePressed
                    val row = jTable.rowAtPoint(point)
                    if (row < 0 || jTable.columnAtPoint(point) != 0) return@setOnMousePressed
                    val source = modelContext.sourceAt(row) ?: return@setOnMousePressed
                    dragStartRow = row
                    // The value to write is the opposite of the pressed row's flag, so a drag
                    // starting on an enabled row disables every row it crosses.
                    dragWriteValue = !source.enable
                }
                setOnMouseReleased { releaseCheckingDrag() }
                // Each row crossed other than the start row is written at once; the start row is
                // written on release by releaseCheckingDrag.
                setOnMouseDragged {
                    val value = dragWriteValue ?: return@setOnMouseDragged
                    val point = jTable.mousePosition ?: return@setOnMouseDragged
                    val row = jTable.rowAtPoint(point)
                    if (row < 0 || row == dragStartRow) return@setOnMouseDragged
                    setValueAt(value, row, 0)
                    modelContext.sourceAt(row)?.enable = value
                    repaint()
                }
            }
        }

        /**
         * Ends a drag: writes the value to the start row, updates its setting and calls
         * notifyEnableChanged, then clears the drag state. Without a press on column 0 only the
         * reset runs.
         */
        private fun releaseCheckingDrag() {
            if (dragStartRow != -1 && dragWriteValue != null) {
                tableArea.setValueAt(dragWriteValue!!, dragStartRow, 0)
                modelContext.sourceAt(dragStartRow)?.let {
                    it.enable = dragWriteValue!!
                }
                PhysicsDialogSupport.instance.notifyEnableChanged()
            }
            dragStartRow = -1
            dragWriteValue = null
        }

        /**
         * Releasing inside or leaving the scroll area also ends a drag, which covers a release
         * outside the table.
         */
        val leftScrollArea = CScrollPane()
                .apply {
                    setOnMouseReleased {
                        releaseCheckingDrag()
                        tableArea.repaint()
                    }
                    setOnMouseExited {
                        releaseCheckingDrag()
                        tableArea.repaint()
                    }
                }

        /**
         * Shortcut strings bound to the command in the viewer, or an empty list when none are
         * bound.
         */
        private fun commandKeyCodes(command: String): List<String> {
            return viewerData.commandManager.getShortcutStrings(command) ?: emptyList()
        }

        val rightButtonsArea = CVBox()

        /**
         * Value a drag writes into the enable column; null when no drag is in progress.
         */
        var dragWriteValue: Boolean? = null

        /**
         * Row where the current drag started; -1 when none.
         */
        var dragStartRow = -1

        val btnCopy = run {
            CDlgButton(
                Messages.instance.translate("CUBI-0694")
            ) {
                // selectedRow is the first selected row, or -1 with none; nothing happens when
                // sourceAt gives no setting.
                modelContext.sourceAt(tableArea.jTable.selectedRow)?.let { source -> duplicateSetting(source) }
            }
        }
        val btnAdd = CDlgButton(Messages.instance.translate("CUBI-0994")) {
            showAddDialog()
        }
        val btnNameChange = CDlgButton(
            Messages.instance.translate("CUB3-1474")
        ) {
            modelContext.sourceAt(tableArea.jTable.selectedRow)?.let { source -> renameSetting(source) }
        }
        val btnDelete = CButton(
            Messages.instance.translate("CUBI-0135")
        ) onClick@{
            // Deletes every selected row. Removing in descending order keeps the remaining indexes
            // valid, e.g. selection [1, 3] removes 3 then 1, whereas ascending order would remove
            // old row 4 second.
            val selected = tableArea.jTable.selectedRows
            if (selected.isEmpty()) return@onClick
            pushSelection()
            selected.sortedDescending().forEach { sourceSet.sources.removeAt(it) }
            refreshTable()
            updateSelectingCache()
            modelContext.refreshSettings()
        }
        val btnMoveUpper = CButton(
            Messages.instance.translate("CUB3-2675")
        ) onClick@{
            val list = sourceSet
            val selected = tableArea.jTable.selectedRows
            // A selection that includes row 0 cannot move up, so nothing moves.
            val anyOutOfRange = selected.copyOf().any { it == 0 }
            if (anyOutOfRange) return@onClick
            pushSelection()
            // selectedRows is ascending, so rows swap one step up from the top down and selected
            // is updated in place, e.g. [2, 3] swaps 2 with 1 then 3 with 2, ending at [1, 2] with
            // the block's order kept.
            selected.forEach {
                val mine = list.sources[it]
                list.sources[it] = list.sources[it - 1]
                list.sources[it - 1] = mine
                selected[selected.indexOf(it)] = it - 1
            }
            refreshTable()
            setSelectedRows(selected)
            updateSelectingCache()
        }
        val btnMoveLower = CButton(
            Messages.instance.translate("CUB3-2676")
        ) onClick@{
            val list = sourceSet
            val selected = tableArea.jTable.selectedRows
            // A selection that includes the last row cannot move down, so nothing moves.
            val anyOutOfRange = selected.copyOf().any { it + 1 >= list.sources.size }
            if (anyOutOfRange) return@onClick
            pushSelection()
            // Goes bottom to top over a reversed copy, e.g. [1, 2] in 4 rows swaps 2 with 3, then
            // 1 with 2, giving [2, 3].
            selected.reversed().forEach {
                val mine = list.sources[it]
                list.sources[it] = list.sources[it + 1]
                list.sources[it + 1] = mine
                selected[selected.indexOf(it)] = it + 1
            }
            refreshTable()
            setSelectedRows(selected)
            updateSelectingCache()
        }
        /**
         * Shown only while a clash exists; its text links to the physics help.
         */
        val labelInformationLink = LinkLabels.instance
            .create(
                "<html><body>" +
                        Messages.instance.translate("CUB3-2678") +
                        Messages.instance.translate("CUB3-4356") +
                        "</body></html>", helpUrl
            )
            .apply {
                setPrefWidth(130)
                // Deferred because updateReferenceSets reaches this label through panel, which is
                // assigned only after this constructor finishes.
                UiThreads.instance.invokeLater {
                    updateReferenceSets()
                }
            }

        val topBottomSplitterArea = CBorderPane() // 上下２分割

        init {
            rightButtonsArea.run {
                +btnAdd
                +btnCopy
                +CSpacer()
                +btnNameChange
                +CSpacer()
                +btnMoveUpper
                +btnMoveLower
                +CSpacer()
                +btnDelete
            }
            topBottomSplitterArea.bottom = labelInformationLink
            topBottomSplitterArea.top = rightButtonsArea
            topBottomSplitterArea.jComponent.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)

            // セルの矩形複数選択無効化
            tableArea.isRectangularSelectable = false

            // 行単位の選択を許可
            tableArea.isRowSelectionAllowed = true

            setRenderers(tableArea)
            // Several separate ranges can be selected; the delete and move buttons act on all
            // selected rows.
            tableArea.jTable.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION

            // マウス位置のセルの入出力パラメータをツールチップで表示
            tableArea.setOnMouseMoved {
                val point = tableArea.jTable.mousePosition ?: return@setOnMouseMoved
                tableArea.jTable.toolTipText =
                    cellHtml(tableArea.jTable.rowAtPoint(point), tableArea.jTable.columnAtPoint(point))
            }

            leftScrollArea.apply { +tableArea }
            fullArea.apply {
                +leftScrollArea
                +topBottomSplitterArea
                setHgrow(leftScrollArea, FillPolicy.ALWAYS)
                setHgrow(rightButtonsArea, FillPolicy.NEVER)
            }
            // Shortcut lists are read once, when the panel is built.
            val undoKeyCodes = commandKeyCodes("CMD_UNDO")
            val redoKeyCodes = commandKeyCodes("CMD_REDO")
            // Undo and redo keys call the outer undo and redo, which step both managers.
            setOnKeyPressed { event ->
                when (event.shortcutString) {
                    in undoKeyCodes -> undo()
                    in redoKeyCodes -> redo()
                }
            }
            +fullArea
        }
    }

    /** The settings the list shows, row by row. */
    fun modelContext(): CPhysicsSettingsSourceSet = sourceSet

    /** An edit of the settings starts: the selection and the settings before it are kept for undo. */
    fun beginChange() = pushSelection()

    /** The edit ends: the selection after it is kept for redo, and the viewer takes up the settings. */
    fun endChange() {
        updateSelectingCache()
        modelContext.refreshSettings()
    }

    /** Finds again the outputs that feed inputs of their own or earlier settings, and returns them. */
    fun errorParameterGuids(): Set<CParameterGuid> {
        updateReferenceSets()
        return errorParameterGuids
    }

    /**
     * Same as setSelectedRows, for outside callers.
     */
    fun selectRows(rows: IntArray) = setSelectedRows(rows)

    /** Edits [source] (its name). */
    fun editSource(source: CPhysicsSettingsSource) = renameSetting(source)

    /**
     * Each call makes a new wrapper that holds no state of its own.
     */
    fun tableModel(): ListTableModel = ListTableModel()

    /** The rows of the table as the row actions see them. */
    inner class ListTableModel {
        /** The settings changed: the rows are built again from them, keeping the selected rows that remain. */
        fun fireChanged() {
            val table = panel.tableArea.jTable
            val rows = table.selectedRows
            refreshTable()
            // Rows past the new end are dropped, e.g. selection [2, 4] after shrinking to 4 rows
            // keeps [2].
            setSelectedRows(rows.filter { it < table.rowCount }.toIntArray())
        }
    }

    /**
     * Selection before an edit (undoData) and after it (redoData, null until updateSelectingCache
     * runs).
     */
    data class SelectingUndoCache(val undoData: IntArray, var redoData: IntArray?)

    // 選択状態とデータの編集をそれぞれの Undo に積む
    fun pushSelection() {
        /**
         * The edit is created here, before the caller changes anything.
         */
        val edit = PhysicsSettingSetEdit(sourceSet)
        val table = panel.tableArea.jTable
        val indices = table.selectedRows.copyOf()
        selectingCache = SelectingUndoCache(indices, null)
        /**
         * Undo or redo of this record only sets pendingSelectedRows; the selection is applied
         * later by the edit's change listener.
         */
        val undo = LambdaUndo(
            "physics group edit selecting undo",
            selectingCache!!,
            { pendingSelectedRows = it.undoData }, { pendingSelectedRows = it.redoData }
        )
        undoManager.addEdit(undo)
        editUndoManager.addEdit(edit)
        // Undo/Redo 後に表を作り直し、記録しておいた選択を復元する
        edit.addChangeListener {
            refreshTable()
            val rows = pendingSelectedRows ?: return@addChangeListener
            table.clearSelection()
            rows.forEach { table.addRowSelectionInterval(it, it) }
            // Drag state is reset so a drag cannot carry on across the rebuilt rows.
            panel.dragStartRow = -1
            panel.dragWriteValue = null
        }
    }

    /**
     * Stores the current selection as the redo data of the latest record; before any pushSelection
     * it does nothing.
     */
    fun updateSelectingCache() {
        val table = panel.tableArea.jTable
        selectingCache?.let { it.redoData = table.selectedRows.copyOf() }
    }

    private var selectingCache: SelectingUndoCache? = null

    /**
     * Selection undo runs first so pendingSelectedRows is set before the data undo reaches the
     * edit listener that reads it. Any Throwable is discarded, e.g. when there is nothing to undo;
     * if the first call throws, the second is skipped.
     */
    fun undo() {
        try {
            undoManager.undo()
            editUndoManager.undo()
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Same order and handling as undo: the selection record first, then the data edit.
     */
    fun redo() {
        try {
            undoManager.redo()
            editUndoManager.redo()
        } catch (ignore: Throwable) {
        }
    }

    companion object {

        /**
         * Header texts for the 8 model columns; the last, empty one belongs to the guid column
         * that resizeColumns hides.
         */
        val labels = arrayListOf(
            Messages.instance.translate("CUBI-1258"),
            Messages.instance.translate("CUB3-2681"),
            Messages.instance.translate("CUBI-1596"),
            Messages.instance.translate("CUB3-2682"),
            Messages.instance.translate("CUB3-2683"),
            Messages.instance.translate("CUB3-2684"),
            Messages.instance.translate("CUB3-1501"),
            ""
        )
        val classes = arrayListOf<Class<*>>(
            Boolean::class.java,
            Int::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            CPhysicsSettingsGuid::class.java
        )

        /**
         * Only column 0, the enable checkbox, stays editable.
         */
        val unEditableColumns = arrayOf(1, 2, 3, 4, 5, 6, 7)

        private val white: Color = Color.WHITE
        val matchColor: Color = FlatLaFCommon.theme.errorCellBackground()
        val partialColor: Color = FlatLaFCommon.theme.warningCellBackground()
        /**
         * Quoted html color, e.g. RGB (200, 0, 16) gives "#c80010" including the quote marks.
         */
        private val warningHex = FlatLaFCommon.theme.errorTextColor().let {
            String.format("\"#%1\$02x%2\$02x%3\$02x\"", it.red, it.green, it.blue)
        }
        private val linkColorHex = FlatLaFCommon.theme.warningTextColor().let {
            String.format("\"#%1\$02x%2\$02x%3\$02x\"", it.red, it.green, it.blue)
        }

        /**
         * Size handed to the dialog's show together with its bounds key.
         */
        private val dialogSize = CSize(1000, 600)

        private val helpUrl = LinkLabels.HelpUrls.instance.physicsHelpUrl()
    }
}
