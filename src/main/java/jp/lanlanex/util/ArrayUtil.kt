package jp.lanlanex.util

/**
 * Copy-on-change helpers for arrays: each returns a new array of the same component type.
 */
object ArrayUtil {
    val instance get() = this

    /**
     * Reflection keeps the runtime component type, so a copy of a String[] is still a String[] for
     * Java callers.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> newArray(like: Array<T>, size: Int): Array<T> =
        java.lang.reflect.Array.newInstance(like.javaClass.componentType, size) as Array<T>

    /** A copy of [array] with [value] at [index]; the later elements move up by one. */
    @JvmStatic
    fun <T> insert(array: Array<T>, value: T, index: Int): Array<T> {
        // index may run from 0 to size; any other value makes arraycopy throw.
        val ret = newArray(array, array.size + 1)
        System.arraycopy(array, 0, ret, 0, index)
        ret[index] = value
        System.arraycopy(array, index, ret, index + 1, array.size - index)
        return ret
    }

    /** A copy of [array] without the element at [index]. */
    @JvmStatic
    fun <T> remove(array: Array<T>, index: Int): Array<T> = removeRange(array, index, 1)

    /** A copy of [array] without the [count] elements from [start]. */
    @JvmStatic
    fun <T> removeRange(array: Array<T>, start: Int, count: Int): Array<T> {
        // start + count must not pass the end. A negative resulting size or copy length throws.
        val ret = newArray(array, array.size - count)
        System.arraycopy(array, 0, ret, 0, start)
        System.arraycopy(array, start + count, ret, start, array.size - start - count)
        return ret
    }

    @JvmStatic
    fun copy(array: ShortArray?): ShortArray? = array?.copyOf()

    @JvmStatic
    fun copy(array: DoubleArray?): DoubleArray? = array?.copyOf()
}
