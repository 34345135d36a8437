/*
 * Identifies an alias by a string that goes through IdValidator when passed to the constructor,
 * and stores that string in an XML element's idstr attribute and reads it back from there.
 */
package com.telvifen.cubism.doc.model.id

import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

@SerializableClass
@SuppressSerializeSuperClass
class CAliasId : CParameterControllableId {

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
        IdValidator.warnIfUnavailable(id)
    }

    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CAliasId("__NotInitialized__")
    }

    /**
     * These overrides are required, because the inherited CParameterControllableId versions of
     * serialize and deserialize throw IllegalStateException.
     */
    override fun serialize(self: Element, writer: XmlWriter) {
        self.setAttribute("idstr", idString)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        idString = self.getAttributeValue("idstr")
    }
}
