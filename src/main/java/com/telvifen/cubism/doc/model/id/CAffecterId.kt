package com.telvifen.cubism.doc.model.id

import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Identifier for an affecter; stored in XML as a single "idstr" attribute, with superclass
 * serialization suppressed.
 */
@SerializableClass
@SuppressSerializeSuperClass
open class CAffecterId : CParameterControllableId {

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
        // Warns about an unusable id string but still builds the object, so an invalid id is kept
        // as given.
        IdValidator.warnIfUnavailable(id)
    }

    /**
     * The shared not-initialized instance is built through the validating constructor, so it
     * passes the same check as any other id.
     */
    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CAffecterId("__NotInitialized__")

        /**
         * Returns a instance of [CAffecterId] indicating an ID is not initialized.
         *
         * @return Instance of [CAffecterId] indicating an ID is not initialized.
         */
        val notInitialized: CAffecterId
            get() = NOT_INITIALIZED
    }

    /**
     * Serializer.
     *
     * @param self Destination.
     * @param writer Writer.
     */
    override fun serialize(self: Element, writer: XmlWriter) {
        // Only the id string is written; this must stay in step with the attribute name read in
        // deserialize.
        self.setAttribute("idstr", idString)
    }

    /**
     * Deserializer.
     *
     * @param self Source element.
     * @param reader Reader.
     */
    override fun deserialize(self: Element, reader: XmlReader) {
        // If the "idstr" attribute is absent, getAttributeValue returns null and that null is
        // stored as the id string.
        idString = self.getAttributeValue("idstr")
    }
}
