package com.telvifen.cubism.doc.model.id

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Attribute id that derives directly from Id and is stored as a single "idstr" attribute.
 */
@SerializableClass
@SuppressSerializeSuperClass
class CAttrId : Id {

    /**
     * Constructor.
     */
    constructor() : super()

    /**
     * Constructor.
     *
     * @param id String to be the origin.
     */
    constructor(id: String) : super(id) {
        // An invalid id string only triggers a warning and is kept as given.
        IdValidator.warnIfUnavailable(id)
    }

    /**
     * Every caller of notInitialized receives the same instance.
     */
    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CAttrId("__NotInitialized__")

        /**
         * Returns a instance of [CAttrId] indicating an ID is not initialized.
         *
         * @return Instance of [CAttrId] indicating an ID is not initialized.
         */
        val notInitialized: CAttrId
            get() = NOT_INITIALIZED
    }

    /**
     * Serializer.
     *
     * @param self Destination.
     * @param writer Writer.
     */
    override fun serialize(self: Element, writer: XmlWriter) {
        // This must use the same attribute name as deserialize.
        self.setAttribute("idstr", idString)
    }

    /**
     * Deserializer.
     *
     * @param self Source element.
     * @param reader Reader.
     */
    override fun deserialize(self: Element, reader: XmlReader) {
        // A missing attribute leaves the id string null.
        idString = self.getAttributeValue("idstr")
    }
}
