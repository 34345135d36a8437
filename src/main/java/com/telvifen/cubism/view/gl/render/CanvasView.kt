/*
 * Base for 3D canvas views that keeps one render callback and one input-event callback, both
 * registered from outside. Subclasses must supply the component-to-normalized-device matrix and
 * the view-area viewport. Input events given to internal_inputEvent go straight to the registered
 * handler, and dispose releases nothing at this level.
 */
package com.telvifen.cubism.view.gl.render

import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.type.GMatrix23
import com.telvifen.graphics3d.view.Canvas3dView
import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CRect
import com.telvifen.ui.event.CInputEvent

abstract class CanvasView() : Canvas3dView() {
	//==============================================================================================
	//					field
	//==============================================================================================
	private var renderFunc : ((RenderContext, CRect, CRect) -> Unit)? = null
		
	/**
	 * Null until setOnInputEvent is called; internal_inputEvent reads it again for each event.
	 */
	private var inputEventFunc : ((CInputEvent) -> Unit)? = null
	
	/**
	 * Hidden from the inspector, null by default, and open so that subclasses can override it.
	 */
	@HideInInspector
	open var viewContext__testImpl : CEViewContext? = null
	
	//==============================================================================================
	//					abstract property
	//==============================================================================================
	/**
	 * コンポーネント座標からNormalizedDeviceへの変換行列
	 */
	abstract override val componentToNormalizedDevice : GMatrix23
	
	/**
	 * ビューエリアのビューポート
	 */
	override abstract val viewAreaViewport : CRect
	
	//==============================================================================================
	//					property
	//==============================================================================================
	//----------------------------------------------------------------------------------------------
	//		[w]	renderFunc
	//----------------------------------------------------------------------------------------------
	/**
	 * 描画関数
	 */
	override fun setRenderFunc(func : (RenderContext, CRect, CRect) -> Unit) {
		// Only one render function is kept, and each call replaces the previous one.
		this.renderFunc = func
	}
	
	//----------------------------------------------------------------------------------------------
	//		[w]	inputEventFunc
	//----------------------------------------------------------------------------------------------
	/**
	 * 入力イベント関数
	 */
	override fun setOnInputEvent(f : (CInputEvent) -> Unit) {
		// Replaces any earlier handler; nothing here sets it back to null.
		inputEventFunc = f
	}
	
	// ---------------------------------------------------------------------------------------------
	//		_inputEvent
	// ---------------------------------------------------------------------------------------------
	/**
	 * 入力イベントを発行する。
	 */
	internal override fun internal_inputEvent(value : CInputEvent) {
		// When no handler has been registered, the event is dropped without error.
		inputEventFunc?.invoke(value)
	}
	
	//==============================================================================================
	//					function
	//==============================================================================================
	override fun dispose() = Unit
}
