/*
 * Concrete Id built from a string or from a parameter's toString, which adds a camel-case short
 * form of its id string.
 */
package com.telvifen.core.id

import com.telvifen.serialize.NotSerializableClass
import jp.lanlanex.framework.ID

@NotSerializableClass
open class DummyId : Id {
    companion object {
        private val NOT_INITIALIZED: DummyId = DummyId("Not Initialized")
    }

    constructor() {}
    constructor(id: String) : super(id) {}

    constructor(id: ID.Param) : super(id.toString()) {}

    /**
     * PARAM_MAX_SPEED becomes MaxSpeed: the leading PARAM_ is dropped, and each underscore piece
     * is lowercased and then gets its first letter raised.
     */
    val shortIdString: String
        get() = idString.replace(Regex("^PARAM_"), "")
                .split("_")
                .map { it.lowercase().capitalize() }
                .joinToString(separator = "")
}
