package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of one loaded instance of a file content: copied data remembers the document it came
 * from.
 */
@SerializableClass
class FileContentInstanceGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    /**
     * Built from a fixed name, so it is equal in every file and run.
     */
    companion object {
        /** The guid of data that comes from no document. */
        val EMPTY: FileContentInstanceGuid = FileContentInstanceGuid(fixedUuid("FileContentInstanceGuid.empty"))
    }
}
