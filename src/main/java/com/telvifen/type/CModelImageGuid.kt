package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a model image (the image a texture atlas places).
 */
@SerializableClass
class CModelImageGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        // Both reserved guids come from fixed names, so they equal the same values read from any
        // file or run.
        private val NULL_GUID = CModelImageGuid(fixedUuid("CModelImageGuid.null"))
        private val SYSTEM_GUID = CModelImageGuid(fixedUuid("CModelImageGuid.system"))

        /** The guid that stands for "no model image". */
        fun nullGuid(): CModelImageGuid = NULL_GUID

        /** The guid of the model image the application itself provides. */
        fun systemGuid(): CModelImageGuid = SYSTEM_GUID
    }
}
