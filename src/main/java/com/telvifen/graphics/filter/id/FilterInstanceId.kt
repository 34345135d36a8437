/*
 * Identifies a filter instance by an id string and serializes it as the single idstr attribute
 * instead of the superclass's fields. The two-argument constructor can skip the IdValidator check,
 * which the NOT_INITIALIZED placeholder does.
 */
package com.telvifen.graphics.filter.id

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * フィルタインスタンスを識別するためのID
 */
@SerializableClass
@SuppressSerializeSuperClass
internal open class FilterInstanceId : Id {


    constructor() : super()

    constructor(idStr: String, skipVerify: Boolean) : super(idStr) {
        if (!skipVerify) {
            IdValidator.warnIfUnavailable(idStr)
        }
    }

    override fun serialize(self: Element, writer: XmlWriter) {
        self.setAttribute("idstr", idString)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        idString = self.getAttributeValue("idstr")
    }

    companion object {
        /**
         * Built with skipVerify true, so this placeholder never goes through IdValidator.
         */
        val NOT_INITIALIZED = FilterInstanceId("__NotInitialized__", true)
    }
}
