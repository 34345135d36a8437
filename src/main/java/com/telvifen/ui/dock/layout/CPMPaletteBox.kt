/*
 * Holds one tab box as a saved list of palette ids plus a selected index, while the Swing tabbed
 * pane exists only after rebuild makes a fresh one from the manager's palettes. addTab, removeTab
 * and activate change the ids and index first and copy the change onto the pane only when one
 * exists, so they also work before any rebuild.
 */
package com.telvifen.ui.dock.layout

import com.telvifen.serialize.SerializableClass
import com.telvifen.ui.CWidget
import com.telvifen.ui.dock.CPMPalette
import com.telvifen.ui.dock.CPMPaletteManager
import com.telvifen.ui.dock.CPaletteId
import javax.swing.JTabbedPane

/**
 * パレット枠: palettes shown as tabs, one of them in front.
 */
@SerializableClass
class CPMPaletteBox() : ICPMComponent {
    /** The palettes of the box, in tab order. */
    var paletteIds = ArrayList<CPaletteId>()

    /** The tab in front. */
    var selectedIndex = 0

    @Transient
    private var tabbedPane: JTabbedPane? = null

    @Transient
    private var widget: CWidget? = null

    constructor(palettes: List<CPMPalette>) : this() {
        palettes.forEach { paletteIds.add(it.paletteId) }
    }

    override val panel: CWidget? get() = widget

    override val contents: List<ICPMComponent> get() = emptyList()

    override fun paletteBoxes(): List<CPMPaletteBox> = listOf(this)

    val isEmpty: Boolean get() = paletteIds.isEmpty()

    fun contains(pa: CPMPalette): Boolean = paletteIds.contains(pa.paletteId)

    /** Adds [pa] as the tab at [index] (clamped to the tabs) and brings it to front. */
    fun addTab(pa: CPMPalette, index: Int) {
        if (contains(pa)) return
        // An index past the end appends: with two tabs, index 5 becomes 2.
        val i = index.coerceIn(0, paletteIds.size)
        paletteIds.add(i, pa.paletteId)
        selectedIndex = i
        tabbedPane?.let {
            it.insertTab(pa.name, null, pa.getPanel().jComponent, null, i)
            it.selectedIndex = i
        }
    }

    fun removeTab(pa: CPMPalette) {
        val i = paletteIds.indexOf(pa.paletteId)
        if (i < 0) return
        paletteIds.removeAt(i)
        // Keeps the selection within the remaining tabs; with none left it stays 0, not -1.
        selectedIndex = selectedIndex.coerceAtMost(paletteIds.size - 1).coerceAtLeast(0)
        tabbedPane?.let { if (i < it.tabCount) it.removeTabAt(i) }
    }

    /** Brings [pa] to front; false when the box doesn't hold it. */
    fun activate(pa: CPMPalette): Boolean {
        val i = paletteIds.indexOf(pa.paletteId)
        if (i < 0) return false
        selectedIndex = i
        tabbedPane?.selectedIndex = i
        return true
    }

    override fun rebuild(manager: CPMPaletteManager) {
        val pane = JTabbedPane()
        // Ids of palettes the manager no longer knows are dropped for good, so the saved box
        // shrinks too.
        paletteIds.removeAll { manager.findPalette(it) == null }
        for (id in paletteIds) {
            val pa = manager.findPalette(id) ?: continue
            pane.addTab(pa.name, pa.getPanel().jComponent)
        }
        // A saved index out of range is clamped to the last tab.
        if (pane.tabCount > 0) pane.selectedIndex = selectedIndex.coerceIn(0, pane.tabCount - 1)
        // Follows the user's tab clicks; -1 (no tab) leaves the saved index as it was.
        pane.addChangeListener { if (pane.selectedIndex >= 0) selectedIndex = pane.selectedIndex }
        tabbedPane = pane
        widget = CWidget().also { it.setJComponent(pane) }
    }
}
