package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import java.awt.GridLayout

/**
 * 子要素を格子状に並べるPane. Children fill the cells row by row in the order added; every cell
 * has the same size.
 *
 * @param cols 列の数
 * @param rows 行の数 (0: as many as the children need)
 */
open class CGridPane(cols: Int = 1, rows: Int = 0, vararg children: CWidget) : CAbstractPane() {

    /**
     * GridLayout takes rows first. While rows is nonzero it derives the column count from rows and
     * the number of children, and cols is ignored. Rows and cols both 0 throws
     * IllegalArgumentException.
     */
    private val gridLayout = GridLayout(rows, cols)

    init {
        jPanel.layout = gridLayout
        children.forEach { add(it) }
    }

    /** 列の数 */
    var cols: Int
        get() = gridLayout.columns
        set(v) {
            gridLayout.columns = v
            revalidate()
        }

    /**
     * The property setter already has the JVM name setCols, so this function gets another JVM name
     * to avoid the clash. The same applies to setRows, setHgap and setVgap.
     */
    @JvmName("setColsValue")
    fun setCols(v: Int) {
        cols = v
    }

    /** 行の数 */
    var rows: Int
        get() = gridLayout.rows
        set(v) {
            gridLayout.rows = v
            revalidate()
        }

    @JvmName("setRowsValue")
    fun setRows(v: Int) {
        rows = v
    }

    /** 列の間隔 */
    var hgap: Int
        get() = gridLayout.hgap
        set(v) {
            gridLayout.hgap = v
            revalidate()
        }

    @JvmName("setHgapValue")
    fun setHgap(v: Int) {
        hgap = v
    }

    /** 行の間隔 */
    var vgap: Int
        get() = gridLayout.vgap
        set(v) {
            gridLayout.vgap = v
            revalidate()
        }

    @JvmName("setVgapValue")
    fun setVgap(v: Int) {
        vgap = v
    }
}
