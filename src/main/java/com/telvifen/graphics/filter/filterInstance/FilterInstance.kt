package com.telvifen.graphics.filter.filterInstance

import com.telvifen.graphics.filter.id.FilterInstanceId
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * One filter placed in a filter chain; its results are kept by a [FilterValueStore].
 */
@SerializableClass
open class FilterInstance {
    /**
     * Holds NOT_INITIALIZED until an id is set; toString prints whichever id is held.
     */
    @Serialize
    internal var id: FilterInstanceId = FilterInstanceId.NOT_INITIALIZED

    override fun toString(): String = "${javaClass.simpleName}[${id.idString}]"
}
