package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a layer entry of a layered image.
 */
@SerializableClass
class CLayerGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        // Built from a fixed name, so it is the same in every run and a saved invalid guid reads
        // back equal to it.
        private val INVALID = CLayerGuid(fixedUuid("CLayerGuid.invalid"))

        /** The guid of a layer entry that has not been given one yet. */
        fun invalid(): CLayerGuid = INVALID
    }
}
