package com.telvifen.cubism.doc.model.id

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Class handling Id used in MotionSync settings.<br>
 * Since it is ID ultimately, it inherits Id class.<br>
 * It uses xml serialize.
 */
@SerializableClass
@SuppressSerializeSuperClass
open class CMotionSyncSettingId : Id {

    /**
     * Constructor.<br>
     *
     * @param id String to be the origin.
     */
    constructor(id: String) : super(id) {
        // Warns on an unusable id string but keeps it.
        IdValidator.warnIfUnavailable(id)
    }

    /**
     * The no-argument constructor leaves the id string for deserialize to fill in.
     */
    constructor() : super()

    /**
     * notInitialized always returns the same instance, built from the reserved string
     * "__NotInitialized__".
     */
    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CMotionSyncSettingId("__NotInitialized__")

        /**
         * Returns a instance of [CMotionSyncSettingId] indicating an ID is not initialized.
         *
         * @return Instance of [CMotionSyncSettingId] indicating an ID is not initialized.
         */
        val notInitialized: CMotionSyncSettingId
            get() = NOT_INITIALIZED
    }

    /**
     * Serializer.
     *
     * @param self   Destination.
     * @param writer Writer.
     */
    override fun serialize(self: Element, writer: XmlWriter) {
        // The attribute name must match deserialize, since the superclass is not serialized.
        self.setAttribute("idstr", idString)
    }

    /**
     * Deserializer.
     *
     * @param self   Source element.
     * @param reader Reader.
     */
    override fun deserialize(self: Element, reader: XmlReader) {
        // If "idstr" is missing, the id string becomes null.
        idString = self.getAttributeValue("idstr")
    }
}
