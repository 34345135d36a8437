package jp.lanlanex.xml.serialize

import com.telvifen.serialize.XmlReader
import org.jdom.Element

/**
 * The reading side handed to [XmlSerializable.read]: values are looked up by name in the given
 * element; a missing primitive reads as false or 0.
 */
class SerializeReader(private val reader: XmlReader) {
    fun readValue(element: Element, name: String): Any? = reader.readObject<Any?>(element, name)

    /**
     * Same lookup as readValue.
     */
    fun readObject(element: Element, name: String): Any? = reader.readObject<Any?>(element, name)

    /**
     * A missing value, or one of another type, reads as false.
     */
    fun readBoolean(element: Element, name: String): Boolean = readValue(element, name) as? Boolean ?: false

    /**
     * Any Number is converted, so an Int 3 reads as 3.0; a missing value or a non-number reads as
     * 0.0.
     */
    fun readDouble(element: Element, name: String): Double = (readValue(element, name) as? Number)?.toDouble() ?: 0.0

    /** The version stored with [SerializeWriter.writeVersion], or 0 when there is none. */
    fun readVersion(element: Element): Int = element.getAttributeValue(SerializeWriter.ATTR_VERSION)?.toIntOrNull() ?: 0

    /**
     * Null for the root element, whose parent is the document.
     */
    fun getParent(element: Element): Element? = element.parentElement
}
