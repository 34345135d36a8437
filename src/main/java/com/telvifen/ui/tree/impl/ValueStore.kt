package com.telvifen.ui.tree.impl

internal class ValueStore {
    /**
     * Only the map reference is fixed from outside; its entries can still be changed.
     */
    var values = HashMap<String, Any>()
        private set
}
