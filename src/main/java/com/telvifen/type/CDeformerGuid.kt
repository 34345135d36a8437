package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a deformer.
 */
@SerializableClass
class CDeformerGuid : CParameterControllableGuid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        // Created once. root, ROOT, reservedGuid, root(), rootGuid() and defaultGuid() all return
        // this one instance.
        private val ROOT_GUID = CDeformerGuid(fixedUuid("CDeformerGuid.root"))
        // notSet(), unsetGuid(), nullGuid() and empty() all return this one instance.
        private val NOT_SET = CDeformerGuid(fixedUuid("CDeformerGuid.notSet"))

        /** The guid of the root deformer, the target of objects that no deformer moves. */
        val root: CDeformerGuid
            get() = ROOT_GUID

        val ROOT: CDeformerGuid
            get() = ROOT_GUID

        /** Reserved: kept as is when objects are copied. */
        val reservedGuid: CDeformerGuid
            get() = ROOT_GUID

        fun root(): CDeformerGuid = ROOT_GUID

        fun rootGuid(): CDeformerGuid = ROOT_GUID

        fun defaultGuid(): CDeformerGuid = ROOT_GUID

        /** The guid that stands for "no deformer set". */
        fun notSet(): CDeformerGuid = NOT_SET

        fun unsetGuid(): CDeformerGuid = NOT_SET

        fun nullGuid(): CDeformerGuid = NOT_SET

        fun empty(): CDeformerGuid = NOT_SET
    }
}
