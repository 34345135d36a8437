package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a part.
 */
@SerializableClass
class CPartGuid : CParameterControllableGuid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        // Built from a fixed name, so it is equal in every file and run.
        private val ROOT_GUID = CPartGuid(fixedUuid("CPartGuid.root"))

        /** The guid of the root part of a model. */
        val root: CPartGuid
            get() = ROOT_GUID

        /** Reserved: kept as is when objects are copied. */
        val reservedGuid: CPartGuid
            get() = ROOT_GUID

        /** Stands for "no parent part" in copied data. */
        val BLENDER: CPartGuid = CPartGuid(fixedUuid("CPartGuid.blender"))

        // root() and rootGuid() return the same instance as the root property.
        fun root(): CPartGuid = ROOT_GUID

        fun rootGuid(): CPartGuid = ROOT_GUID
    }
}
