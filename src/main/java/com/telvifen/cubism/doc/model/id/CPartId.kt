package com.telvifen.cubism.doc.model.id

import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Id of a part; validation of the id string happens in the CParameterControllableId
 * constructor.
 */
@SerializableClass
@SuppressSerializeSuperClass
open class CPartId : CParameterControllableId {

    /**
     * Constructor for the deserializer, which fills the id string afterwards.
     */
    constructor() : super()

    /**
     * Constructor.
     *
     * @param id String to be the origin.
     */
    constructor(id: String) : super(id)

    /**
     * Sentinels are built through the CParameterControllableId constructor, so its validation runs
     * for them too.
     */
    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CPartId("__NotInitialized__")

        /**
         * Returns the shared instance of [CPartId] indicating an ID is not initialized.
         */
        val notInitialized: CPartId
            get() = NOT_INITIALIZED

        /** Id of the root part of a model. */
        private val ROOT = CPartId("__RootPart__")

        // Always returns the same ROOT instance.
        fun rootId(): CPartId = ROOT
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
