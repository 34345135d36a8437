package jp.lanlanex.util

import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Reflection helpers for the object viewers: calling methods by name, naming primitive values,
 * labels for objects and the fields to hide.
 */
object ReflectUtils {
    val instance get() = this

    /**
     * Keys are the boxed classes, because a value passed as Any is always boxed. A primitive Class
     * such as int.class never matches.
     */
    private val PRIMITIVE_NAMES: Map<Class<*>, String> = mapOf(
        java.lang.Boolean::class.java to "boolean",
        java.lang.Byte::class.java to "byte",
        java.lang.Character::class.java to "char",
        java.lang.Short::class.java to "short",
        java.lang.Integer::class.java to "int",
        java.lang.Long::class.java to "long",
        java.lang.Float::class.java to "float",
        java.lang.Double::class.java to "double",
    )

    /** Calls the method [name] without arguments on [target], public or not, and returns its result. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> callMethod(target: Any, name: String): T? {
        // Only the superclass chain is searched, not interfaces. The most derived class that
        // declares the name wins.
        var c: Class<*>? = target.javaClass
        while (c != null) {
            val m = c.declaredMethods.firstOrNull { it.name == name && it.parameterCount == 0 }
            if (m != null) {
                // Required for private and package methods. An exception thrown by the method
                // reaches the caller wrapped in InvocationTargetException.
                m.isAccessible = true
                // The cast is unchecked, so a wrong T fails only where the caller uses the result.
                return m.invoke(target) as T?
            }
            c = c.superclass
        }
        throw NoSuchMethodException(target.javaClass.name + "." + name + "()")
    }

    /** The primitive type name of a boxed primitive value ("int" for an Integer), else null. */
    @JvmStatic
    fun primitiveName(value: Any?): String? = if (value == null) null else PRIMITIVE_NAMES[value.javaClass]

    /** The same as [primitiveName]: values that are shown as they are, never expanded. */
    @JvmStatic
    fun findFormatter(value: Any?): String? = primitiveName(value)

    /** "SimpleName@hash" of the object, "null" for null. */
    @JvmStatic
    fun toDisplayString(value: Any?): String =
        if (value == null) "null" else value.javaClass.simpleName + "@" + Integer.toHexString(System.identityHashCode(value))

    /**
     * Same as toDisplayString. The identity hash is used, not hashCode, so two equal objects still
     * show apart.
     */
    @JvmStatic
    fun formatValue(value: Any?): String = toDisplayString(value)

    @JvmStatic
    fun isStatic(field: Field): Boolean = Modifier.isStatic(field.modifiers)

    /** Fields the viewers hide unless asked: static and compiler-made ones. */
    @JvmStatic
    fun isHiddenField(field: Field): Boolean = isStatic(field) || field.isSynthetic
}
