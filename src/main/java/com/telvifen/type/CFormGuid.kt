/*
 * Keyform identifier; both constructors pass straight through to Guid's matching constructor.
 */
package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a keyform.
 */
@SerializableClass
class CFormGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)
}
