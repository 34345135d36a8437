package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a parameter.
 */
@SerializableClass
class CParameterGuid : CParameterGroupEntryGuid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        private val NONE = CParameterGuid(fixedUuid("CParameterGuid.none"))

        /** The guid that stands for "no parameter". */
        fun none(): CParameterGuid = NONE

        // Returns the same shared instance as none().
        fun empty(): CParameterGuid = NONE

        /** A new guid with the "no parameter" value, for a field that is set later. */
        fun createDefault(): CParameterGuid = CParameterGuid(NONE.uuidString)
    }
}
