/*
 * Identifies an effect by a string that goes through IdValidator when passed in, and round-trips
 * that string through an XML element's idstr attribute.
 */
package com.telvifen.cubism.doc.model.id

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

@SerializableClass
@SuppressSerializeSuperClass
class CEffectId : Id {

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
        // The no-argument constructor skips this check, so an ID filled in later by deserialize is
        // not validated.
        IdValidator.warnIfUnavailable(id)
    }

    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CEffectId("__NotInitialized__")
    }

    override fun serialize(self: Element, writer: XmlWriter) {
        self.setAttribute("idstr", idString)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        // Reads the attribute name that serialize writes, so the two must stay in step.
        idString = self.getAttributeValue("idstr")
    }
}
