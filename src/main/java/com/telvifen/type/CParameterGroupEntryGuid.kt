package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of an entry of the parameter tree: a parameter ([CParameterGuid]) or a parameter group
 * ([CParameterGroupGuid]).
 */
@SerializableClass
abstract class CParameterGroupEntryGuid : Guid {
    /**
     * Subclasses get either a random UUID or a given UUID text through these constructors.
     */
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)
}
