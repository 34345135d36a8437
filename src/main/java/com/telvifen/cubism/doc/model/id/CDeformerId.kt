package com.telvifen.cubism.doc.model.id

import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * Deformer id; this constructor does not call IdValidator itself, and the superclass constructor
 * performs the check.
 */
@SerializableClass
@SuppressSerializeSuperClass
open class CDeformerId : CParameterControllableId {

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
     * The reserved strings "__RootDeformer__" and "__NotInitialized__" mark special ids, and both
     * objects are shared singletons.
     */
    companion object {

        /**
         * Root Deformer Id.
         */
        private val ROOT = CDeformerId("__RootDeformer__")

        /** Not-initialized ID. */
        private val NOT_INITIALIZED = CDeformerId("__NotInitialized__")

        /**
         * Returns root deformer ID.
         *
         * @return Root deformer ID.
         */
        val root: CDeformerId
            get() = ROOT

        /**
         * Returns a instance of [CDeformerId] indicating an ID is not initialized.
         *
         * @return Instance of [CDeformerId] indicating an ID is not initialized.
         */
        val notInitialized: CDeformerId
            get() = NOT_INITIALIZED
    }

    /**
     * Equality.
     *
     * @param other Object to be compared.
     * @return true if equal.
     */
    override fun equals(other: Any?): Boolean {

        // The is-check below already rejects null, so this early return only makes the null case
        // explicit.
        if (other == null) {
            return false
        }

        // Any subclass of CDeformerId with the same string compares equal. hashCode is not
        // overridden here, so it must agree with the inherited one.
        if (other !is CDeformerId) {
            return false
        }

        // Two ids with null strings compare equal.
        return idString == other.idString
    }

    /**
     * Serializer.
     *
     * @param self Destination.
     * @param writer Writer.
     */
    override fun serialize(self: Element, writer: XmlWriter) {
        // Only "idstr" is persisted.
        self.setAttribute("idstr", idString)
    }

    /**
     * Deserializer.
     *
     * @param self Source element.
     * @param reader Reader.
     */
    override fun deserialize(self: Element, reader: XmlReader) {
        // A missing attribute gives a null id string.
        idString = self.getAttributeValue("idstr")
    }
}
