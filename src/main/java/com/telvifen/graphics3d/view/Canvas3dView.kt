/*
 * Abstract base for a 3D view that exposes its viewport rectangle and a matrix from component to
 * normalized device coordinates. It stores one render function and one input handler. Input
 * reaches the stored handler through internal_inputEvent. dispose and repaintCanvas do nothing
 * unless a subclass overrides them.
 */
package com.telvifen.graphics3d.view

import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.type.GMatrix23
import com.telvifen.type.CRect
import com.telvifen.ui.event.CInputEvent

/**
 * 3Dビューの基底クラス。
 */
abstract class Canvas3dView {
	//--------------------------------------------------------------------------
	//region アクセサ
	//--------------------------------------------------------------------------

	/**
	 * ビューエリアの ViewPort / Scissor を取得します。
	 */
	abstract val viewAreaViewport: CRect

	/**
	 * コンポーネント座標系を正規化デバイス座標系に変換する行列を取得します。
	 */
	abstract val componentToNormalizedDevice: GMatrix23

	//endregion
	//--------------------------------------------------------------------------
	//region スタブ
	//--------------------------------------------------------------------------

	/**
	 * このコンポーネントの保持リソースをすべて解放します。
	 */
	open fun dispose() {
	}

	/**
	 * このコンポーネントが取得した自身のオフスクリーンバッファを再描画します。
	 */
	open fun repaintCanvas() {
	}

	//endregion
	//--------------------------------------------------------------------------
	//region コールバック
	//--------------------------------------------------------------------------

	/** コールバック：描画関数を設定します。 */
	open fun setRenderFunc(func: (rc: RenderContext, viewOrigin: CRect, canvasBounds: CRect) -> Unit) {
		// Each call replaces the earlier function; only one is kept.
		this.renderFunc = func
	}

	/**
	 * Stays null until setRenderFunc is called.
	 */
	private var renderFunc: ((RenderContext, CRect, CRect) -> Unit)? = null

	//endregion
	//--------------------------------------------------------------------------
	//region 入力
	//--------------------------------------------------------------------------

	/** ユーザー入力イベントのコールバック。 */
	open fun setOnInputEvent(f: (CInputEvent) -> Unit) {
		// Each call replaces the previous handler rather than adding another.
		this.inputEventFunc = f
	}

	/** 入力処理を内部的に呼び出します。 */
	internal open fun internal_inputEvent(event: CInputEvent) {
		// The ?.invoke skips the call while no handler is set, so events arriving before
		// setOnInputEvent are dropped.
		inputEventFunc?.invoke(event)
	}

	private var inputEventFunc: ((CInputEvent) -> Unit)? = null

	//endregion
}
