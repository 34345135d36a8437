package com.telvifen.graphics.filter

import com.telvifen.graphics.filter.id.FilterValueId

/**
 * Typed key of a value that a filter instance produces; the value is stored under [id].
 */
class FilterValue<T>(val id: FilterValueId) {
    /**
     * Shows only the id, without the value type T.
     */
    override fun toString(): String = id.idString
}
