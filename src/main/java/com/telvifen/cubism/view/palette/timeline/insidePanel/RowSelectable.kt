/*
 * Lets a row be told whether it is shown as selected.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel

/**
 * 行が選択状態になっているかどうかを管理するインターフェース
 */
interface RowSelectable {
	fun setRowSelected(isSelected: Boolean)
}
