/*
 * Releases per-context rendering caches and exposes fixed flags: tracking and logging are on,
 * legacy mode is off.
 */
package com.telvifen.graphics3d.rendering

import com.telvifen.graphics3d.RenderContext

object RenderingSupport {

	fun releaseContext(context: RenderContext) {
		clearContextCache(context)
	}

	private fun clearContextCache(context: RenderContext) {
		ClippingMaskManager.clearForContext(context)
	}

	val isTrackingEnabled: Boolean
		get() = true

	val isLoggingEnabled: Boolean
		get() = true

	val isLegacyMode: Boolean
		get() = false
}
