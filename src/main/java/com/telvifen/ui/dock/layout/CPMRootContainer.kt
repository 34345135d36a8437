package com.telvifen.ui.dock.layout

import com.telvifen.serialize.SerializableClass
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.dock.CPMPalette
import com.telvifen.ui.dock.CPMPaletteManager
import com.telvifen.ui.dock.ui.CPMPaletteFrame

/**
 * パレットレイアウトの根: the layout docked in the main window, or the layout of a floating
 * palette window ([frame]).
 */
@SerializableClass
class CPMRootContainer() {
    /** The layout (null: empty). */
    var compnent: ICPMComponent? = null

    @Transient
    var workspace: CPMLayoutWorkspace? = null

    /** The floating window of this layout, null for the docked one. */
    @Transient
    var frame: CPMPaletteFrame? = null

    @Transient
    private var paletteManager: CPMPaletteManager? = null

    /** The widget that shows the layout. */
    @Transient
    val panel = CBorderPane()

    constructor(pm: CPMPaletteManager?, frame: CPMPaletteFrame?) : this() {
        this.paletteManager = pm
        this.frame = frame
    }

    val firstPaletteBox: CPMPaletteBox?
        get() = compnent?.paletteBoxes()?.firstOrNull()

    fun getPaletteBoxFor(pa: CPMPalette): CPMPaletteBox? = compnent?.getPaletteBoxFor(pa)

    /** Brings [pa] to front; false when the layout doesn't hold it. */
    fun activate(pa: CPMPalette): Boolean = getPaletteBoxFor(pa)?.activate(pa) ?: false

    fun isVisible(pa: CPMPalette): Boolean = getPaletteBoxFor(pa) != null

    /** Adds [pa] to the first box (a new box when there is none). */
    fun addPalette(pa: CPMPalette) {
        val box = firstPaletteBox
        if (box != null) {
            box.addTab(pa, 0)
        } else {
            compnent = CPMPaletteBox(listOf(pa))
        }
    }

    /** Takes [pa] out of the layout; boxes and splits left empty go too. */
    fun removePalette(pa: CPMPalette) {
        getPaletteBoxFor(pa)?.removeTab(pa)
        compnent = prune(compnent)
    }

    private fun prune(c: ICPMComponent?): ICPMComponent? = when (c) {
        is CPMPaletteBox -> if (c.isEmpty) null else c
        is CPMSplitContainer -> {
            val kept = c.items.mapNotNull { prune(it) }
            when (kept.size) {
                0 -> null
                1 -> kept[0]
                else -> {
                    c.items.clear()
                    c.items.addAll(kept)
                    c.weights.clear()
                    c
                }
            }
        }
        else -> c
    }

    /** Makes the widgets of the layout anew, with the palettes of [manager]. */
    fun rebuild(manager: CPMPaletteManager) {
        paletteManager = manager
        panel.removeAll()
        compnent?.let {
            it.rebuild(manager)
            panel.center = it.panel
        }
        panel.revalidate()
        panel.repaint()
    }
}
