package com.telvifen.cubism.view.palette.timeline.insidePanel

/**
 * 選択されたキーの移動を集約するリスナー。
 */
interface KeyMoveListener {

	/**
	 * キーの移動開始がディスパッチされると呼ばれる。
	 *
	 * @param framepos 移動開始時のフレーム位置
	 */
	fun moveKeysOnStartDispatch(framepos: Int)

	/**
	 * キーの移動がディスパッチされると呼ばれる。
	 *
	 * @param framepos 現在のフレーム位置
	 */
	fun moveKeysOnMoveDispatch(framepos: Int): Boolean

	/**
	 * キーフレーム移動を終了することを通知する。
	 */
	fun moveKeysOnEndDispatch()
}
