package jp.lanlanex.ui.layout

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager2

/**
 * 書式で列を決める行単位のレイアウト (the common part of [RowLayout] and [ColumnLayout]).
 *
 * Components go into rows from top to bottom. The format of a row lists its columns, separated by
 * commas or spaces: a plain number is an empty gap of that many pixels, `[n]` a cell n pixels
 * wide, `[pref]` a cell as wide as its component's preferred width and `[n%]` a cell taking n
 * percent of the width the other columns leave. Each added component fills the next cell; when
 * the row has no free cell a new row starts with the current format. Rows are as high as their
 * highest component.
 *
 * @param prefWidth 推奨幅 (0: from the rows)
 * @param prefHeight 推奨高さ (0: from the rows)
 */
abstract class FormLayout(private val prefWidth: Int, private val prefHeight: Int) : LayoutManager2 {

    /**
     * A gap takes no component. Fixed, pref and percent columns are cells.
     */
    private sealed class Column {
        class Gap(val size: Int) : Column()
        class Fixed(val size: Int) : Column()
        object Pref : Column()
        class Percent(val percent: Int) : Column()
    }

    private class Row(val columns: List<Column>, val gapBefore: Int) {
        val components = ArrayList<Component>()
        /**
         * Only cells count towards a full row, because gaps hold nothing.
         */
        val cellCount: Int get() = columns.count { it !is Column.Gap }
    }

    /**
     * Until a format is set, each row is one cell filling the whole width.
     */
    private var format: List<Column> = parse("[100%]")
    private val rows = ArrayList<Row>()
    private var current: Row? = null
    /**
     * This is added above the next row started, or to the preferred height when no row follows.
     */
    private var pendingGap = 0

    /** 以降の行の書式 */
    protected fun applyFormat(spec: String) {
        format = parse(spec)
    }

    /** 今の行を閉じて、[size] ピクセル空ける */
    protected fun gap(size: Int) {
        // Gaps add up. Two calls before the next component leave their sum above the next row.
        current = null
        pendingGap += size
    }

    /** 今の行を閉じる. Closing when no row is open leaves a blank line. */
    protected fun endRow() {
        // When no row is open, a blank line of BLANK_LINE pixels is added instead.
        if (current == null) pendingGap += BLANK_LINE else current = null
    }

    /**
     * Tokens may be separated by commas or spaces. A token that is not a number throws
     * NumberFormatException.
     */
    private fun parse(spec: String): List<Column> =
        spec.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }.map { token ->
            if (token.startsWith("[") && token.endsWith("]")) {
                val inner = token.substring(1, token.length - 1).trim()
                when {
                    inner.equals("pref", true) -> Column.Pref
                    inner.endsWith("%") -> Column.Percent(inner.dropLast(1).trim().toInt())
                    else -> Column.Fixed(inner.toInt())
                }
            } else {
                Column.Gap(token.toInt())
            }
        }

    override fun addLayoutComponent(comp: Component, constraints: Any?) {
        var row = current
        // A new row keeps the format set at that moment. A later format leaves existing rows as
        // they are.
        if (row == null || row.components.size >= row.cellCount) {
            // The pending gap goes to this row only and is then reset.
            row = Row(format, pendingGap)
            pendingGap = 0
            rows.add(row)
            current = row
        }
        row.components.add(comp)
    }

    override fun addLayoutComponent(name: String?, comp: Component) = addLayoutComponent(comp, null)

    override fun removeLayoutComponent(comp: Component) {
        // The row stays. Later components of that row move one cell forward.
        rows.forEach { it.components.remove(comp) }
    }

    /**
     * Hidden components do not count, so a row of only hidden ones is zero high.
     */
    private fun rowHeight(row: Row): Int = row.components.filter { it.isVisible }.maxOfOrNull { it.preferredSize.height } ?: 0

    /** Widths of the cells of [row] for a total width of [width]. */
    private fun cellWidths(row: Row, width: Int): List<Int> {
        var fixed = 0
        var cell = 0
        for (column in row.columns) {
            when (column) {
                is Column.Gap -> fixed += column.size
                is Column.Fixed -> { fixed += column.size; cell++ }
                is Column.Pref -> { fixed += row.components.getOrNull(cell)?.preferredSize?.width ?: 0; cell++ }
                is Column.Percent -> cell++
            }
        }
        // Never negative: when the fixed parts exceed the width, percent cells get zero.
        val rest = maxOf(0, width - fixed)
        val widths = ArrayList<Int>()
        cell = 0
        for (column in row.columns) {
            when (column) {
                is Column.Gap -> {}
                is Column.Fixed -> widths.add(column.size)
                is Column.Pref -> widths.add(row.components.getOrNull(cell)?.preferredSize?.width ?: 0)
                is Column.Percent -> widths.add(rest * column.percent / 100)
            }
            if (column !is Column.Gap) cell++
        }
        return widths
    }

    override fun layoutContainer(parent: Container) {
        val insets = parent.insets
        val width = parent.width - insets.left - insets.right
        var y = insets.top
        for (row in rows) {
            // There is no space between rows other than the gaps set with gap() and endRow().
            y += row.gapBefore
            val height = rowHeight(row)
            val widths = cellWidths(row, width)
            var x = insets.left
            var cell = 0
            for (column in row.columns) {
                if (column is Column.Gap) {
                    x += column.size
                    continue
                }
                val w = widths[cell]
                // A cell without a component still takes its width. A hidden component still gets
                // bounds and keeps its cell.
                row.components.getOrNull(cell)?.setBounds(x, y, w, height)
                x += w
                cell++
            }
            y += height
        }
    }

    override fun preferredLayoutSize(parent: Container): Dimension {
        var width = 0
        var height = 0
        for (row in rows) {
            height += row.gapBefore + rowHeight(row)
            // Width 0 gives percent cells zero, so only gap, fixed and pref columns count here.
            width = maxOf(width, cellWidths(row, 0).sum() + row.columns.sumOf { if (it is Column.Gap) it.size else 0 })
        }
        // A gap or blank line after the last row still adds to the preferred height.
        height += pendingGap
        val insets = parent.insets
        return Dimension(
            (if (prefWidth > 0) prefWidth else width) + insets.left + insets.right,
            (if (prefHeight > 0) prefHeight else height) + insets.top + insets.bottom
        )
    }

    override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)

    override fun maximumLayoutSize(target: Container): Dimension = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)

    override fun getLayoutAlignmentX(target: Container): Float = 0f

    override fun getLayoutAlignmentY(target: Container): Float = 0f

    override fun invalidateLayout(target: Container) {}

    private companion object {
        /** Height of an empty line */
        const val BLANK_LINE = 10
    }
}
