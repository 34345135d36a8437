package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.CWidget
import com.telvifen.ui.swingImpl.UndoableTable
import javax.swing.JTable
import javax.swing.table.TableModel

/**
 * 表. Edits of its cells can be undone ([UndoableTable]); put it into a scroll pane to get the
 * column header.
 */
open class CTable() : CWidget() {

    /** 列幅の自動調整の仕方 */
    object TableResizeMode {
        enum class ResizeModeConstants(val swingValue: Int) {
            AUTO_RESIZE_OFF(JTable.AUTO_RESIZE_OFF),
            AUTO_RESIZE_NEXT_COLUMN(JTable.AUTO_RESIZE_NEXT_COLUMN),
            AUTO_RESIZE_SUBSEQUENT_COLUMNS(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS),
            AUTO_RESIZE_LAST_COLUMN(JTable.AUTO_RESIZE_LAST_COLUMN),
            AUTO_RESIZE_ALL_COLUMNS(JTable.AUTO_RESIZE_ALL_COLUMNS)
        }
    }

    @HideInInspector
    val jTable: UndoableTable
        @JvmName("jTableValue") get() = jComponent as UndoableTable

    fun getJTable(): UndoableTable = jTable

    /**
     * Runs before the body of the model constructor, so jTable exists when dataModel is assigned
     * there.
     */
    init {
        jComponent = UndoableTable()
    }

    /** [model] を表示する表 */
    constructor(model: TableModel) : this() {
        dataModel = model
    }

    /** 表のモデル */
    var dataModel: TableModel
        get() = jTable.model
        set(v) {
            jTable.model = v
        }

    @JvmName("getDataModelValue")
    fun getDataModel(): TableModel = dataModel

    @JvmName("setDataModelValue")
    fun setDataModel(v: TableModel) {
        dataModel = v
    }

    /** セルの値 (by model row and column) */
    fun getValueAt(row: Int, column: Int): Any? = dataModel.getValueAt(row, column)

    /** セルの値を設定する (by model row and column) */
    fun setValueAt(value: Any?, row: Int, column: Int) {
        dataModel.setValueAt(value, row, column)
    }

    fun setAutoResizeMode(mode: TableResizeMode.ResizeModeConstants) {
        jTable.autoResizeMode = mode.swingValue
    }

    /** セルを矩形に選べるか (else whole rows are selected) */
    var isRectangularSelectable: Boolean
        get() = jTable.cellSelectionEnabled
        set(v) {
            // JTable.setCellSelectionEnabled(false) also turns off row and column selection, so
            // row selection is turned back on here.
            jTable.cellSelectionEnabled = v
            if (!v) jTable.rowSelectionAllowed = true
        }

    /** [isRectangularSelectable] */
    @set:JvmName("setRectangularSelectable_")
    var rectangularSelectable: Boolean
        get() = isRectangularSelectable
        set(v) {
            isRectangularSelectable = v
        }

    @JvmName("setRectangularSelectableValue")
    fun setRectangularSelectable(v: Boolean) {
        isRectangularSelectable = v
    }

    /** 行単位で選べるか */
    var isRowSelectionAllowed: Boolean
        get() = jTable.rowSelectionAllowed
        set(v) {
            jTable.rowSelectionAllowed = v
        }

    @JvmName("setRowSelectionAllowedValue")
    fun setRowSelectionAllowed(v: Boolean) {
        isRowSelectionAllowed = v
    }

    /** 列単位で選べるか */
    fun setColumnSelectionAllowed(v: Boolean) {
        jTable.columnSelectionAllowed = v
    }

    /** 列を入れ替えられるか (by dragging the header) */
    var reorderingAllowed: Boolean
        get() = jTable.tableHeader?.reorderingAllowed ?: false
        set(v) {
            // Without a header nothing is set, and the getter reports false.
            jTable.tableHeader?.reorderingAllowed = v
        }

    /**
     * セルの大きさを内容に合わせる: each column gets the width of its widest cell or header
     * (columns whose maximum width is 0 stay hidden), each row the height of its tallest cell.
     */
    fun adjustCellSize() {
        val t = jTable
        // Adds 6 pixels beyond the column margin, for example margin 1 gives 7 extra pixels per
        // column.
        val margin = t.columnModel.columnMargin + 6
        for (c in 0 until t.columnCount) {
            val column = t.columnModel.getColumn(c)
            // Hidden columns keep their width of 0.
            if (column.maxWidth == 0) continue
            // Row -1 renders the header cell; a column without its own renderer uses the header's
            // default.
            val header = (column.headerRenderer ?: t.tableHeader?.defaultRenderer)
                ?.getTableCellRendererComponent(t, column.headerValue, false, false, -1, c)
            var width = header?.preferredSize?.width ?: 0
            for (r in 0 until t.rowCount) {
                val cell = t.prepareRenderer(t.getCellRenderer(r, c), r, c)
                width = maxOf(width, cell.preferredSize.width)
            }
            column.preferredWidth = width + margin
        }
        for (r in 0 until t.rowCount) {
            // Rows start at the table's default height, so they never shrink below it.
            var height = t.rowHeight
            for (c in 0 until t.columnCount) {
                height = maxOf(height, t.prepareRenderer(t.getCellRenderer(r, c), r, c).preferredSize.height)
            }
            // Rows whose height already fits are left alone, so unchanged rows cause no resize.
            if (height != t.getRowHeight(r)) t.setRowHeight(r, height)
        }
    }

    /** Puts [values] (row by row) in place of the cells of the table's [CSimpleTableModel]; the columns are built again. */
    fun setData(values: List<*>) {
        // Throws ClassCastException when the model is not a CSimpleTableModel.
        val model = dataModel as CSimpleTableModel
        model.values.clear()
        model.values.addAll(values)
        model.fireTableStructureChanged()
    }
}
