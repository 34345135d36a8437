package com.telvifen.cubism.doc.model.id

import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Drawable id; validation of the id string happens in the CParameterControllableId constructor.
 */
@SerializableClass
@SuppressSerializeSuperClass
open class CDrawableId : CParameterControllableId {

    /**
     * Constructor.
     */
    constructor() : super()

    /**
     * Constructor.
     *
     * @param id String to be the origin.
     */
    constructor(id: String) : super(id)

    /**
     * notInitialized returns one shared instance on every call.
     */
    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CDrawableId("__NotInitialized__")

        /**
         * Returns a instance of [CDrawableId] indicating an ID is not initialized.
         *
         * @return Instance of [CDrawableId] indicating an ID is not initialized.
         */
        val notInitialized: CDrawableId
            get() = NOT_INITIALIZED
    }

    /**
     * Serializer.
     *
     * @param self Destination.
     * @param writer Writer.
     */
    override fun serialize(self: Element, writer: XmlWriter) {
        // Overrides the base serializer, which always throws; writes only "idstr".
        self.setAttribute("idstr", idString)
    }

    /**
     * Deserializer.
     *
     * @param self Source element.
     * @param reader Reader.
     */
    override fun deserialize(self: Element, reader: XmlReader) {
        // This must read the same attribute name that serialize writes; a missing attribute gives
        // null.
        idString = self.getAttributeValue("idstr")
    }
}
