package com.telvifen.cubism.doc.model.id

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Id of a motion-sync preset.
 */
@SerializableClass
@SuppressSerializeSuperClass
open class MotionSyncPresetId : Id {

    /**
     * Constructor for the deserializer, which fills the id string afterwards.
     */
    constructor() : super()

    /**
     * Constructor.
     *
     * @param id String to be the origin.
     */
    constructor(id: String) : super(id) {
        // Warns on an unusable id string but keeps it.
        IdValidator.warnIfUnavailable(id)
    }

    /**
     * The sentinel is built once, when the companion initializes.
     */
    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = MotionSyncPresetId("__NotInitialized__")
    }

    /**
     * Serializer: only the id string is written.
     */
    override fun serialize(self: Element, writer: XmlWriter) {
        // The attribute name must match the one deserialize reads.
        self.setAttribute("idstr", idString)
    }

    /**
     * Deserializer: reads the attribute that serialize writes.
     */
    override fun deserialize(self: Element, reader: XmlReader) {
        // An element without idstr gives null here, as JDOM returns for a missing attribute.
        idString = self.getAttributeValue("idstr")
    }
}
