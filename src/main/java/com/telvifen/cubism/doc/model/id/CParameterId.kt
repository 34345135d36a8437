package com.telvifen.cubism.doc.model.id

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Id of a parameter, such as "ParamAngleX".
 */
@SerializableClass
@SuppressSerializeSuperClass
open class CParameterId : Id {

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
     * One shared not-initialized instance, reached through notInitialized rather than built anew.
     */
    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CParameterId("__NotInitialized__")

        /**
         * Returns the shared instance of [CParameterId] indicating an ID is not initialized.
         */
        val notInitialized: CParameterId
            get() = NOT_INITIALIZED
    }

    /**
     * The id without its standard prefix ("Param"), for compact display: "ParamAngleX" gives
     * "AngleX". An id that is only the prefix, or has another form, is returned whole.
     */
    val shortIdString: String
        get() = if (idString.length > 5 && idString.startsWith("Param")) idString.substring(5) else idString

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
