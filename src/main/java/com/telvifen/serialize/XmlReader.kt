package com.telvifen.serialize

import com.telvifen.serialize.XmlWriter.Companion.ATTR_CLASS
import com.telvifen.serialize.XmlWriter.Companion.ATTR_ENCODING
import com.telvifen.serialize.XmlWriter.Companion.ATTR_ID
import com.telvifen.serialize.XmlWriter.Companion.ATTR_KEY
import com.telvifen.serialize.XmlWriter.Companion.ATTR_REF
import com.telvifen.serialize.XmlWriter.Companion.ENCODING_BASE64
import org.apache.logging.log4j.LogManager
import org.jdom.Document
import org.jdom.Element
import java.lang.reflect.Field
import java.util.ArrayDeque
import java.util.Base64
import java.util.SortedMap
import java.util.SortedSet
import java.util.TreeMap
import java.util.TreeSet

/**
 * Reads an object graph written by [XmlWriter] from [document].
 *
 * [readRoot] reads the root object; the objects of the table are made as they are first
 * referenced, so every reference to one object gives the same instance. An object's fields are
 * read by reflection, a field missing from the document keeping the value its constructor gave
 * it; an [IXmlSerializable] then reads the rest with [readObject], [readBool] and [getVersion].
 * Work that needs the whole graph is queued with [onPostProcess] and runs when [readRoot] ends.
 */
class XmlReader(val document: Document) {
    /** Values the caller hands to the objects being read (for example their owner). */
    val clientProperty = HashMap<Any, Any?>()

    /**
     * Filled once in init from the versions element. A non-integer version text throws
     * NumberFormatException and fails construction.
     */
    private val versions = HashMap<String, Int>()
    /**
     * Object elements keyed by their xid attribute. A repeated id keeps the later element.
     */
    private val objectElements = HashMap<String, Element>()
    /**
     * Objects already made, keyed by xid. An entry is added before the object's fields are read.
     */
    private val objects = HashMap<String, Any?>()
    /**
     * FIFO, so callbacks run in the order they were queued.
     */
    private val postProcesses = ArrayDeque<() -> Unit>()

    init {
        val archive = document.rootElement
        archive.getChild(XmlWriter.TAG_VERSIONS)?.let { versionsElement ->
            for (e in versionsElement.getChildren(XmlWriter.TAG_VERSION).filterIsInstance<Element>()) {
                versions[e.getAttributeValue(ATTR_KEY)] = e.textTrim.toInt()
            }
        }
        archive.getChild(XmlWriter.TAG_OBJECTS)?.let { table ->
            for (e in table.children.filterIsInstance<Element>()) {
                objectElements[e.getAttributeValue(ATTR_ID)] = e
            }
        }
    }

    /** The file format version on the document's root element, or -1. */
    val fileFormatVersion: Long
        get() = document.rootElement.getAttributeValue(XmlWriter.ATTR_FILE_FORMAT_VERSION)?.toLongOrNull() ?: -1L

    /** The version recorded with [XmlWriter.setVersion] under [key], or null. */
    fun getVersion(key: String): Int? = versions[key]

    /** Queues [callback] to run once the whole document has been read. */
    fun onPostProcess(callback: () -> Unit) {
        postProcesses.add(callback)
    }

    /**
     * Reads the value written under [name] into [parent]; null when there is none.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> readObject(parent: Element, name: String): T? {
        // Only the first child with this key is read.
        val e = findChild(parent, name) ?: return null
        return readValue(e) as T?
    }

    /**
     * A value of another type gives null instead of throwing.
     */
    fun readBool(parent: Element, name: String): Boolean? = readObject<Any?>(parent, name) as? Boolean

    /**
     * Reads the root object of the document, then runs the queued post-processes.
     */
    fun readRoot(): Any? {
        val main = document.rootElement.getChild(XmlWriter.TAG_ROOT)
            ?: throw XmlSerializeException("no root in document")
        // Only the first element under root is read. An empty root gives null, but queued
        // callbacks still run.
        val value = main.children.filterIsInstance<Element>().firstOrNull()?.let { readValue(it) }
        while (postProcesses.isNotEmpty()) {
            // Callbacks may queue further callbacks, so the loop runs until the queue is empty.
            postProcesses.poll().invoke()
        }
        return value
    }

    /**
     * children also holds text nodes, so only elements are compared.
     */
    private fun findChild(parent: Element, name: String): Element? =
        parent.children.firstOrNull { it is Element && it.getAttributeValue(ATTR_KEY) == name } as Element?

    private fun readValue(e: Element): Any? = when (e.name) {
        XmlWriter.TAG_NULL -> null
        // The writer uses base64 when the text holds characters XML cannot carry.
        XmlWriter.TAG_STRING -> if (e.getAttributeValue(ATTR_ENCODING) == ENCODING_BASE64) {
            String(Base64.getDecoder().decode(e.textTrim), Charsets.UTF_8)
        } else {
            // Untrimmed text, so leading and trailing whitespace of the string survive. The writer
            // preserves text.
            e.text
        }
        XmlWriter.TAG_BOOLEAN -> e.textTrim.toBoolean()
        XmlWriter.TAG_INT -> e.textTrim.toInt()
        XmlWriter.TAG_LONG -> e.textTrim.toLong()
        XmlWriter.TAG_FLOAT -> e.textTrim.toFloat()
        XmlWriter.TAG_DOUBLE -> e.textTrim.toDouble()
        XmlWriter.TAG_SHORT -> e.textTrim.toShort()
        XmlWriter.TAG_BYTE -> e.textTrim.toByte()
        // Chars are stored as code numbers: 'A' is written as 65.
        XmlWriter.TAG_CHAR -> e.textTrim.toInt().toChar()
        // Constants are matched by name. A name the enum no longer has throws
        // NoSuchElementException.
        XmlWriter.TAG_ENUM -> SerializeReflect.classForName(e.getAttributeValue(ATTR_CLASS)).enumConstants
            .first { (it as Enum<*>).name == e.textTrim }
        // Only "1" reads as true; any other word reads as false.
        XmlWriter.TAG_BOOLEAN_ARRAY -> words(e).map { it == "1" }.toBooleanArray()
        XmlWriter.TAG_BYTE_ARRAY -> Base64.getDecoder().decode(e.textTrim)
        XmlWriter.TAG_SHORT_ARRAY -> words(e).map { it.toShort() }.toShortArray()
        XmlWriter.TAG_CHAR_ARRAY -> words(e).map { it.toInt().toChar() }.toCharArray()
        XmlWriter.TAG_INT_ARRAY -> words(e).map { it.toInt() }.toIntArray()
        XmlWriter.TAG_LONG_ARRAY -> words(e).map { it.toLong() }.toLongArray()
        XmlWriter.TAG_FLOAT_ARRAY -> words(e).map { it.toFloat() }.toFloatArray()
        XmlWriter.TAG_DOUBLE_ARRAY -> words(e).map { it.toDouble() }.toDoubleArray()
        XmlWriter.TAG_ARRAY -> readArray(e)
        XmlWriter.TAG_LIST -> readCollection(e)
        XmlWriter.TAG_MAP -> readMap(e)
        XmlWriter.TAG_SINGLETON -> SerializeReflect.objectInstance(SerializeReflect.classForName(e.getAttributeValue(ATTR_CLASS)))
        XmlWriter.TAG_REF -> readTableObject(e.getAttributeValue(ATTR_REF))
        else -> throw XmlSerializeException("unknown element : ${e.name}")
    }

    /**
     * Split on single spaces with empty parts dropped, so empty text gives an empty array.
     */
    private fun words(e: Element): List<String> = e.textTrim.split(' ').filter { it.isNotEmpty() }

    private fun valueElements(e: Element): List<Element> = e.children.filterIsInstance<Element>()

    private fun readArray(e: Element): Any {
        val items = valueElements(e)
        // The class attribute names the component type: "java.lang.String" gives a String[] of
        // items.size.
        val array = java.lang.reflect.Array.newInstance(SerializeReflect.classForName(e.getAttributeValue(ATTR_CLASS)), items.size)
        items.forEachIndexed { i, item -> java.lang.reflect.Array.set(array, i, readValue(item)) }
        return array
    }

    @Suppress("UNCHECKED_CAST")
    private fun readCollection(e: Element): Collection<Any?> {
        val c = SerializeReflect.classForName(e.getAttributeValue(ATTR_CLASS))
        // Without a public no-argument constructor, a standard type is chosen by interface, so the
        // read collection may be of another class than the one written.
        val collection = (newContainer(c) as? MutableCollection<Any?>) ?: when {
            SortedSet::class.java.isAssignableFrom(c) -> TreeSet()
            Set::class.java.isAssignableFrom(c) -> LinkedHashSet()
            java.util.Queue::class.java.isAssignableFrom(c) -> ArrayDeque()
            else -> ArrayList()
        }
        // Items are added in document order, which is the order in which they were iterated when
        // written.
        valueElements(e).mapTo(collection) { readValue(it) }
        return collection
    }

    @Suppress("UNCHECKED_CAST")
    private fun readMap(e: Element): Map<Any?, Any?> {
        val c = SerializeReflect.classForName(e.getAttributeValue(ATTR_CLASS))
        val map = (newContainer(c) as? MutableMap<Any?, Any?>)
            ?: if (SortedMap::class.java.isAssignableFrom(c)) TreeMap() else LinkedHashMap()
        for (entry in e.getChildren(XmlWriter.TAG_ENTRY).filterIsInstance<Element>()) {
            // Each entry holds the key element and then the value element. Fewer than two children
            // throws.
            val (k, v) = valueElements(entry)
            map[readValue(k)] = readValue(v)
        }
        return map
    }

    /** A new empty container of the written class, or null where it has no public way to make one. */
    private fun newContainer(c: Class<*>): Any? {
        // A Kotlin object is never used as the container, so the shared instance is never filled.
        SerializeReflect.objectInstance(c)?.let { return null }
        return try {
            // getConstructor finds only public constructors.
            c.getConstructor().newInstance()
        } catch (e: ReflectiveOperationException) {
            null
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun readTableObject(id: String): Any? {
        // A hit here also covers an object still being read, which is how cycles resolve to one
        // instance.
        if (objects.containsKey(id)) return objects[id]
        val e = objectElements[id] ?: throw XmlSerializeException("missing object : $id")
        val c = SerializeReflect.classForName(e.getAttributeValue(ATTR_CLASS))
        // The instance comes from the no-argument constructor if there is one; otherwise no
        // constructor runs.
        val obj = SerializeReflect.newInstance(c)
        // registered before its fields are read, so references back to it resolve to it
        objects[id] = obj
        for (field in SerializeReflect.fieldsOf(c)) {
            // A field with no element keeps the value it had after newInstance.
            val item = findChild(e, field.name) ?: continue
            setField(obj, field, readValue(item))
        }
        if (obj is IXmlSerializable) {
            // This runs after the reflected fields are set, which is the same order the writer
            // used.
            obj.deserialize(e, this)
        }
        if (obj is IXmlSerializable_postProcess) {
            IXmlSerializable_postProcess.XmlPostProcessUtils.postProcess(obj, e, this)
        }
        return obj
    }

    private fun setField(obj: Any, field: Field, value: Any?) {
        val type = field.type
        // A null cannot go into a primitive field, so the field keeps its current value.
        if (value == null && type.isPrimitive) return
        try {
            // Numbers are converted to the field's type: 5 in the document fits a Long field as
            // 5L, and 300 into a byte field becomes 44.
            field.set(obj, if (value is Number) convertNumber(value, type) else value)
        } catch (e: IllegalArgumentException) {
            // On a type mismatch the field is left unchanged and only a warning is logged.
            logger.warn("cannot set ${field.declaringClass.name}.${field.name} : ${value?.javaClass?.name}")
        }
    }

    /** Widens or narrows a number read from an older layout to the field's type. */
    private fun convertNumber(value: Number, type: Class<*>): Any = when (type) {
        // Char fields are not converted here, since Char is not a Number.
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> value.toInt()
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> value.toLong()
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> value.toFloat()
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> value.toDouble()
        Short::class.javaPrimitiveType, Short::class.javaObjectType -> value.toShort()
        Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> value.toByte()
        else -> value
    }

    private companion object {
        private val logger = LogManager.getLogger(XmlReader::class.java)
    }
}
