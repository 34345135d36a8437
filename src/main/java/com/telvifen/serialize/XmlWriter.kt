package com.telvifen.serialize

import org.jdom.Document
import org.jdom.Element
import org.jdom.Verifier
import java.util.Base64
import java.util.IdentityHashMap

/**
 * Writes an object graph as an XML document.
 *
 * Every archived object is written once, into the `objects` table of the document, under a number;
 * each place that holds it gets a `ref` to that number, so shared objects and cycles come back as
 * they were. Values are elements named after their kind, with the field name in the `key`
 * attribute: `<int key="width">320</int>`, `<string>`, `<list class="...">`, `<map>`, `<enum>`,
 * `<float-array>`, `<ref xref="3"/>`, `<null/>`.
 *
 * An object's fields are written by reflection (see [SerializableClass]); an [IXmlSerializable]
 * then writes the rest itself into its element through [writeObject], [writeBool] and
 * [setVersion].
 */
class XmlWriter {
    /**
     * An object element with the number it was given when first met; the table is sorted by the
     * number ([IndexedNodeComparator]) since objects are finished in another order.
     */
    class IndexedNode(val index: Int, val element: Element)

    /**
     * Insertion order fixes the order of the versions element. Setting the same key twice keeps
     * the last version.
     */
    private val versions = LinkedHashMap<String, Int>()
    /**
     * Objects are matched by identity, not equals, so two equal but distinct objects are written
     * as two entries.
     */
    private val objectIndices = IdentityHashMap<Any, Int>()
    /**
     * Nodes are appended when an object is finished, which is after the objects it holds.
     */
    private val objectNodes = ArrayList<IndexedNode>()

    /** Records the data version of [key] (usually a class name); read back with [XmlReader.getVersion]. */
    fun setVersion(key: String, version: Int) {
        versions[key] = version
    }

    /** Appends [value] to [parent] under [name]. */
    fun writeObject(parent: Element, name: String, value: Any?) {
        // Writing the same name twice adds two children, and the reader takes only the first.
        parent.addContent(toElement(value).setAttribute(ATTR_KEY, name))
    }

    fun writeBool(parent: Element, name: String, value: Boolean) {
        writeObject(parent, name, value)
    }

    /**
     * Writes [root] and everything it holds as a document; [fileFormatVersion] is put on the root
     * element when it is not negative.
     */
    fun createDocument(root: Any?, fileFormatVersion: Long = -1): Document {
        val main = Element(TAG_ROOT)
        // The root is written first, so the setVersion calls and the object table are complete
        // before the archive is built.
        main.addContent(toElement(root))
        val archive = Element(TAG_ARCHIVE)
        if (fileFormatVersion >= 0) {
            archive.setAttribute(ATTR_FILE_FORMAT_VERSION, fileFormatVersion.toString())
        }
        val versionsElement = Element(TAG_VERSIONS)
        for ((key, version) in versions) {
            versionsElement.addContent(Element(TAG_VERSION).setAttribute(ATTR_KEY, key).setText(version.toString()))
        }
        val table = Element(TAG_OBJECTS)
        // Objects held by another object are finished first. If A (0) holds B (1), the list is [B,
        // A] and sorting gives [A, B].
        for (node in objectNodes.sortedWith(IndexedNodeComparator())) {
            table.addContent(node.element)
        }
        archive.addContent(versionsElement)
        archive.addContent(table)
        // Child order in the archive is versions, objects, root.
        archive.addContent(main)
        return Document(archive)
    }

    /**
     * Branch order matters: IXmlSerializable is tested before Array, Collection and Map, so a
     * collection that writes itself becomes an object.
     */
    private fun toElement(value: Any?): Element = when (value) {
        null -> Element(TAG_NULL)
        is String -> stringElement(value)
        is Boolean -> Element(TAG_BOOLEAN).setText(value.toString())
        is Int -> Element(TAG_INT).setText(value.toString())
        is Long -> Element(TAG_LONG).setText(value.toString())
        is Float -> Element(TAG_FLOAT).setText(value.toString())
        is Double -> Element(TAG_DOUBLE).setText(value.toString())
        is Short -> Element(TAG_SHORT).setText(value.toString())
        is Byte -> Element(TAG_BYTE).setText(value.toString())
        is Char -> Element(TAG_CHAR).setText(value.code.toString())
        is Enum<*> -> Element(TAG_ENUM).setAttribute(ATTR_CLASS, enumClass(value).name).setText(value.name)
        is BooleanArray -> Element(TAG_BOOLEAN_ARRAY).setText(value.joinToString(" ") { if (it) "1" else "0" })
        is ByteArray -> Element(TAG_BYTE_ARRAY).setText(Base64.getEncoder().encodeToString(value))
        is ShortArray -> Element(TAG_SHORT_ARRAY).setText(value.joinToString(" "))
        is CharArray -> Element(TAG_CHAR_ARRAY).setText(value.joinToString(" ") { it.code.toString() })
        is IntArray -> Element(TAG_INT_ARRAY).setText(value.joinToString(" "))
        is LongArray -> Element(TAG_LONG_ARRAY).setText(value.joinToString(" "))
        is FloatArray -> Element(TAG_FLOAT_ARRAY).setText(value.joinToString(" "))
        is DoubleArray -> Element(TAG_DOUBLE_ARRAY).setText(value.joinToString(" "))
        // a collection that writes itself is kept as an object
        is IXmlSerializable -> objectElement(value)
        is Array<*> -> Element(TAG_ARRAY).setAttribute(ATTR_CLASS, value.javaClass.componentType.name).also { e ->
            value.forEach { e.addContent(toElement(it)) }
        }
        is Collection<*> -> Element(TAG_LIST).setAttribute(ATTR_CLASS, value.javaClass.name).also { e ->
            value.forEach { e.addContent(toElement(it)) }
        }
        is Map<*, *> -> Element(TAG_MAP).setAttribute(ATTR_CLASS, value.javaClass.name).also { e ->
            for ((k, v) in value) {
                // Each entry holds the key element and then the value element; the reader depends
                // on that order.
                e.addContent(Element(TAG_ENTRY).addContent(toElement(k)).addContent(toElement(v)))
            }
        }
        else -> objectElement(value)
    }

    /**
     * True for values of the kinds listed in the class comment, for objects of archived classes
     * and for Kotlin objects (kept by class name); anything else is left out with a warning.
     */
    private fun isWritable(value: Any?): Boolean = when (value) {
        null, is String, is Boolean, is Int, is Long, is Float, is Double, is Short, is Byte, is Char,
        is Enum<*>, is Array<*>, is Collection<*>, is Map<*, *>,
        is BooleanArray, is ByteArray, is ShortArray, is CharArray, is IntArray, is LongArray, is FloatArray, is DoubleArray -> true
        is Function<*> -> false
        else -> {
            val c = value.javaClass
            // Synthetic and hidden classes are refused because their names cannot be loaded back
            // by the reader.
            val ok = !c.isSynthetic && !c.isHidden &&
                    (SerializeReflect.isSerializableClass(c) || isKotlinObject(value))
            if (!ok) SerializeReflect.warnNotSerializable(c)
            ok
        }
    }

    /**
     * Only a NotSerializableClass mark on the class itself is checked here.
     */
    private fun isKotlinObject(value: Any): Boolean =
        !value.javaClass.isAnnotationPresent(NotSerializableClass::class.java) && SerializeReflect.objectInstance(value.javaClass) === value

    private fun enumClass(value: Enum<*>): Class<*> = value.javaClass.let { if (it.isEnum) it else it.superclass }

    private fun stringElement(value: String): Element {
        // Text that XML cannot carry (control characters) is stored as Base64 of its UTF-8 bytes.
        return if (Verifier.checkCharacterData(value) == null) {
            Element(TAG_STRING).setText(value)
        } else {
            Element(TAG_STRING).setAttribute(ATTR_ENCODING, ENCODING_BASE64)
                .setText(Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8)))
        }
    }

    /**
     * A reference to [value] in the object table, writing the object there first if it is new; a
     * Kotlin object is kept by its class name, and a value that cannot be archived is written as
     * null.
     */
    private fun objectElement(value: Any): Element {
        val c = value.javaClass
        // Inside a collection or map, an unwritable value becomes null, which keeps the positions
        // of the other items.
        if (!isWritable(value)) return Element(TAG_NULL)
        // Kotlin objects stay out of the table, and the reader resolves them to the same INSTANCE.
        if (isKotlinObject(value)) {
            return Element(TAG_SINGLETON).setAttribute(ATTR_CLASS, c.name)
        }
        val known = objectIndices[value]
        if (known != null) {
            return Element(TAG_REF).setAttribute(ATTR_REF, known.toString())
        }
        // Indices are 0, 1, 2 and so on, in the order objects are first met.
        val index = objectIndices.size
        // The object is registered before its fields are written, so a cycle back to it yields a
        // ref instead of endless recursion.
        objectIndices[value] = index
        val element = Element(TAG_OBJECT).setAttribute(ATTR_ID, index.toString()).setAttribute(ATTR_CLASS, c.name)
        for (field in SerializeReflect.fieldsOf(c)) {
            val fieldValue = field.get(value)
            // An unwritable field is left out entirely, and the reader keeps that field's value
            // from newInstance.
            if (isWritable(fieldValue)) {
                writeObject(element, field.name, fieldValue)
            }
        }
        if (value is IXmlSerializable) {
            value.serialize(element, this)
        }
        // The node is added only after its children, which is why createDocument sorts the table.
        objectNodes.add(IndexedNode(index, element))
        return Element(TAG_REF).setAttribute(ATTR_REF, index.toString())
    }

    internal companion object {
        const val TAG_ARCHIVE = "archive"
        const val TAG_VERSIONS = "versions"
        const val TAG_VERSION = "version"
        const val TAG_OBJECTS = "objects"
        const val TAG_ROOT = "root"
        const val TAG_OBJECT = "object"
        const val TAG_REF = "ref"
        const val TAG_SINGLETON = "singleton"
        const val TAG_NULL = "null"
        const val TAG_STRING = "string"
        const val TAG_BOOLEAN = "boolean"
        const val TAG_INT = "int"
        const val TAG_LONG = "long"
        const val TAG_FLOAT = "float"
        const val TAG_DOUBLE = "double"
        const val TAG_SHORT = "short"
        const val TAG_BYTE = "byte"
        const val TAG_CHAR = "char"
        const val TAG_ENUM = "enum"
        const val TAG_BOOLEAN_ARRAY = "boolean-array"
        const val TAG_BYTE_ARRAY = "byte-array"
        const val TAG_SHORT_ARRAY = "short-array"
        const val TAG_CHAR_ARRAY = "char-array"
        const val TAG_INT_ARRAY = "int-array"
        const val TAG_LONG_ARRAY = "long-array"
        const val TAG_FLOAT_ARRAY = "float-array"
        const val TAG_DOUBLE_ARRAY = "double-array"
        const val TAG_ARRAY = "array"
        const val TAG_LIST = "list"
        const val TAG_MAP = "map"
        const val TAG_ENTRY = "entry"
        const val ATTR_KEY = "key"
        const val ATTR_CLASS = "class"
        /**
         * These names are stored in files, so changing them means documents already written no
         * longer read back.
         */
        const val ATTR_ID = "xid"
        const val ATTR_REF = "xref"
        const val ATTR_ENCODING = "encoding"
        const val ATTR_FILE_FORMAT_VERSION = "fileFormatVersion"
        const val ENCODING_BASE64 = "base64"
    }
}
