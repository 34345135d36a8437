package jp.lanlanex.ui.layout

/**
 * 行単位で書式を指定するレイアウト (see [FormLayout] for the format).
 *
 * @param prefWidth 推奨幅 (0: from the rows)
 * @param prefHeight 推奨高さ (0: from the rows)
 */
class RowLayout @JvmOverloads constructor(prefWidth: Int = 0, prefHeight: Int = 0) : FormLayout(prefWidth, prefHeight) {

    /** 以降の行の列の書式 */
    fun setColumns(spec: String) = applyFormat(spec)

    /** [setColumns] */
    fun row(spec: String) = applyFormat(spec)

    /** 改行 (twice in a row leaves a blank line) */
    fun newLine() = endRow()

    /** [newLine] */
    fun flush() = endRow()

    /** 改行して [size] ピクセル空ける */
    fun addGap(size: Int) = gap(size)

    /** [addGap] */
    fun space(size: Int) = gap(size)
}
