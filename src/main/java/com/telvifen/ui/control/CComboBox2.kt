package com.telvifen.ui.control

import javax.swing.MutableComboBoxModel

/**
 * [CComboBox] の総称型版: a combo box over items of type [T], with a read-only model built from a
 * list ([ListModel]) or a model whose items can be changed ([Model]).
 */
open class CComboBox2<T> : CComboBox<T> {

    constructor() : super() {
        // With no items, the combo box gets an empty Model that can be changed later.
        model = Model()
    }

    /**
     * @param items 選択肢
     */
    constructor(items: List<T>) : super(items)

    /** 読み取り専用の項目リストのモデル */
    open class ListModel<T>(items: List<T>) : CComboBox.ItemModel<T>(items)

    /**
     * 項目を変更できるモデル. [elements] is the live list of items: after changing it directly,
     * call [fireContentsChanged] (the add and remove methods of the model do it themselves).
     */
    open class Model<T>(private val list: MutableList<T> = ArrayList()) :
        CComboBox.ItemModel<T>(list), MutableComboBoxModel<T> {

        // This returns the backing list itself, not a copy.
        override fun elements(): MutableList<T> = list

        /** Tells the listeners of a change of selection, as Swing's default model does. */
        override fun setSelectedItem(anItem: Any?) {
            // The old item is read before super changes it.
            val old = selectedItem
            super.setSelectedItem(anItem)
            // The range -1..-1 marks a change of selection rather than of items, and nothing fires
            // when the new item equals the old one.
            if (old != anItem) fireContentsChanged(this, -1, -1)
        }

        override fun addElement(item: T) {
            list.add(item)
            // The index is taken after the add, so with 3 items the new one fires interval 3..3.
            fireIntervalAdded(this, list.size - 1, list.size - 1)
        }

        override fun removeElement(obj: Any?) {
            val index = list.indexOf(obj)
            // An object that is not in the list is ignored, and only its first occurrence is
            // removed.
            if (index >= 0) removeElementAt(index)
        }

        override fun insertElementAt(item: T, index: Int) {
            list.add(index, item)
            fireIntervalAdded(this, index, index)
        }

        override fun removeElementAt(index: Int) {
            list.removeAt(index)
            fireIntervalRemoved(this, index, index)
        }

        // This is made public so that code which edits elements() directly can notify the
        // listeners.
        public override fun fireContentsChanged(source: Any?, index0: Int, index1: Int) {
            super.fireContentsChanged(source, index0, index1)
        }
    }

    /** 項目が選ばれたときの処理 (the same handler as [setOnSelected]) */
    var onSelected: ((T?) -> Unit)? = null
        /**
         * Null clears only this field; a handler already passed to setOnSelected stays.
         */
        @JvmName("onSelectedValue") set(v) {
            field = v
            if (v != null) setOnSelected(v)
        }
}
