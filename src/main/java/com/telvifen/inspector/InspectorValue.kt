package com.telvifen.inspector

import com.telvifen.ui.event.AdjustmentPhase

/**
 * インスペクタの更新時に渡される値情報。
 */
class InspectorValue<T>(

	/** 所属するオブジェクト */
	val target: Any,

	/** 値リスト */
	val values: List<T>,

	/** 副プロパティ */
	private val secondaryValues: List<T>?,

	/** プロパティのマップ */
	private val properties: Map<Any, Any> = HashMap(),

	/** イベントソース */
	val eventSource: AdjustmentPhase
) {
	/** 選択されている */
	var isSelected = false
}
