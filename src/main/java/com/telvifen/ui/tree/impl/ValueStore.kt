package com.telvifen.ui.tree.impl

/**
 * Named values kept for a tree, e.g. its expansion state (see TreeExpansionHelper); a null value
 * is kept as an entry, not removed.
 */
class ValueStore {
    /**
     * Only the map reference is fixed from outside; its entries can still be changed.
     */
    var values = HashMap<String, Any?>()
        private set

    @JvmName("valuesMap")
    fun getValues(): HashMap<String, Any?> = values
}
