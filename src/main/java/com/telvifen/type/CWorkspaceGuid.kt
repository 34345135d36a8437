package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a palette layout workspace.
 */
@SerializableClass
class CWorkspaceGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        // Each createDefault() call returns a new guid, all equal to each other.
        private val DEFAULT = fixedUuid("CWorkspaceGuid.default")

        /** A new guid with the default value, for a workspace being read from a file. */
        fun createDefault(): CWorkspaceGuid = CWorkspaceGuid(DEFAULT)
    }
}
