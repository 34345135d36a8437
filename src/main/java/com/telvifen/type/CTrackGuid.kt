package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a track of a scene.
 */
@SerializableClass
class CTrackGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        // Built from a fixed name, so it is equal in every file and run.
        private val NONE = CTrackGuid(fixedUuid("CTrackGuid.none"))

        /** The guid that stands for "no track". */
        fun none(): CTrackGuid = NONE
    }
}
