package com.telvifen.serialize

import org.apache.logging.log4j.LogManager
import org.jdom.Element
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Reflection rules shared by [XmlWriter] and [XmlReader]: which classes are archived, which of
 * their fields, and how an instance is made when read.
 */
internal object SerializeReflect {
    private val logger = LogManager.getLogger(SerializeReflect::class.java)
    /**
     * The caches are filled lazily and never cleared. getOrPut may compute an entry twice under
     * contention, which gives the same result each time.
     */
    private val serializableCache = ConcurrentHashMap<Class<*>, Boolean>()
    private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()
    private val constructorCache = ConcurrentHashMap<Class<*>, Constructor<*>>()
    private val objectCache = ConcurrentHashMap<Class<*>, Any>()
    private val warned: MutableSet<Class<*>> = ConcurrentHashMap.newKeySet()
    /**
     * This marks "not a Kotlin object" in objectCache, since ConcurrentHashMap cannot hold null
     * values.
     */
    private val NONE = Any()
    /**
     * Parameter class names of the legacy write method, compared as strings, so no reference to
     * those classes is needed.
     */
    private val LEGACY_WRITE_PARAMETERS = listOf("jp.lanlanex.xml.serialize.SerializeWriter", "org.jdom.Element")

    /**
     * True for a class marked [SerializableClass] (on itself or a supertype) or one that writes
     * itself ([IXmlSerializable]), unless it or a supertype is marked [NotSerializableClass].
     */
    fun isSerializableClass(c: Class<*>): Boolean = serializableCache.getOrPut(c) {
        // NotSerializableClass wins over both SerializableClass and IXmlSerializable.
        !hasMark(c, NotSerializableClass::class.java) &&
                (hasMark(c, SerializableClass::class.java) || IXmlSerializable::class.java.isAssignableFrom(c))
    }

    private fun hasMark(c: Class<*>?, mark: Class<out Annotation>): Boolean {
        if (c == null) return false
        if (c.isAnnotationPresent(mark)) return true
        // These marks are not @Inherited, so every superclass and interface is checked by hand,
        // recursively.
        return hasMark(c.superclass, mark) || c.interfaces.any { hasMark(it, mark) }
    }

    /** Logs once per class that a value of [c] is left out of an archive. */
    fun warnNotSerializable(c: Class<*>) {
        // Set.add returns false for a class already logged, so each class warns only once per run.
        if (warned.add(c)) logger.warn("not serializable, left out : ${c.name}")
    }

    /**
     * The fields written by reflection for an object of class [c], the most derived class first.
     * A class that declares its own serialize (or write) method keeps its own fields to itself;
     * [SuppressSerializeSuperClass] ends the walk up the hierarchy. A superclass field hidden by a
     * subclass field of the same name is left to the subclass one.
     */
    fun fieldsOf(c: Class<*>): List<Field> = fieldCache.getOrPut(c) {
        val result = ArrayList<Field>()
        val names = HashSet<String>()
        var k: Class<*>? = c
        // The walk stops at JDK and Kotlin runtime classes, so their fields are never archived.
        // "kotlinx." names do not match "kotlin.".
        while (k != null && !isPlatformClass(k)) {
            // A custom class only drops its own fields. Its superclasses are still walked unless
            // it carries SuppressSerializeSuperClass.
            if (!declaresCustom(k)) {
                val excluded = excludedProperties(k)
                for (f in k.declaredFields) {
                    val m = f.modifiers
                    // Names containing '$' are compiler-made fields such as "x$delegate".
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic || f.name.contains('$')) continue
                    if (f.isAnnotationPresent(DontSerialize::class.java) || f.isAnnotationPresent(CustomSerialize::class.java)) continue
                    // names holds the names already taken by subclasses, so a hidden superclass
                    // field is dropped.
                    if (f.name in excluded || !names.add(f.name)) continue
                    f.isAccessible = true
                    result.add(f)
                }
            }
            // The break comes after the marked class's own fields are collected, so those fields
            // are still written.
            if (k.isAnnotationPresent(SuppressSerializeSuperClass::class.java)) break
            k = k.superclass
        }
        result
    }

    private fun isPlatformClass(c: Class<*>): Boolean =
        c.name.startsWith("java.") || c.name.startsWith("javax.") || c.name.startsWith("kotlin.")

    /**
     * True when [k] itself declares IXmlSerializable.serialize, or the write method of the legacy
     * jp.lanlanex.xml.serialize.XmlSerializable (which serializes through it).
     */
    private fun declaresCustom(k: Class<*>): Boolean = k.declaredMethods.any { m ->
        !m.isSynthetic && !m.isBridge && when (m.name) {
            "serialize" -> m.parameterTypes.contentEquals(arrayOf(Element::class.java, XmlWriter::class.java))
            "write" -> m.parameterTypes.map { it.name } == LEGACY_WRITE_PARAMETERS
            else -> false
        }
    }

    /**
     * Field names of the Kotlin properties of [k] marked [DontSerialize] or [CustomSerialize]. Kotlin
     * keeps property annotations on a synthetic static method named after the getter with the
     * suffix `$annotations` (`getWidth$annotations`, `isLoop$annotations`).
     */
    private fun excludedProperties(k: Class<*>): Set<String> {
        val result = HashSet<String>()
        for (m in k.declaredMethods) {
            if (!m.name.endsWith("\$annotations")) continue
            if (!m.isAnnotationPresent(DontSerialize::class.java) && !m.isAnnotationPresent(CustomSerialize::class.java)) continue
            // "getWidth$annotations" gives "getWidth", then "Width" and "width".
            // "isLoop$annotations" gives "isLoop", which is already the field name.
            val name = m.name.substringBefore('$')
            result.add(name)
            if (name.length > 3 && name.startsWith("get") && name[3].isUpperCase()) {
                val bare = name.substring(3)
                result.add(bare)
                result.add(bare.replaceFirstChar { it.lowercaseChar() })
            }
        }
        return result
    }

    /**
     * A new instance of [c] for reading: through its no-argument constructor, or, for a class
     * without one, allocated without running a constructor (its fields are then filled from the
     * archive).
     */
    fun newInstance(c: Class<*>): Any {
        val ctor = constructorCache.getOrPut(c) {
            try {
                // Private no-argument constructors are used too.
                c.getDeclaredConstructor().also { it.isAccessible = true }
            } catch (e: NoSuchMethodException) {
                // No constructor runs here, so field initializers are skipped, and a field missing
                // from the archive stays zero, false or null.
                @Suppress("DEPRECATION")
                sun.reflect.ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(c, Any::class.java.getDeclaredConstructor())
            }
        }
        return ctor.newInstance()
    }

    /** The instance of a Kotlin `object` class, or null for any other class. */
    fun objectInstance(c: Class<*>): Any? = objectCache.getOrPut(c) {
        // A Kotlin object exposes itself as a static INSTANCE field of its own type.
        val f = c.declaredFields.firstOrNull { it.name == "INSTANCE" && Modifier.isStatic(it.modifiers) && it.type == c }
        f?.let { it.isAccessible = true; it.get(null) } ?: NONE
    }.takeIf { it !== NONE }

    fun classForName(name: String): Class<*> = try {
        // initialize=false loads the class without running its static initializers. They run on
        // first use.
        Class.forName(name, false, SerializeReflect::class.java.classLoader)
    } catch (e: ClassNotFoundException) {
        throw XmlSerializeException(e)
    }
}
