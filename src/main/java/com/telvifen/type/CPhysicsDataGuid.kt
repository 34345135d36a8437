package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of an input or output of a physics setting.
 */
@SerializableClass
class CPhysicsDataGuid : Guid {
    /**
     * Gets a new random UUID; the string form rebuilds a known guid.
     */
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)
}
