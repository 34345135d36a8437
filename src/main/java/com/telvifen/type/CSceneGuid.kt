/*
 * Identifies a scene; equality and file storage come from Guid's UUID text.
 */
package com.telvifen.type

import com.telvifen.serialize.SerializableClass

/**
 * Guid of a scene.
 */
@SerializableClass
class CSceneGuid : Guid {
    constructor() : super()

    constructor(uuidString: String) : super(uuidString)
}
