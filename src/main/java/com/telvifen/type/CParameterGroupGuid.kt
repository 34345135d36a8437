package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a parameter group.
 */
@SerializableClass
class CParameterGroupGuid : CParameterGroupEntryGuid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        // Built from a fixed name, so the root is equal in every file and run.
        private val ROOT = CParameterGroupGuid(fixedUuid("CParameterGroupGuid.root"))

        /** The guid of the root group that holds every parameter and group of a model. */
        fun rootGuid(): CParameterGroupGuid = ROOT

        // root(), rootGroupGuid() and baseGuid() all return the same instance as rootGuid().
        fun root(): CParameterGroupGuid = ROOT

        fun rootGroupGuid(): CParameterGroupGuid = ROOT

        fun baseGuid(): CParameterGroupGuid = ROOT
    }
}
