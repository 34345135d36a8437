/*
 * Adapts a CFrame to DockWindowProvider by returning that frame as its CWindow.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.dock.DockWindowProvider
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow

class DockFrameWrapper(private val frame: CFrame) : DockWindowProvider {
    override fun getWindow(): CWindow = frame as CWindow
}
