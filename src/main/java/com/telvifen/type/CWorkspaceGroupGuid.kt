package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a group of workspaces.
 */
@SerializableClass
class CWorkspaceGroupGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        // Only the UUID texts are kept here. Each call returns a new guid, equal to those from
        // earlier calls.
        private val DEFAULT = fixedUuid("CWorkspaceGroupGuid.default")
        private val UNASSIGNED = fixedUuid("CWorkspaceGroupGuid.unassigned")

        /** A new guid with the default value, for a group being read from a file. */
        fun createDefault(): CWorkspaceGroupGuid = CWorkspaceGroupGuid(DEFAULT)

        /** A new guid that marks a workspace that belongs to no group. */
        fun unassigned(): CWorkspaceGroupGuid = CWorkspaceGroupGuid(UNASSIGNED)
    }
}
