package com.telvifen.inspector

import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon

/**
 * インスペクタアイテムのスタイル情報。
 * ラベルの幅などの値を保持しています。
 */
object InspectorStyle {
	/** プライマリカラー */
	val bgColorPrimary = CColor(FlatLaFCommon.theme.backgroundColor())

	/** アクセントカラー */
	val bgColorAccent = CColor(FlatLaFCommon.theme.accentColor())

	/** 暗い背景色 */
	val bgColorDark = CColor(FlatLaFCommon.theme.darkBackgroundColor())

	/** サブカラー */
	val bgColorSecondary =
		CColor(FlatLaFCommon.theme.backgroundColor())

	/** ライトカラー */
	private val bgColorLight = CColor(FlatLaFCommon.theme.lightBackgroundColor())

	/**
	 * ラベル幅の最大値。
	 */
	var maxLabelWidth: Int = 190

	/** ラベル幅の最小値。 */
	var minLabelWidth = 80

	/**
	 * 無限の幅を表す値。
	 */
	private val UNLIMITED_WIDTH = 999999

	/** 項目のラベルの幅（最小値に揃える）。 */
	fun getLabelWidth(): Int = minLabelWidth
}
