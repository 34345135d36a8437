package com.telvifen.cubism.view.gl.SGFramework

import com.jogamp.opengl.GLAutoDrawable
import com.jogamp.opengl.GLCapabilities
import com.jogamp.opengl.GLProfile
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutPanel
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.type.CArrayList

/**
 * Each area added here shares the one drawable created for this host, so every window renders
 * through the same GL drawable.
 */
class SGWindowHost(
    private val mainFrameCtrl: CEMainFrameCtrl,
    private val completePack: CECompletePack
) {
    private val areas = CArrayList<SGFrameworkWindow>()
    private val profile: GLProfile = BufferHelper.glProfile()
    private val capabilities: GLCapabilities = BufferHelper.glCapabilities()
    private val drawable: GLAutoDrawable = BufferHelper.createDrawable()

    fun getAreas(): CArrayList<SGFrameworkWindow> = areas

    fun addArea() {
        val lay = SGFrameworkWindow(completePack, drawable)
        areas.add(lay)
    }

    fun getWindowManager(): SGViewWindowManager {
        // Only the first area's window manager is returned.
        return getWindows()[0].viewWindowManager()
    }

    /** The view windows; the first one is made when first needed. */
    fun getWindows(): List<SGFrameworkWindow> {
        if (areas.isEmpty()) addArea()
        return areas
    }

    fun windows(): List<SGFrameworkWindow> = getWindows()

    /** The window showing the views (the first one). */
    val currentView: SGFrameworkWindow
        get() = getWindows()[0]

    val windowManager: SGViewWindowManager
        @JvmName("windowManagerValue") get() = getWindowManager()

    fun windowManager(): SGViewWindowManager = getWindowManager()

    /** The layout of the tab boxes of the first window. */
    fun layoutRoot(): SGLayoutPanel = getWindowManager().layoutRoot

    fun currentViewLayout(): SGViewWindowManager = getWindowManager()
}
