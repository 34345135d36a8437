/*
 * A dialog for editing a parameter bookmark's title and the set of parameter ids it holds. The
 * table is built from the float attributes of the holder's key parameter, one row per parameter: a
 * checkbox, a display name and a hidden id column that the renderers and the result read back.
 * Press, drag and release handlers share pendingValue and anchorRow so that one press-and-drag
 * sets a whole run of checkboxes. OK is enabled only while at least one row is checked and the
 * title is not blank. Accepting writes the title and the checked ids back to the adapter and sets
 * changed.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.ui

import app.text.msg
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.toParameterId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyObject
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.type.CInsets
import com.telvifen.type.CSize
import com.telvifen.type.replaceAll
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.window.AppDialog
import com.telvifen.util.MathUtil
import com.telvifen.util.toArrayList
import java.awt.Color
import java.awt.Component
import java.awt.Window
import javax.swing.JCheckBox
import javax.swing.JTable
import javax.swing.border.EmptyBorder
import javax.swing.plaf.UIResource
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer

class ParameterBookmarkEditWindow(
    window: Window,
    private val adapter: CustomListKeyObject,
    private val holder: IParameterBookmarkHolder,
) : AppDialog(window) {

    private val titleLabel = CLabel(msg("CUB3-0745")).also {
        it.toolTipText = msg("CUB3-3272")
    }
    /**
     * Starts with the adapter's current title, which is only overwritten when OK is accepted.
     */
    private val titleField = CTextField(
        adapter.title,
    )

    /**
     * Drag state: the value being painted across rows and the row the press started on; both are
     * cleared on release.
     */
    private var pendingValue: Boolean? = null
    private var anchorRow: Int = -1

    private val table = CTable().also { table ->
        val keyParam = holder.keyParam ?: return@also
        val idList = keyParam.attrList?.filterIsInstance<CMvAttrF>()
            ?.mapNotNull {
                it.id.toParameterId()
            } ?: return@also

        // Each parameter adds three flat cells in column order: checked flag, display name, id.
        // Ids missing from the model's parameter source set are skipped, so the name and id
        // lookups always find a source.
        val rowValue = idList.filter { holder.modelSource.parameterSourceSet[it] != null }.flatMap {
            listOf(
                adapter.paramIdList.any { aIt -> aIt == it },
                holder.modelSource.parameterSourceSet[it]!!.nameOrShortIdString,
                holder.modelSource.parameterSourceSet[it]!!.id,
            )
        }.toArrayList()

        // The third header is empty because that column is removed from view below.
        val columnName = arrayListOf(
            msg("CUBI-0548"), msg("CUBI-1553"), ""
        )

        val simpleTableModel = CSimpleTableModel(
            rowValue,
            columnName,
            arrayListOf(
                Boolean::class.java,
                String::class.java,
                CParameterId::class.java,
            ),
        )

        // Keeps the name column read-only.
        simpleTableModel.setUnEditabledColumns(arrayOf(1))

        table.setDataModel(simpleTableModel)

        // Removes the id column only from the view's column model; the data model still holds it
        // at index 2, which the renderers and getCheckedParamIds read.
        table.jTable.columnModel.removeColumn(table.jTable.columnModel.getColumn(2))

        val font = table.jTable.font
        val fontMetrics = table.jTable.getFontMetrics(font)
        // Sizes the checkbox column to its header text, e.g. a 40 px header gives a minimum of 40
        // and a maximum of 50.
        val greeWidth = fontMetrics.stringWidth(table.dataModel.getColumnName(0))
        table.jTable.columnModel.getColumn(0).maxWidth = greeWidth + 10
        table.jTable.columnModel.getColumn(0).minWidth = greeWidth

        table.jTable.cellSelectionEnabled = false

        table.jTable.setDefaultRenderer(Boolean::class.java, CheckBoxCellRenderer())

        table.jTable.setDefaultRenderer(String::class.java, ColoredCellRenderer())

        // Pressing toggles the row's checkbox; dragging then applies that value to every row between.
        table.setOnMousePressed { mouseEvent ->
            val row = table.jTable.rowAtPoint(mouseEvent.point.jpoint)
            if (row != -1) {
                // Column 0 stays at the same index whether it is read by view or model index,
                // since only column 2 was removed.
                val oldValue = table.getValueAt(row,0) as Boolean
                pendingValue = !oldValue
                // Cancels any open checkbox edit so that it does not commit its own value over the
                // one set on the next line.
                table.jTable.getDefaultEditor(Boolean::class.java).cancelCellEditing()
                table.setValueAt(pendingValue!!, row, 0)
                anchorRow = row
                table.repaint()
            }
        }

        table.setOnMouseReleased {
            anchorRow = -1
            pendingValue = null
        }

        table.setOnMouseDragged { mouseEvent ->
            val curRow = table.jTable.rowAtPoint(mouseEvent.point.jpoint)
            // A press outside any row leaves pendingValue null, so the drag does nothing.
            if (pendingValue == null) return@setOnMouseDragged
            if (curRow != -1 && anchorRow != -1) {
                // Fills the whole range between the anchor and the current row in either
                // direction, e.g. anchor 5 and current 2 set rows 2 to 5. Rows left behind when
                // the drag moves back keep the value.
                val min = MathUtil.min(anchorRow, curRow)
                val max = MathUtil.max(anchorRow, curRow)
                for (it in min..max) {
                    table.setValueAt(pendingValue!!, it, 0)
                }
                table.repaint()
            }
        }
    }

    private val selectAllButton = CButton(msg("CUB3-1577"), f = {
        val isAllSelected = (0 until table.jTable.rowCount).any {
            table.getValueAt(it, 0) == true
        }
        val targetState = !isAllSelected
        for (i in 0 until table.jTable.rowCount) {
            table.setValueAt(targetState, i, 0)
        }
        table.repaint()
    })

    private val scrollPane = CScrollPane()
    init {
        setTitle(msg("CUB3-3273"))
        setOkEnabledCondition {
            // The ids are checked first, so with no ids checked the title label's enabled state is
            // left as it was.
            if (getCheckedParamIds().isEmpty()) {
                getOkButton()?.toolTipText = msg("CUB3-3274")
                return@setOkEnabledCondition false
            }
            if (titleField.text.isBlank()) {
                getOkButton()?.toolTipText = msg("CUB3-3275")
                // Greys the title label as a hint that the title is what is missing.
                titleLabel.isEnabled = false
                return@setOkEnabledCondition false
            }
            titleLabel.isEnabled = true
            getOkButton()?.toolTipText = null
            return@setOkEnabledCondition true
        }

        addWidget()
        setCloseCondition()
        setOkCondition {
            adapter.title = titleField.text
            val paramIdList = getCheckedParamIds()
            // Replaces the adapter's list in place with the checked ids, in table row order.
            adapter.paramIdList.replaceAll(paramIdList)
            changed = true
            true
        }
        // Sets a fixed 300 by 500 dialog size once the dialog has been built and shown.
        getDialogWindow().setSize(CSize(300, 500))
    }

    private fun getCheckedParamIds(): List<CParameterId> {
        // Reads from the data model rather than the view, because column 2 is only reachable
        // there.
        return (0 until table.dataModel.rowCount).mapNotNull { row ->
            val isSelected = table.dataModel.getValueAt(row, 0) as Boolean
            if (isSelected) {
                table.dataModel.getValueAt(row, 2) as CParameterId
            } else null
        }
    }

    private fun addWidget() {
        mainWidget = CBorderPane().also {
            it.top = CVBox().apply {
                +CBorderPane().also { borderPane ->
                    borderPane.left = CHBox().apply {
                        +titleLabel
                        +CSpacer()
                    }
                    borderPane.center = titleField
                }
                +CSpacer()
                +CHBox().apply {
                    +selectAllButton
                }
                +CSpacer()
            }
            it.center = scrollPane.apply {
                +table
            }
            it.margin = CInsets(10)
        }
        // Called from init before the close condition, OK condition and size are set.
        show()
    }

    inner class CheckBoxCellRenderer: JCheckBox(), TableCellRenderer, UIResource {

        private val emptyBorder = EmptyBorder(1, 1, 1, 1)

        init {
            horizontalAlignment = CENTER
            isBorderPainted = true
        }

        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {

            // Looks up the row's id in hidden model column 2 to colour the checkbox cell like the
            // rest of its row.
            val color = table.model.getValueAt(
                row,
                2
            ) as CParameterId

            background = colorOf(color)

            // Greys the checkbox when its cell is not editable; a null value shows as unchecked.
            this.isEnabled = table.isCellEditable(row, column)
            this.isSelected = (value != null && value as Boolean)
            this.border = emptyBorder
            return this
        }
    }

    private fun colorOf(id: CParameterId): Color {
        // An id missing from the source set passes null to toDisplayColor.
        val source = holder.modelSource.parameterSourceSet[id]
        return PaletteColors.toDisplayColor(
            source?.visibilityColorAlpha20
        ).jColor
    }

    inner class ColoredCellRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            val component =
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
            // Without a table the row id cannot be read, so the default component is returned
            // uncoloured.
            if (table == null) {
                return component
            }

            val id = table.model.getValueAt(
                row,
                2
            ) as CParameterId

            // Gives the name cell the same per-parameter colour as the checkbox cell, whether or
            // not the row is selected.
            component.background = colorOf(id)

            return component
        }
    }

    /**
     * Set to true by the OK condition after the title and ids are written to the adapter.
     */
    var changed = false

    companion object
}
