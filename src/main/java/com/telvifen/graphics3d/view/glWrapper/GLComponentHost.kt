/*
 * Declares what a host component supplies for GL drawing: three bounds rectangles and a way to
 * register a GLRenderCallback. dpiScale is computed from two of those rectangles.
 * addRenderCallback wraps a plain draw lambda in a full callback whose other three hooks do
 * nothing, so callers that only draw need not implement the whole interface.
 */
package com.telvifen.graphics3d.view.glWrapper

import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CRect

/**
 * ＧＬコンポーネントをフレームワークに応じた手元コンポーネントの共通インターフェース。
 */
interface GLComponentHost {
	//region 取得器
	/** コンポーネントのバウンドを取得します。 */
	val componentBounds: CRect

	/** Viewportの使用領域を取得します。 */
	val viewportBounds: CRect

	/** 画面のバウンドを取得します。 */
	val screenBounds: CRect

	/** DPIスケールを取得します。 */
	val dpiScale: GVector2
		get() {
			// Both bounds are read fresh on every access, so the scale follows the current sizes.
			val vp = viewportBounds
			val panelRect = screenBounds

			val dpiScale = GVector2()
			// Screen over viewport per axis: a 1600x900 screen on an 800x450 viewport gives (2.0,
			// 2.0). The 1.0f forces float division, so a zero viewport size gives Infinity or NaN
			// rather than an exception.
			dpiScale.setX(1.0f * panelRect.width / vp.width)
			dpiScale.setY(1.0f * panelRect.height / vp.height)
			return dpiScale
		}

	//endregion

	//--------------------------------------------------------------------------
	//region イベント
	//--------------------------------------------------------------------------

	/** 3D描画イベント関数を登録します。 */
	fun addGLCallback(callback: GLRenderCallback)

	//endregion

	//--------------------------------------------------------------------------
	//region ヘルパ
	//--------------------------------------------------------------------------

	/** 描画イベントコールバックを追加します。 */
	fun addRenderCallback(onRender: (RenderContext) -> Unit) {
		// The lambda runs only from render3d; init, resize and dispose are left empty.
		addGLCallback(object : GLRenderCallback {
			override fun init3d(renderContext: RenderContext) {
			}

			override fun resize3d(renderContext: RenderContext, clientRect: CRect) {
			}

			override fun render3d(renderContext: RenderContext) = onRender(renderContext)

			override fun dispose3d(renderContext: RenderContext) {
			}

		})
	}
	//endregion
}
