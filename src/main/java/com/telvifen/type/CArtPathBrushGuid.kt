package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of an art path brush.
 */
@SerializableClass
class CArtPathBrushGuid : Guid {
    constructor() : super()

    /**
     * Hands uuidString to Guid unchanged; this class adds no check.
     */
    constructor(uuidString: String) : super(uuidString)
}
