/*
 * Base class for serializable mapping details keyed by an audio id. Subclasses supply the XML
 * property text, a hash-based checksum and a value comparison, and they do their copying through
 * ICopyable.
 */
package com.telvifen.cubism.doc.model.motionSync.data

import com.telvifen.core.ICopyable
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

@SerializableClass
abstract class AMappingDetail : ICopyable {
    @Serialize
    protected var _audioId: String = audioId

    @DontSerialize
    val audioId get() = _audioId

    @Deprecated("For serialize")
    constructor()

    constructor(audioId: String) {
        _audioId = audioId
    }

    abstract fun getPropertyStrByXmlLabel(label: String): String

    abstract fun checksum(): Int

    abstract fun equalsValue(other: AMappingDetail): Boolean
}
