/*
 * Orders Priority objects by their integer, so a higher value compares greater; compareTo
 * delegates to comparePriority.
 */
package com.telvifen.uibuilder.action

open class Priority(private val priority: Int) : Comparable<Priority> {
    companion object {
        private val ZERO = Priority(0)

        val zero: Priority get() = ZERO
    }

    fun comparePriority(other: Priority): Int {
        // Positive when this is higher: 200 against 100 gives 100.
        return priority - other.priority
    }

    override fun toString(): String {
        return "priority = $priority"
    }

    override fun compareTo(other: Priority): Int {
        return comparePriority(other)
    }
}
