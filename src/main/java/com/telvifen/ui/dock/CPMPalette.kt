/*
 * Describes one dockable palette: its id, display name, panel and a map of extra properties, and
 * shows them in the inspector tree. The panel is given through setPanel, which also sets its size
 * and preferred size. If no panel has been given, getPanel creates and keeps a 200x150 opaque
 * dummy label filled with the theme's panel background. Two palettes are equal when their
 * paletteIds are equal, whatever their names.
 */
package com.telvifen.ui.dock

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CColor
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.control.CLabel

class CPMPalette(val paletteId: CPaletteId, val name: String) : ICTreeAccessible {

    companion object {
        private fun createDummyLabel(): CLabel {
            return CLabel("Dummy")
                .also {
                    it.size = CSize(200, 150)
                    it.setBackgroundColor(CColor(FlatLaFCommon.theme.panelBackground()))
                    it.isOpaque = true
                }
        }
    }

    // #- 未使用。paletteManagerがCPMPaletteBoxの状態からActiveを計算するため使用されない。
    @Deprecated("#-# 未使用。paletteManagerがCPMPaletteBoxの状態からActiveを計算するため使用されない。")
    var isActive: Boolean = false

    var isDebugPalette: Boolean = false

    // パネル本体。 登録時に外部から渡す。
    private var panel: CWidget? = null

    val basicSize = CSize(200, 150)

    val resizeWeight = CSize(100, 100)

    /**
     * Values are keyed by string, and setting a key that already exists replaces its value.
     */
    private val property = HashMap<String, Any>()

    override val treeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String {
            return "CPMPalette"
        }

        // Reads the field, not getPanel, so the "panel" child is null when no panel is set, and
        // inspecting does not create the dummy label.
        override fun getChildren(selector: TreeSelector): List<Pair<String, Any?>> {
            return listOf(
                Pair("panel", this@CPMPalette.panel),
                Pair("basicSize", basicSize),
                Pair("resizeWeight", resizeWeight)
            )
        }
    }

    constructor() : this(CPaletteId(""), "")

    /**
     * The dummy is stored, so later calls return the same label until setPanel replaces it.
     */
    fun getPanel(): CWidget {
        if (panel == null) {
            panel = createDummyLabel()
        }
        return panel!!
    }

    fun getProperty(key: String): Any? = property[key]

    fun setProperty(key: String, obj: Any) {
        property[key] = obj
    }

    /**
     * For example, width 300 and height 200 make both size and prefSize 300x200.
     */
    fun setPanel(panel: CWidget, width: Int, height: Int) {
        this.panel = panel
        setupSize(panel, width, height)
    }

    private fun setupSize(comp: CWidget, w: Int, h: Int) {
        comp.size = CSize(w, h)
        comp.prefSize = CSize(w, h)
    }

    override fun toString(): String {
        return name
    }

    override fun equals(other: Any?): Boolean {
        if (other !is CPMPalette) return false
        return other.paletteId == paletteId
    }

}
