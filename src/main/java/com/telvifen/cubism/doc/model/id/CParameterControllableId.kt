package com.telvifen.cubism.doc.model.id

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Abstract base for ids that parameters can control. Subclasses must override serialize and
 * deserialize, because the versions here always throw.
 */
@SerializableClass
@SuppressSerializeSuperClass
abstract class CParameterControllableId : Id {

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
        // Validates for every subclass, so subclasses that call super(id) need no check of their
        // own.
        IdValidator.warnIfUnavailable(id)
    }

    /**
     * An anonymous subclass is used because the class is abstract; it inherits the throwing
     * serializer.
     */
    companion object {

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = object : CParameterControllableId("__NotInitialized__") {

        }

        /**
         * Returns a instance of [CParameterControllableId] indicating an ID is not initialized.
         *
         * @return Instance of [CParameterControllableId] indicating an ID is not initialized.
         */
        val notInitialized: CParameterControllableId
            get() = NOT_INITIALIZED
    }

    /**
     * Serializer.
     *
     * @param self Destination.
     * @param writer Writer.
     */
    override fun serialize(self: Element, writer: XmlWriter) {

        // Reaching this means a concrete subclass did not override serialize, which includes the
        // anonymous NOT_INITIALIZED instance.
        throw IllegalStateException()
    }

    /**
     * Deserializer.
     *
     * @param self Source element.
     * @param reader Reader.
     */
    override fun deserialize(self: Element, reader: XmlReader) {

        // Deserializing requires a concrete subclass that overrides this method.
        throw IllegalStateException()
    }
}
