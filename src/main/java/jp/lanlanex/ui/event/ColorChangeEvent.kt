package jp.lanlanex.ui.event

/**
 * 色が変わったことを伝えるイベント.
 *
 * @param source イベントの発生元
 * @param value 新しい色 (a com.telvifen.type.CColor)
 * @param isAltDown whether Alt was held for the change
 */
class ColorChangeEvent(
    val source: Any?,
    val value: Any?,
    val isAltDown: Boolean = false
) {
    /** [value] under the other name some listeners read. */
    val event: Any?
        get() = value
}
