package jp.lanlanex.ui.layout

/**
 * 列の書式を指定して並べるレイアウト (see [FormLayout] for the format).
 *
 * @param prefWidth 推奨幅 (0: from the rows)
 * @param prefHeight 推奨高さ (0: from the rows)
 */
class ColumnLayout @JvmOverloads constructor(prefWidth: Int = 0, prefHeight: Int = 0) : FormLayout(prefWidth, prefHeight) {

    /** 以降の行の書式 */
    fun setFormat(spec: String) = applyFormat(spec)

    /** 改行して [size] ピクセル空ける */
    fun addGap(size: Int) = gap(size)
}
