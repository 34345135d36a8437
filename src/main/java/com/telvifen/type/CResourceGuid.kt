package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a resource of an animation document.
 */
@SerializableClass
class CResourceGuid : Guid {
    /**
     * Gets a new random UUID; the string form rebuilds a known guid.
     */
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)
}
