package com.telvifen.type

import com.telvifen.guard.GuidGuard
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlSerializeException
import com.telvifen.serialize.XmlWriter
import com.telvifen.serialize.IXmlSerializable
import org.jdom.Element
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Globally unique identifier of a document object.
 *
 * A new guid gets a random UUID; two guids are equal when they are of the same class and carry
 * the same UUID text, so a guid read back from a file equals the one that was saved. The archiver
 * stores only the UUID text (attribute `uuid`).
 */
@SerializableClass
@SuppressSerializeSuperClass
abstract class Guid(uuidString: String) : IXmlSerializable, Comparable<Guid>, Serializable {

    /** The UUID text that identifies this guid. */
    var uuidString: String = uuidString
        private set(value) {
            // a guid that already serves as a hash key must not change
            if (hashed && field != value) {
                GuidGuard.reportChangedAfterHash(this)
            }
            field = value
        }

    /** Creation number, for tracing guids in logs. */
    @Transient
    val debugNo: Int = debugCounter.incrementAndGet()

    /**
     * Set by the first hashCode() call so a later UUID change is reported. It is transient, so it
     * is false in a Java-deserialized copy, and debugNo reads 0 there.
     */
    @Transient
    private var hashed = false

    @Transient
    private var debugInstance: WeakReference<Any>? = null

    /** A guid with a new random UUID. */
    constructor() : this(UUID.randomUUID().toString())

    /** Remembers (weakly) the object this guid belongs to, for debugging. */
    fun setDebug_instance(instance: Any) {
        // A weak reference, so the guid does not keep its object alive.
        debugInstance = WeakReference(instance)
    }

    override fun serialize(self: Element, writer: XmlWriter) {
        // Only the UUID text is written; the class comes from the element the writer produces.
        self.setAttribute(ATTR_UUID, uuidString)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        // A missing attribute throws instead of keeping the random UUID made at construction.
        uuidString = self.getAttributeValue(ATTR_UUID) ?: throw XmlSerializeException("guid without uuid")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match, so a CPartGuid and a CLayerGuid with the same UUID are never
        // equal.
        if (other == null || other.javaClass != javaClass) return false
        return uuidString == (other as Guid).uuidString
    }

    override fun hashCode(): Int {
        // Marks this guid as used as a key before its hash is handed out.
        hashed = true
        return uuidString.hashCode()
    }

    /** Orders by UUID text, then by class name. */
    override fun compareTo(other: Guid): Int {
        // Compares the UUID text as strings, not UUID values.
        val c = uuidString.compareTo(other.uuidString)
        // The class name breaks ties, so guids of different classes with the same UUID compare as
        // non-zero, matching equals.
        return if (c != 0) c else javaClass.name.compareTo(other.javaClass.name)
    }

    override fun toString(): String = uuidString

    companion object {
        private const val serialVersionUID = 1L
        private const val ATTR_UUID = "uuid"
        private val debugCounter = AtomicInteger()

        /**
         * A fixed UUID text derived from [name], for the reserved guids (root objects, "not set"
         * markers) that must be the same in every run and every file.
         */
        internal fun fixedUuid(name: String): String = UUID.nameUUIDFromBytes(name.toByteArray(Charsets.UTF_8)).toString()
    }
}
