package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a control point of an art path.
 */
@SerializableClass
class CArtPathPointGuid : Guid {
    constructor() : super()

    /**
     * Hands uuidString to Guid unchanged; this class adds no check.
     */
    constructor(uuidString: String) : super(uuidString)
}
