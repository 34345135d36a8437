package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a view context.
 */
@SerializableClass
class CEViewContextGuid : Guid {
    constructor() : super()

    /**
     * Hands uuidString to Guid unchanged; this class adds no check.
     */
    constructor(uuidString: String) : super(uuidString)
}
