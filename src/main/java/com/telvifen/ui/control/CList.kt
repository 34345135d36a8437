package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CFont
import com.telvifen.ui.CWidget
import com.telvifen.ui.swingImpl.SizedList
import javax.swing.DefaultListModel

/**
 * 項目のリスト. Selecting an item (by the user or in code) runs the selection handler
 * ([setOnSelected]) with the selected item.
 */
open class CList<T> : CWidget {

    @HideInInspector
    val jList: SizedList<T>
        /**
         * This is renamed so that getJList() below can keep its plain Java name.
         */
        @JvmName("jListValue") get() = jComponent as SizedList<T>

    fun getJList(): SizedList<T> = jList

    private var onSelected: ((T?) -> Unit)? = null

    constructor() : super() {
        jComponent = SizedList<T>(DefaultListModel())
        // init() has to come after jComponent is set, because jList casts it.
        init()
    }

    /**
     * @param items 表示する項目 (copied into a [DefaultListModel])
     */
    constructor(items: List<T>) : super() {
        // The items are copied one by one, so later changes to the given list do not show.
        jComponent = SizedList<T>(DefaultListModel<T>().also { m -> items.forEach { m.addElement(it) } })
        init()
    }

    private fun init() {
        // Adjusting events, such as those during a drag, are skipped, so the handler runs once per
        // finished change.
        jList.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) onSelected?.invoke(selectedItem)
        }
    }

    /** 選択中の項目の位置 (-1 when none) */
    var selectedIndex: Int
        get() = jList.selectedIndex
        set(v) {
            // A negative index clears the selection, and Swing ignores an index past the last
            // item.
            if (v < 0) jList.clearSelection() else jList.selectedIndex = v
        }

    @JvmName("setSelectedIndexValue")
    fun setSelectedIndex(v: Int) {
        selectedIndex = v
    }

    /** 選択中の項目 (the first one, null when none) */
    val selectedItem: T?
        @JvmName("selectedItemValue") get() = jList.selectedValue

    /**
     * The property getter has another Java name, so this plain getter can exist.
     */
    fun getSelectedItem(): T? = selectedItem

    /** 選択中の全ての項目 */
    val selectedItems: List<T>
        get() = jList.selectedValuesList

    /** 選択が変わったときの処理を設定する (replacing the previous one) */
    fun setOnSelected(f: (T?) -> Unit) {
        // The handler is read at each event, so a replacement takes effect for the next change,
        // and no handler runs before one is set.
        onSelected = f
    }

    @JvmName("setFontValue")
    fun setFont(v: CFont) {
        font = v
    }
}
