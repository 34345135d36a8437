/*
 * Shared Priority levels with the values 10, 100 and 200, exposed through read-only getters.
 */
package com.telvifen.uibuilder.action

object Priorities {
    private val LOW = Priority(10)
    private val NORMAL = Priority(100)
    private val HIGH = Priority(200)

    val low: Priority get() = LOW
    val normal: Priority get() = NORMAL
    val high: Priority get() = HIGH
}
