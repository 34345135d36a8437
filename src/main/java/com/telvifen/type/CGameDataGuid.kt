package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a game data set.
 */
@SerializableClass
class CGameDataGuid : Guid {
    constructor() : super()

    /**
     * Hands uuidString to Guid unchanged; this class adds no check.
     */
    constructor(uuidString: String) : super(uuidString)
}
