package com.telvifen.cubism.doc.model.id

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Brush id that derives directly from Id, not from CParameterControllableId, so parameters cannot
 * control it.
 */
@SerializableClass
@SuppressSerializeSuperClass
open class CArtPathBrushId : Id {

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
        // An unusable id string only produces a warning; the object is still built.
        IdValidator.warnIfUnavailable(id)
    }

    /**
     * notInitialized always returns the same shared instance.
     */
    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CArtPathBrushId("__NotInitialized__")

        /**
         * Returns a instance of [CArtPathBrushId] indicating an ID is not initialized.
         *
         * @return Instance of [CArtPathBrushId] indicating an ID is not initialized.
         */
        val notInitialized: CArtPathBrushId
            get() = NOT_INITIALIZED
    }

    /**
     * Serializer.
     *
     * @param self Destination.
     * @param writer Writer.
     */
    override fun serialize(self: Element, writer: XmlWriter) {
        // Writes only the "idstr" attribute, because the superclass is not serialized.
        self.setAttribute("idstr", idString)
    }

    /**
     * Deserializer.
     *
     * @param self Source element.
     * @param reader Reader.
     */
    override fun deserialize(self: Element, reader: XmlReader) {
        // A missing "idstr" attribute gives a null id string.
        idString = self.getAttributeValue("idstr")
    }
}
