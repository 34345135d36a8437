package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of an affecter (glue and the like).
 */
@SerializableClass
class CAffecterGuid : CParameterControllableGuid {
    constructor() : super()

    /**
     * Hands uuidString to CParameterControllableGuid unchanged; this class adds no check.
     */
    constructor(uuidString: String) : super(uuidString)
}
