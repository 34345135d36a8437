package jp.lanlanex.xml.serialize

import com.telvifen.serialize.XmlWriter
import org.jdom.Element

/**
 * The writing side handed to [XmlSerializable.write]: values go by name into the given element.
 */
class SerializeWriter(private val writer: XmlWriter) {
    /**
     * Every typed writer below goes through the same writeObject; the type travels with the boxed
     * value.
     */
    fun writeValue(element: Element, name: String, value: Any?) {
        writer.writeObject(element, name, value)
    }

    fun writeObject(element: Element, name: String, value: Any?) {
        writer.writeObject(element, name, value)
    }

    fun writeBoolean(element: Element, name: String, value: Boolean) {
        writer.writeObject(element, name, value)
    }

    fun writeInt(element: Element, name: String, value: Int) {
        writer.writeObject(element, name, value)
    }

    fun writeDouble(element: Element, name: String, value: Double) {
        writer.writeObject(element, name, value)
    }

    /** Stores the data version of this element, read back with [SerializeReader.readVersion]. */
    fun writeVersion(element: Element, version: Int) {
        // Stored as an attribute of the element, not through the archiver; writing again replaces
        // the earlier value.
        element.setAttribute(ATTR_VERSION, version.toString())
    }

    internal companion object {
        /**
         * Read back by SerializeReader.readVersion; renaming it makes versions stored earlier read
         * as 0.
         */
        const val ATTR_VERSION = "version"
    }
}
