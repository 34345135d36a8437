package com.telvifen.ui.container

import com.telvifen.type.CIcon
import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import javax.swing.JTabbedPane

/**
 * タブで子要素を切り替えるPane
 */
open class CTabbedPane : CContainer() {

    val jTabbedPane: JTabbedPane = JTabbedPane()
        /**
         * Here the getter itself is renamed, which leaves getJTabbedPane for the explicit function
         * below.
         */
        @JvmName("jTabbedPaneValue") get

    fun getJTabbedPane(): JTabbedPane = jTabbedPane

    init {
        jComponent = jTabbedPane
    }

    /**
     * タブを加える
     *
     * @param widget タブの中身
     * @param title タブの見出し
     * @param icon 見出しのアイコン
     * @param toolTip 見出しのツールチップ
     */
    fun addTab(widget: CWidget, title: String, icon: CIcon? = null, toolTip: String? = null) {
        // A null icon or tool tip leaves the tab without one.
        jTabbedPane.addTab(title, icon?.jIcon, widget.jComponent, toolTip)
    }

    /** 選択中のタブの番号 (-1: none) */
    var selectedIndex: Int
        get() = jTabbedPane.selectedIndex
        set(v) {
            // JTabbedPane accepts -1 up to tabCount - 1 and throws IndexOutOfBoundsException for
            // any other value.
            jTabbedPane.selectedIndex = v
        }

    /** 選択中のタブの中身 */
    val selectedWidget: CWidget?
        get() = jTabbedPane.selectedComponent?.let { WidgetLookup.findWidget(it) }

    /** Adding makes a tab without a title. */
    override fun add(child: CWidget, _index: Int) {
        // A negative or too-large index appends the tab. Otherwise the tab is inserted before the
        // one at that index: with 3 tabs, index 1 makes it the second tab and index 3 appends it.
        if (_index < 0 || _index >= jTabbedPane.tabCount) addTab(child, "")
        else jTabbedPane.insertTab("", null, child.jComponent, null, _index)
    }
}
