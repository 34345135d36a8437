package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of an object whose form is driven by parameters: drawables, deformers, affecters,
 * parts and aliases.
 */
@SerializableClass
abstract class CParameterControllableGuid : Guid {
    /**
     * Subclasses get either a random UUID or a given UUID text through these constructors.
     */
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)
}
