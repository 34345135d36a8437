/*
 * Small reflection predicates: class hierarchy checks built on isAssignableFrom, a read-only test
 * that checks for the absence of the mutable property interface, and a primitive test.
 */
package com.telvifen.util.reflect

import java.lang.reflect.Type
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

fun Class<*>.isSubclass(parent: Class<*>): Boolean {
    // A class counts as its own subclass, e.g. String.isSubclass(String) is true.
    return parent.isAssignableFrom(this)
}

fun Class<*>.isSuperclass(child: Class<*>): Boolean {
    return isAssignableFrom(child)
}

fun KProperty1<*, *>.isReadOnly(): Boolean = this !is KMutableProperty1<*, *>

fun KProperty<*>.isReadOnly(): Boolean = this !is KMutableProperty<*>

fun Type.isPrimitiveType(): Boolean {
    return if (this is Class<*>) {
        isPrimitive
    } else {
        // Parameterized, array and other non-Class types are never treated as primitive.
        false
    }
}

/** [child] が [parent] 自身かその派生クラスなら true */
@JvmName("isSubclassOf")
fun isSubclass(child: Class<*>, parent: Class<*>): Boolean = child.isSubclass(parent)
