package jp.lanlanex.xml.serialize

import com.telvifen.serialize.UUSerialize
import java.io.File

/**
 * Saves an object ([XmlSerializable], or any archived class) to an XML file and loads it back,
 * through the archiver of [UUSerialize].
 */
object XmlSerializer {
    val instance get() = this

    /**
     * Shared by every caller of this object; off until set.
     */
    private var prettyPrint = false

    /** Whether [save] indents the XML it writes. */
    fun setPrettyPrint(value: Boolean) {
        prettyPrint = value
    }

    fun save(file: File, obj: Any?) {
        // A false result becomes a SerializeException, so callers need not check a return value.
        if (!UUSerialize.serializeToFile(file, obj, prettyPrint = prettyPrint)) {
            throw SerializeException("failed to save ${file.path}")
        }
    }

    fun load(file: File): Any? = UUSerialize.deserializeFromFile(file)

    /**
     * Same as load.
     */
    fun deserialize(file: File): Any? = load(file)
}
