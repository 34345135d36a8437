/*
 * Keeps a list of indices 0 until count, either plain or shuffled, and walks it. reset builds the
 * list, and nextIndex finds the given value's position and returns the value stored one step
 * later.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.motion

class ShuffleOrder {

    var shuffle: Boolean = false

    private val order: MutableList<Int> = mutableListOf()

    fun nextIndex(value: Int, count: Int, loop: Boolean): Int? {
        val next = computeNext(count, value, loop)
        return next?.let { order.getOrNull(it) }
    }

    fun reset(count: Int, value: Int?) {
        val sameSize = order.size == count
        // A shuffled order of the same size is kept, so repeated resets don't reshuffle it.
        val needsRebuild = (!shuffle || !sameSize)
        if (needsRebuild) {
            rebuild(count, value)
        }
    }

    fun clear() {
        order.clear()
    }

    private fun rebuild(count: Int, value: Int?) {
        order.clear()
        order += (0 until count)
        if (shuffle) {
            order.shuffle()
            // the given value is moved to the front of the shuffled order
            if (value != null) {
                val index = order.indexOf(value)
                order.removeAt(index)
                order.add(0, value)
            }
        }
    }

    private fun computeNext(count: Int, value: Int, loop: Boolean): Int? {
        // A value that is not in the order gives -1, so the walk starts at position 0.
        val cur = order.indexOf(value)
        return when {
            // With count 3 and the value at position 2, the test fails, so looping gives 0 and
            // otherwise null.
            cur + 1 < count -> cur + 1
            loop -> 0
            else -> null
        }
    }
}
