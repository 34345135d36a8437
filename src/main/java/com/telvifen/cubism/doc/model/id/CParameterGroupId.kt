package com.telvifen.cubism.doc.model.id

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Id of a parameter group, such as "ParamGroupFace".
 */
@SerializableClass
@SuppressSerializeSuperClass
open class CParameterGroupId : Id {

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
     * Sentinel ids, each built once with the companion and passed through the warning constructor
     * like any other id.
     */
    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CParameterGroupId("__NotInitialized__")

        /** Id of the root group, which holds every parameter and group of a model. */
        private val ROOT = CParameterGroupId("__RootParameterGroup__")

        /** Id that stands for "no group". */
        private val NULL_GROUP = CParameterGroupId("__NullParameterGroup__")

        /**
         * Returns the same ROOT instance as rootGroupId().
         */
        fun rootId(): CParameterGroupId = ROOT

        fun rootGroupId(): CParameterGroupId = ROOT

        /** The id a group has until it is given one of its own. */
        fun initialId(): CParameterGroupId = NOT_INITIALIZED

        /**
         * Stands for "no group", and is distinct from both the root and the not-initialized id.
         */
        fun nullGroupId(): CParameterGroupId = NULL_GROUP
    }

    /**
     * The id without its standard prefix ("ParamGroup"), for compact display: "ParamGroupFace" gives
     * "Face". An id that is only the prefix, or has another form, is returned whole.
     */
    val shortIdString: String
        get() = if (idString.length > 10 && idString.startsWith("ParamGroup")) idString.substring(10) else idString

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
