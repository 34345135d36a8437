/*
 * Wraps a SizedComboBox so that selections set in code do not notify the onSelected callback,
 * while user selections still reach it. Each constructor creates the Swing combo box, attaches the
 * one shared action listener and records the preferred width for the popup. Code-side setters go
 * through setSelectedItem(v, false), which raises suppressFiringSelectionEvent only around the
 * Swing assignment, so the listener ignores the action events that assignment triggers. Items live
 * in ItemModel, a fixed list that also stores the current selection.
 */
package com.telvifen.ui.control

import com.telvifen.type.CColor
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.swingImpl.SizedComboBox
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.AbstractListModel
import javax.swing.ComboBoxModel

open class CComboBox<T> : CWidget {

    private var onSelectedFunc: ((T?) -> Unit)? = null

    val jComboBox: SizedComboBox<T>
        /**
         * This throws if jComponent is null; each constructor assigns it before first use.
         */
        @JvmName("jComboBoxValue") get() = jComponent!! as SizedComboBox<T>

    fun getJComboBox(): SizedComboBox<T> = jComboBox

    constructor() {
        this.jComponent = SizedComboBox<T>()
        // listener is already set here, because property initializers run before a secondary
        // constructor's body.
        jComboBox.addActionListener(listener)
        updatePopupWidth()
    }

    constructor(items: List<T>) : super() {
        this.jComponent = SizedComboBox<T>(ItemModel(items))
        jComboBox.addActionListener(listener)
        updatePopupWidth()
    }

    constructor(vararg items: T) : super() {
        this.jComponent = SizedComboBox<T>(ItemModel(items.toList()))
        jComboBox.addActionListener(listener)
        updatePopupWidth()
    }

    var isEditable: Boolean
        get() = jComboBox.isEditable
        set(v) {
            jComboBox.isEditable = v
        }

    var editorItem: Any?
        get() = jComboBox.editor.item
        set(v) {
            jComboBox.editor.item = v
        }

    var selectedIndex: Int
        get() = jComboBox.selectedIndex
        set(v) {
            // Returns early when the index is already selected, so no repaint or event happens.
            if (jComboBox.selectedIndex == v) {
                return
            }

            // A negative index goes straight to Swing without raising the suppression flag, so any
            // action event it raises reaches onSelectedFunc; a non-negative index is turned into
            // its item and selected silently.
            if (v<0) {
                jComboBox.setSelectedIndex(v)
            } else {
                setSelectedItem(jComboBox.model.getElementAt(v), false)
            }

            jComboBox.repaint()
        }

    var selectedItem: T?
        get() = jComboBox.selectedItem as T?

        set(v) {
            this.setSelectedItem(v, false)
        }

    @JvmName("getSelectedItemValue")
    fun getSelectedItem(): T? = selectedItem

    /** Selects [v] without firing the selection event (as [selectedItem]). */
    @JvmName("setSelectedItemValue")
    fun setSelectedItem(v: T?) {
        selectedItem = v
    }

    @JvmName("getSelectedIndexValue")
    fun getSelectedIndex(): Int = selectedIndex

    @JvmName("setSelectedIndexValue")
    fun setSelectedIndex(v: Int) {
        selectedIndex = v
    }

    /** 文字の色 */
    var forgroundColor: CColor
        get() = foregroundColor
        set(v) {
            foregroundColor = v
        }


    fun setSelectedItem(v: T?, fireEvent: Boolean) {
        try {
            suppressFiringSelectionEvent = !fireEvent

            jComboBox.selectedItem = v
        } finally {
            suppressFiringSelectionEvent = false
        }
        jComboBox.repaint()
    }

    val items: List<T>
        get() = (jComboBox.model as ItemModel<T>).itemList

    var model: ItemModel<T>
        get() = jComboBox.model as ItemModel<T>
        set(value) { jComboBox.setModel(value)
            // The popup width depends on the preferred size, which follows the new model's items,
            // so it is recomputed here.
            updatePopupWidth()
        }

    @JvmName("setModelValue")
    fun setModel(m: ItemModel<T>) {
        model = m
    }

    /**
     * Holds the preferred size of the combo box as last read by updatePopupWidth, which every
     * constructor calls.
     */
    lateinit var dimension: Dimension

    open class ItemModel<T>(private val items: List<T>) : AbstractListModel<T>(), ComboBoxModel<T> {
        val itemList: List<T>
            get() = items

        fun getItems(): List<T> = items

        override fun getSize(): Int {
            return items.size
        }
        override fun getElementAt(index: Int): T {
            return items[index]
        }

        /**
         * The selection is held apart from the list and is not checked against it, so a value that
         * is not among the items can be stored.
         */
        private var selectedItem: T? = null

        override fun setSelectedItem(anItem: Any?) {
            selectedItem = anItem as T? ?: null
        }

        /** The items of this model, in order. */
        open fun elements(): List<T> = items

        override fun getSelectedItem(): Any? {
            return selectedItem
        }

        /**
         * For example, items a and b give "[ a , b ]".
         */
        override fun toString(): String {
            return "[ " + items.joinToString(" , ") + " ]"
        }
    }

    /** 項目の一覧から作るモデル */
    class Model<T>(items: List<T>) : ItemModel<T>(items)

    fun updatePopupWidth() {
        dimension = jComboBox.preferredSize
        jComboBox.setExtraWidth(dimension.width)
    }

    fun setOnSelected(selectedFunc:(T? ) -> Unit) {
        this.onSelectedFunc = selectedFunc
    }

    private var suppressFiringSelectionEvent = false

    private val listener = object : ActionListener {
        override fun actionPerformed(e: ActionEvent?) {
            if (suppressFiringSelectionEvent) {
                return
            }

            // Reports the combo box's current selection, which can be null, rather than a value
            // read from the event.
            onSelectedFunc?.invoke(selectedItem)
        }
    }

    override fun toString(): String {
        return "CComboBox ${jComboBox.model}"
    }

    companion object {

        @JvmStatic
        fun main(args: Array<String>) {

            // In this demo window, the buttons clear the first box by index -1 and select hello
            // silently through selectedItem.
            DebugUtil.autoTerminate()

            UiThreads.invokeNowOrLater {
                CVBox().apply {
                    val comboBox = CComboBox<String>(
                        "hello",
                        "good",
                        "oh yeah!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!ssssssssssssssssssssssssssss"
                    ).also {
                        println(it)
                    }

                    val comboBox2 = CComboBox(
                        "hello2",
                        "good2",
                        "oh yeah2!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!ssssssssssssssssssssssssssss"
                    ).also {
                        println(it)
                    }

                    + comboBox
                    + comboBox2

                    + CButton("Unselect").also { button ->
                        button.addOnAction { comboBox.selectedIndex = -1 }
                    }

                    + CButton("setHello").also { button ->
                        button.addOnAction { comboBox.selectedItem = "hello" }
                    }
                }.showDebug("CComboBox")
            }
        }
    }
}
