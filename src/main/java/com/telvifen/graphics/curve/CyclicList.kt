/*
 * Wraps a list and forwards every call to it. Only get and add at an index wrap their index; set,
 * removeAt, addAll at an index, iterators and subList pass indices through unchanged.
 */
package com.telvifen.graphics.curve

class CyclicList<T>(private val delegate: MutableList<T>) : MutableList<T> {

    override fun add(element: T): Boolean {
        return delegate.add(element)
    }

    override fun add(index: Int, element: T) {
        // The index wraps by the current size, so on a 3-element list add(3, x) inserts at 0, not
        // at the end; on an empty list the modulo by zero throws.
        delegate.add(wrapIndex(index), element)
    }

    override fun addAll(elements: Collection<T>): Boolean {
        return delegate.addAll(elements)
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        return delegate.addAll(index, elements)
    }

    override fun clear() {
        delegate.clear()
    }

    override fun contains(element: T): Boolean {
        return delegate.contains(element)
    }

    override fun containsAll(elements: Collection<T>): Boolean {
        return delegate.containsAll(elements)
    }

    override fun get(index: Int): T {
        // Negative indices count from the end, so get(-1) is the last element.
        return delegate[wrapIndex(index)]
    }

    override fun indexOf(element: T): Int {
        return delegate.indexOf(element)
    }

    override fun isEmpty(): Boolean {
        return delegate.isEmpty()
    }

    override fun iterator(): MutableIterator<T> {
        return delegate.iterator()
    }

    override fun lastIndexOf(element: T): Int {
        return delegate.lastIndexOf(element)
    }

    override fun listIterator(): MutableListIterator<T> {
        return delegate.listIterator()
    }

    override fun listIterator(index: Int): MutableListIterator<T> {
        return delegate.listIterator(index)
    }

    override fun remove(element: T): Boolean {
        return delegate.remove(element)
    }

    override fun removeAll(elements: Collection<T>): Boolean {
        return delegate.removeAll(elements)
    }

    override fun removeAt(index: Int): T {
        return delegate.removeAt(index)
    }

    override fun retainAll(elements: Collection<T>): Boolean {
        return delegate.retainAll(elements)
    }

    override fun set(index: Int, element: T): T {
        return delegate.set(index, element)
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<T> {
        return delegate.subList(fromIndex, toIndex)
    }

    override val size: Int
        get() = delegate.size

    /**
     * 負数の場合はendを起点とした負数が適用される
     */
    fun wrapIndex(i: Int): Int {
        // Maps any index into 0 until size: with size 5, -1 gives 4, -6 gives 4 and 7 gives 2.
        // Size 0 throws ArithmeticException.
        return if (i < 0) ((i % size) + size) % size
        else i % size
    }
}
