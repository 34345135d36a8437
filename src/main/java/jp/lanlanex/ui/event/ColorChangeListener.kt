/*
 * Single-method listener, so a Kotlin lambda can stand for it.
 */
package jp.lanlanex.ui.event

/**
 * 色の変更を受け取るリスナー
 */
fun interface ColorChangeListener {
    fun valueChanged(e: ColorChangeEvent)
}
