package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a parameter-control marker.
 */
@SerializableClass
class ParamCtrlMarkerGuid : Guid {
    /**
     * Delegates to Guid's no-argument constructor; Guid decides the value.
     */
    constructor() : super()

    /**
     * Passes the string form to Guid unchanged.
     */
    constructor(uuidString: String) : super(uuidString)
}
