package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a drawable (art mesh, art path).
 */
@SerializableClass
class CDrawableGuid : CParameterControllableGuid {
    constructor() : super()

    /**
     * Hands uuidString to CParameterControllableGuid unchanged; this class adds no check.
     */
    constructor(uuidString: String) : super(uuidString)
}
