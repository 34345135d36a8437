/*
 * Keeps shared DrawableGuid defaults: one empty guid created once and reused, plus the separator
 * and the display label for choosing the empty guid.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.type.CDrawableGuid

/**
 * DrawableGuidに関する定数
 *
 */
object DrawableGuidConstants {

	/** 空のGuid */
	val emptyGuid: CDrawableGuid get() = Defaults.emptyGuid

	/** 既定値定義 */
	object Defaults {

		val emptyGuid: CDrawableGuid = CDrawableGuid()

		/** 区切り文字 */
		val separator: String = "-"

		/** 空のGuidを選ぶ項目の表示名 */
		val emptyName: String = "---"
	}
}
