/*
 * Identifies a filter value by an id string, written to and read from XML as the idstr attribute
 * only. Unlike FilterInstanceId, its string constructor always runs IdValidator, including for the
 * NOT_INITIALIZED placeholder.
 */
package com.telvifen.graphics.filter.id

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

@SerializableClass
@SuppressSerializeSuperClass
open class FilterValueId : Id {


    constructor() :super()

    constructor(idStr: String) : super(idStr) {
        IdValidator.warnIfUnavailable(idStr)
    }

    override fun serialize(self: Element, writer: XmlWriter) {
        self.setAttribute("idstr", idString)
    }

    /**
     * Reads back exactly the attribute that serialize writes.
     */
    override fun deserialize(self: Element, reader: XmlReader) {
        idString = self.getAttributeValue("idstr")
    }

    companion object {
        val NOT_INITIALIZED = FilterValueId("__NotInitialized__")
    }
}
