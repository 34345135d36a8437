package com.telvifen.cubism.view.palette.timeline.insidePanel

/**
 * 更新処理を提供するインターフェース
 */
interface Updatable {

	/** 更新する。 */
	fun update()
}
