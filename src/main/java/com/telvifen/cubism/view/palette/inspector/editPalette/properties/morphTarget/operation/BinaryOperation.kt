/*
 * Subclasses define add and subtract for a value type, and subtractAndAdd builds on them to
 * compute lhs − rhs + addend, for example 5 − 3 + 10 = 12.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.operation

abstract class BinaryOperation<T> {

    abstract fun add(lhs: T, rhs: T): T

    abstract fun subtract(lhs: T, rhs: T): T

    // lhs から rhs を引き、それに addend を足した値を返す
    fun subtractAndAdd(lhs: T, rhs: T, addend: T): T {
        val difference = subtract(lhs, rhs)
        return add(difference, addend)
    }
}
