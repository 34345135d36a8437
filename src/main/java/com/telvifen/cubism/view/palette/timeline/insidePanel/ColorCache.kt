/*
 * Memoises a color transform: updateCache runs calcFunc only when the input differs from the
 * previous one, and getCache returns the last result. The cache stays null until the first call
 * with a non-null color.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel

import com.telvifen.core.ICopyable
import com.telvifen.type.CColor

/**
 * CColorのキャッシュを保持するためのクラス。
 */
class ColorCache(private val calcFunc: (CColor?) -> CColor?) {
	/** それぞれのが保持する中間キャッシュ */
	private var cacheColor: CColor? = null

	/** 一つ前の入力色 */
	private var beforeColor: CColor? = null

	/** キャッシュを入手する */
	fun getCache(): CColor? {
		return this.cacheColor
	}

	/**
	 * 新たな入力色をセットし、新たなキャッシュを生成する
	 *
	 * @param color セットしたい新たな入力色
	 */
	fun updateCache(color: CColor?) {
		// 当該色と一つ前の色が異なる場合にのみ実施
		if (color != beforeColor) {
			// 新しいキャッシュを取得
			cacheColor = calcFunc(color)
			// 現在の入力色を保持
			beforeColor = color?.reflectCopy()
		}
	}
}
