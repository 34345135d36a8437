/*
 * Game motion identifier type that adds only a create factory.
 */
package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a game motion.
 */
@SerializableClass
class CGameMotionGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)

    companion object {
        // Same as calling the no-argument constructor.
        fun create(): CGameMotionGuid = CGameMotionGuid()
    }
}
