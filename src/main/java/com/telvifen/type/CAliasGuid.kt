/*
 * Guid type for aliases; both constructors only pass through to CParameterControllableGuid.
 */
package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of an alias.
 */
@SerializableClass
class CAliasGuid : CParameterControllableGuid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)
}
