package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a texture atlas.
 */
@SerializableClass
class CTextureAtlasGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        // Built from a fixed name, so a saved "no atlas" guid reads back equal to this one.
        private val NULL_GUID = CTextureAtlasGuid(fixedUuid("CTextureAtlasGuid.null"))

        /** The guid that stands for "no texture atlas". */
        fun nullGuid(): CTextureAtlasGuid = NULL_GUID
    }
}
