package com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint

import com.telvifen.serialize.SerializableClass
import com.telvifen.type.Guid

/** The guid of a point that parameter controller markers are attached to. */
@SerializableClass
class ParamCtrlPointGuid : Guid {
    /**
     * Both constructors only forward to Guid; the string one builds the guid from its text form.
     */
    constructor() : super()
    constructor(uuidString: String) : super(uuidString)
}
