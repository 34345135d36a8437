package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a controller curve of an art path.
 */
@SerializableClass
class CControllerCurveGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)
}
