/*
 * Declares four hooks a GL host calls with its RenderContext: setup, resize to a client rectangle,
 * drawing, and teardown.
 */
package com.telvifen.graphics3d.view.glWrapper

import com.telvifen.graphics3d.RenderContext
import com.telvifen.type.CRect

/**
 * 3D描画のコールバックインターフェース。
 */
interface GLRenderCallback {
	fun init3d(renderContext: RenderContext)
	fun resize3d(renderContext: RenderContext, clientRect: CRect)
	fun render3d(renderContext: RenderContext)
	fun dispose3d(renderContext: RenderContext)
}
