package com.telvifen.ui.dock.ui

import com.telvifen.serialize.SerializableClass
import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.dock.CPMPalette
import com.telvifen.ui.dock.CPMPaletteManager
import com.telvifen.ui.dock.layout.CPMRootContainer
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowModality

/**
 * フローティングパレットのウィンドウ: a palette layout of its own in a window beside the main one.
 * Its bounds are saved with the workspace.
 */
@SerializableClass
class CPMPaletteFrame() {
    var rootContainer = CPMRootContainer(null, this)

    var x = 100
    var y = 100
    var width = 260
    var height = 320

    @Transient
    var workspace: CPMLayoutWorkspace? = null

    @Transient
    private var dialog: CDialog? = null

    /** The window is not showing. */
    val isRawWindowHidden: Boolean
        get() = dialog?.isVisible != true

    /** Shows the window (owned by [owner]) with the palettes of [manager]. */
    fun showFrame(manager: CPMPaletteManager, owner: CWindow?) {
        rootContainer.frame = this
        rootContainer.rebuild(manager)
        val d = dialog ?: CDialog(owner, "", WindowModality.MODELESS).also { d ->
            d.defaultCloseOperation = CFrame.CloseOperation.DO_NOTHING_ON_CLOSE
            d.setOnWindowClosing { manager.closeFrame(this) }
            dialog = d
        }
        d.contentPane = rootContainer.panel
        d.jDialog.setBounds(x, y, width, height)
        d.isVisible = true
    }

    /** Closes the window, keeping its bounds. */
    fun disposeFrame() {
        val d = dialog ?: return
        val b = d.jDialog.bounds
        x = b.x
        y = b.y
        width = b.width
        height = b.height
        d.dispose()
        dialog = null
    }

    /** Brings [pa] to front (and the window); false when the window doesn't hold it. */
    fun activate(pa: CPMPalette): Boolean {
        if (!rootContainer.activate(pa)) return false
        dialog?.toFront()
        return true
    }

    fun isVisible(pa: CPMPalette): Boolean = !isRawWindowHidden && rootContainer.isVisible(pa)

    /** Blocks input to the window (while the main window is blocked). */
    fun block() {
        dialog?.jDialog?.isEnabled = false
    }

    fun unBlock() {
        dialog?.jDialog?.isEnabled = true
    }
}
