/*
 * Shows the audio parameters of a motion-sync mapping setting as an editable Swing table and
 * writes the user's edits back to those parameters. buildRows flattens each parameter into six
 * cells, setupTable installs a new model, renderer and scale editor over those rows, and refresh
 * repeats both steps whenever the setting changes. The model's setValueAt is where changes to the
 * enabled flag and the scale reach the parameter, record undo, reapply the preset selection and
 * save. Mouse handlers add press-and-drag toggling of the enabled column, sharing pendingEnabled
 * and pressedRow between press, drag and release.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.component

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncContext
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.SlidableFloatCellEditor
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller.MotionSyncUndoRecorder
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.SelectedIdsOfComboBox
import com.telvifen.cubism.doc.model.motionSync.MotionSyncMappingSetting
import com.telvifen.cubism.doc.model.motionSync.data.SyncAudioParam
import com.telvifen.type.CCursor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.util.CursorFactory
import com.telvifen.util.image2.CursorType
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

/**
 * オーディオパラメータを管理するテーブル
 */
class AudioFeatureTable(val panel: MotionSyncContext) : AbstractTable() {
    /**
     * テーブル
     */

    private val table: CTable = createTable(panel.motionSyncSetting?.mapping)

    // ドラッグで一括設定する有効値と、押下を開始した行
    private var pendingEnabled: Boolean? = null
    /**
     * -1 means no press on the enabled column is in progress; pendingEnabled is null at the same
     * times, and commitPendingEdit resets both together.
     */
    private var pressedRow: Int = -1

    override fun getTable(): CTable {
        return this.table
    }

    /**
     * 表示する列の番号を返す。
     */
    override fun getColumnIndices(): Array<Int> {
        return COLUMN_INDICES
    }

    /**
     * テーブルのカラム定義名を返す。
     */
    override fun getColumnKey(column: Int): String? {
        // Keys exist only for the four shown columns 0 to 3; the hidden min and max columns fall
        // back to the parent class.
        return when (column) {
            0 -> "AudioFeatureTable.Key.table.col.ENABLED"
            1 -> "AudioFeatureTable.Key.table.col.INDEX"
            2 -> "AudioFeatureTable.Key.table.col.ID"
            3 -> "AudioFeatureTable.Key.table.col.SCALE"
            else -> super.getColumnKey(column)
        }
    }

    /**
     * テーブルをリフレッシュする
     */
    fun refresh(setting: MotionSyncMappingSetting?) {
        // Each call builds a new model bound to the given setting, so edits made after a refresh
        // go to that setting's parameters.
        val rows = buildRows(setting)
        setupTable(table, rows, setting)
    }

    /**
     * 表の設定を行う。
     * */
    private fun setupTable(table: CTable, rows: ArrayList<Any?>, setting: MotionSyncMappingSetting?) {
        // 列幅を保存する(A)
        val savedColumnWidths = AbstractTable.saveColumnWidths(table.jTable.columnModel)

        // The rows list is flat and is read as six cells per row, in the order of COLUMN_TITLES.
        table.setDataModel(object : CSimpleTableModel(rows, COLUMN_TITLES, COLUMN_TYPES) {
            override fun setValueAt(value: Any?, row: Int, column: Int) {
                try {
                    // Writes to columns 1, 2, 4 and 5 are dropped here, even when isCellEditable
                    // would allow them because no setting was given.
                    if (column !in unEditableColumns) {
                        val audioParam = if (setting != null) {
                            // The ID in column 2 is the key back to the parameter; if none
                            // matches, first throws and the catch below ends the edit. With a null
                            // setting audioParam is null, so only the cell changes and nothing is
                            // recorded or saved.
                            val audioId = getValueAt(row, 2) as String
                            setting.audioParameters.first { it.audioId == audioId }
                        } else null

                        when (column) {
                            0 -> {
                                val enabled = value as Boolean
                                val strId = super.getValueAt(row, 2) as? String
                                // The row with the fixed audio ID keeps its enabled value;
                                // isCellEditable blocks the same cell.
                                if (strId == MotionSyncMappingSetting.fixedAudioId()) return
                                super.setValueAt(enabled, row, column)
                                // Undo, reselection and saving happen only when the value differs
                                // from the parameter, so writing the same value again, as drag and
                                // release do, changes only the cell.
                                if (audioParam?.enabled != enabled) {
                                    MotionSyncUndoRecorder.recordUndos(panel.switchMap)
                                    audioParam?.enabled = enabled
                                    val req = SelectedIdsOfComboBox(
                                        panel.selectedIds.sourceId,
                                        panel.selectedIds.typeId,
                                        null,
                                        panel.selectedIds.audioId
                                    )
                                    // Reapplies the current selection, with its third slot set to
                                    // null, before the setting is saved.
                                    panel.presetPanel.applySelection(req)
                                    panel.save()
                                }
                            }

                            3 -> {
                                // Accepts a Float from the editor or a numeric String; any other
                                // value returns without change, and an unparsable string throws
                                // into the catch below.
                                val newValue = (value as? Float) ?: (value as? String)?.toFloat() ?: return

                                // The normalized value goes into both the cell and the parameter,
                                // so the comparison below is made against the normalized form.
                                val strScale = SyncAudioParam.normalizeScale(newValue)

                                super.setValueAt(strScale, row, column)
                                if (audioParam?.scale != strScale) {
                                    MotionSyncUndoRecorder.recordUndos(panel.switchMap)
                                    audioParam?.scale = strScale
                                    val req = SelectedIdsOfComboBox(
                                        panel.selectedIds.sourceId,
                                        panel.selectedIds.typeId,
                                        null,
                                        panel.selectedIds.audioId
                                    )
                                    panel.presetPanel.applySelection(req)
                                    panel.save()
                                }
                            }
                            else -> super.setValueAt(value, row, column)
                        }
                    }
                } catch (_: Exception) {
                }
            }

            override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
                // Columns in unEditabledColumns, which is assigned below only when a setting
                // exists, and rows in unEditabledRows are read-only.
                unEditabledColumns?.run {
                    for (column in this) {
                        if (columnIndex == column) {
                            return false
                        }
                    }
                }
                unEditabledRows?.run {
                    for (row in this) {
                        if (rowIndex == row) {
                            return false
                        }
                    }
                }
                // The enabled checkbox of the fixed audio ID row can never be edited.
                if (columnIndex == 0) {
                    val rowId = table.dataModel.getValueAt(rowIndex, 2)
                    if (rowId == MotionSyncMappingSetting.fixedAudioId()) {
                        return false
                    }
                }
                return true
            }
        }.apply {
            // With no setting, unEditabledColumns is left as the parent model has it, and only the
            // row and fixed-ID checks apply.
            if (setting != null) {
                unEditabledColumns = unEditableColumns
            }
        })

        // getColumn takes a view index; 3 is also the scale's model index because column
        // reordering is turned off and the hidden columns come last. The trailing lambda returns
        // focus to the table when the editor calls it.
        table.jTable.columnModel.getColumn(3).cellEditor =
            SlidableFloatCellEditor(0.1f, 10.0f, 1, 0.1f) {

                table.jTable.requestFocus()
            }
        table.jTable.setDefaultRenderer(Any::class.java, object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable?,
                value: Any?,
                isSelected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
            ): Component {
                val component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
                if (!component.isEnabled) {
                    component.foreground = DISABLED_FOREGROUND
                } else {
                    component.foreground = ENABLED_FOREGROUND
                }
                // The number and ID columns are always drawn in the disabled color, whatever the
                // component's enabled state.
                when (column) {
                    1, 2 -> {
                        component.foreground = DISABLED_FOREGROUND
                    }
                }
                return component
            }
        })
        var column = 0
        val len = HIDDEN_COLUMN.size
        while (column < len) {
            // Columns 4 and 5 are squeezed to zero width, so min and max stay in the model without
            // being seen.
            table.jTable.columnModel.getColumn(HIDDEN_COLUMN[column]).minWidth = 0
            table.jTable.columnModel.getColumn(HIDDEN_COLUMN[column]).maxWidth = 0
            column += 1
        }

        // 保存していた列幅を復元する(A)
        AbstractTable.restoreColumnWidths(table.jTable.columnModel, savedColumnWidths)
        table.jTable.doLayout()
    }

    private fun commitPendingEdit() {
        // Acts only when a press landed on the enabled column: it writes the pending value to the
        // pressed row once more, then refreshes the preset selection and the mapping pane.
        if (pressedRow != -1 && pendingEnabled != null) {
            table.setValueAt(pendingEnabled!!, pressedRow, 0)
            panel.presetPanel.refreshSelection(panel.selectedIds)
            panel.tabbedSettingPane.updateMappingPaneUI()
        }

        // The reset runs on every release, whether or not anything was committed.
        pressedRow = -1
        pendingEnabled = null
    }

    /**
     * オーディオパラメータテーブルを作成する
     */
    private fun createTable(setting: MotionSyncMappingSetting?): CTable {
        // Runs from the table field's initializer; the listeners below read pendingEnabled and
        // pressedRow only when mouse events arrive later.
        val rows = buildRows(setting)
        val table = CTable()
        setupTable(table, rows, setting)

        /**
         * マウスが押されたときの動作を設定する
         */
        table.setOnMousePressed { e ->
            val coord = e.position.jpoint
            val row = table.jTable.rowAtPoint(coord)
            val column = table.jTable.columnAtPoint(coord)
            if (row != -1 && column == 0) {
                val value = table.getValueAt(row, 0) as Boolean
                // Any edit the cell editor began on this cell is cancelled before the flipped
                // value is written directly.
                table.jTable.getCellEditor(row, column).cancelCellEditing()
                // The flipped value becomes the one spread over dragged rows; pressing a checked
                // row makes false the pending value.
                pendingEnabled = !value
                table.setValueAt(pendingEnabled!!, row, 0)
                pressedRow = row
                table.repaint()
            }
        }
        /**
         * マウスが離されたときの動作を設定する
         */
        table.setOnMouseReleased { e ->
            commitPendingEdit()
        }

        /**
         * マウスがドラッグされた場合の動作を設定する
         */
        table.setOnMouseDragged { e ->
            val coord = e.position.jpoint
            val row = table.jTable.rowAtPoint(coord)
            // Drags that did not start with a press on the enabled column are ignored.
            if (pendingEnabled == null) return@setOnMouseDragged
            if (row != -1 && pressedRow != -1) {
                // The range runs from the smaller to the larger row. Pressing row 2 and dragging
                // to row 5 sets rows 2 to 5; dragging back to row 3 then sets rows 2 to 3, and
                // rows 4 and 5 keep the value already written.
                val s = if (pressedRow < row) pressedRow else row
                val e = if (pressedRow > row) pressedRow else row
                for (i in s..e) {
                    table.setValueAt(pendingEnabled!!, i, 0)
                }
                table.repaint()
            }
        }
        /**
         * マウスが移動した場合の動作を設定する
         */
        table.setOnMouseMoved { e ->
            val coord = e.position.jpoint
            // The view column is converted to a model index so the slider cursor appears only over
            // the scale column.
            val column = table.jTable.convertColumnIndexToModel(table.jTable.columnAtPoint(coord))
            val cursor = if (column == 3) {
                CursorFactory.createCursor(CursorType.Slider)
            } else {
                CCursor.defaultCursor()
            }
            table.cursor = cursor
        }

        // Fixed column order keeps view indices equal to the model indices used by the renderer
        // and the scale editor.
        table.jTable.tableHeader.reorderingAllowed = false
        table.jTable.columnModel.columnMargin = 5
        table.isRowSelectionAllowed = true

        return table
    }

    /**
     * 表で使用する配列を用意する
     */
    private fun buildRows(setting: MotionSyncMappingSetting?): ArrayList<Any?> {
        // A null setting or an empty parameter list yields an empty list and therefore an empty
        // table.
        val audioParameters = setting?.audioParameters
        val rows = ArrayList<Any?>()
        if (audioParameters != null) {
            for ((i, param) in audioParameters.withIndex()) {
                rows.add(param.enabled)
                rows.add(i + 1)
                rows.add(param.audioId)
                rows.add(param.scale)
                // min and max must be non-null, or the !! throws NullPointerException while the
                // rows are built.
                rows.add(param.min!!)
                rows.add(param.max!!)
            }
        }
        return rows
    }

    companion object {
        /**
         * カラム名
         */
        private val COLUMN_TITLES: ArrayList<String> = arrayListOf(
            Messages.translate("CUBI-1258"),// 有効
            "No", // 連番
            Messages.translate("CUB3-3489"),// ID
            Messages.translate("COR3-0289"),// スケール
            Messages.translate("CUBI-0931"),// 最小値
            Messages.translate("CUBI-0932") // 最大値
        )

        /**
         * テーブル列の型
         */
        val COLUMN_TYPES: ArrayList<Class<*>> = arrayListOf(
            Boolean::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
            String::class.java,
            Float::class.javaPrimitiveType!!,
            Float::class.javaPrimitiveType!!,
            Float::class.javaPrimitiveType!!
        )

        /**
         * 編集不能な列を定義する
         */
        private val unEditableColumns: Array<Int> = arrayOf(1, 2, 4, 5)
        /**
         * These columns stay in the model but are shown at zero width by setupTable.
         */
        private val HIDDEN_COLUMN: Array<Int> = arrayOf(4,5)


        /**
         * 表示する列
         */
        private val COLUMN_INDICES: Array<Int> = arrayOf(0, 1, 2, 3)

        /**
         * Both colors are read from the theme once, when the companion object is initialized.
         */
        private val ENABLED_FOREGROUND = FlatLaFCommon.getTheme().textColor()
        private val DISABLED_FOREGROUND = FlatLaFCommon.getTheme().disabledTextColor()

    }
}
