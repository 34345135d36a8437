/*
 * Swing helpers for FlatLaf painting: one returns a Graphics2D copy carrying the interpolation
 * hint HiDPIUtils picks for it, the other decides whether a component may use a shared UI
 * delegate.
 */
package com.telvifen.ui.FlatLaF.ui

import com.formdev.flatlaf.FlatLaf
import com.formdev.flatlaf.ui.FlatUIUtils
import com.formdev.flatlaf.util.SystemInfo
import com.telvifen.graphics.HiDPIUtils

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JComponent

object FlatLaFUiUtils {
	fun createInterpolatedGraphics(graphics: Graphics): Graphics2D {
		// create() gives a separate Graphics, so the hint does not change the caller's context;
		// the caller owns the copy and should dispose it.
		val graphics1 = graphics.create() as Graphics2D
		graphics1.setRenderingHint(
			RenderingHints.KEY_INTERPOLATION,
			HiDPIUtils.RenderHintSettings.getInterpolationHint(graphics1)
		)
		return graphics1
	}

	fun useSharedUi(component: JComponent): Boolean {
		// Both must hold: a macOS LWAWT component under a dark LaF gets no shared UI even when
		// FlatUIUtils allows one.
		return FlatUIUtils.canUseSharedUI(component) && !isMacLwawtDarkComponent(component)
	}

	// True for macOS LWAWT peer components while a dark look and feel is active.
	private fun isMacLwawtDarkComponent(component: JComponent): Boolean {
		val isLwawt = if (SystemInfo.isMacOS) {
			component.javaClass.name.startsWith("sun.lwawt.LW")
		} else {
			false
		}
		return isLwawt && FlatLaf.isLafDark()
	}
}
