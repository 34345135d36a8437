/*
 * Helpers for primitive arrays, iterables, lists and maps: copy-based range removal and capacity
 * growth, equality tests, empty-to-null conversions, float/double conversion, a bounding box over
 * x,y pairs, and small collection and map helpers. None keep state. Several return the receiver
 * itself rather than a copy: the ensure*Capacity functions when the array already fits,
 * toArrayList when given an ArrayList, and the OrNullIfEmpty functions. The @JvmName wrappers give
 * Java static functions whose names do not clash with the extensions.
 */
package com.telvifen.util

import com.telvifen.graphics3d.type.GRectF

/**
 * Returns a new array without count elements from start, leaving the receiver untouched; needs 0
 * <= start and start + count <= size, otherwise array creation or System.arraycopy throws.
 * Example: [a,b,c,d,e] with start 1 and count 2 copies [a], then 5 - 3 = 2 elements from index 3
 * into index 1, giving [a,d,e].
 */
fun FloatArray.removeRange(start: Int, count: Int): FloatArray = this.let { thiz ->
    FloatArray(thiz.size - count).also { dst ->
        System.arraycopy(thiz, 0, dst, 0, start)
        System.arraycopy(thiz, start + count, dst, start, thiz.size - (start + count))
    }
}

/**
 * Same two-copy removal as the FloatArray version, for longs.
 */
fun LongArray.removeRange(start: Int, count: Int): LongArray = this.let { thiz ->
    LongArray(thiz.size - count).also { dst ->
        System.arraycopy(thiz, 0, dst, 0, start)
        System.arraycopy(thiz, start + count, dst, start, thiz.size - (start + count))
    }
}

/**
 * size に満たない場合、コピーするかしないかを copy で指定して、サイズを拡大した float[] を返す。
 *
 * @param floats  既存の配列。サイズを満たしていなければ必要サイズの新しい float[] を返し、サイズを満たしていれば既存の配列のまま返す。
 * @param size    最低限必要なサイズ。
 * @param copy    サイズを拡大するときに既存の内容をコピーするか。
 */
fun ensureFloatCapacity(floats: FloatArray?, size: Int, copy: Boolean = false): FloatArray {
    // Null always yields a fresh zero-filled array; an array of at least size is returned as is,
    // even if larger.
    return floats?.let {
        if (it.size < size) {
            if (copy) {
                // Keeps old values and pads with zeros: [1,2,3,4] grown to 6 becomes
                // [1,2,3,4,0,0]; without copy the result is all zeros.
                it.copyOf(size)
            } else {
                FloatArray(size)
            }
        } else {
            it
        }
    } ?: FloatArray(size)
}


/**
 * サイズに満たない場合、コピーするかしないかを copy で指定して、サイズを拡大した int[] を返す。
 *
 * @param ints    既存の配列。サイズを満たしていなければ必要サイズの新しい int[] を返し、サイズを満たしていれば既存の配列のまま返す。
 * @param size    最低限必要なサイズ。
 * @param copy    サイズを拡大するときに既存の内容をコピーするか。
 */
fun ensureIntCapacity(ints: IntArray?, size: Int, copy: Boolean = false): IntArray {
    // Same rules as ensureFloatCapacity, for ints.
    return ints?.let {
        if (it.size < size) {
            if (copy) {
                it.copyOf(size)
            } else {
                IntArray(size)
            }
        } else {
            it
        }
    } ?: IntArray(size)
}

/**
 * 2つのIterableを先頭から要素同士で比較して、全ての対応が等しければ true を返す。
 */
fun Iterable<*>.iterablesEqual(secondParam: Iterable<*>): Boolean {
    return this.iterator().iteratorsEqual(secondParam.iterator())
}

private fun Iterator<*>.iteratorsEqual(secondParam: Iterator<*>): Boolean {
    // Advances both iterators in step, stopping at the first pair that differs by equals or when
    // either runs out.
    while (this.hasNext() && secondParam.hasNext()) {
        val current = this
        val first = current.hasNext()
        val second = secondParam.hasNext()
        if (first != second) return false

        val firstValue = current.next()
        val secondValue = secondParam.next()
        if (firstValue != secondValue) return false
    }

    // Equal only if both ran out together: [1,2] against [1,2,3] leaves the second with an
    // element, so false.
    val size = this.hasNext()
    val secondSize = secondParam.hasNext()
    return size == secondSize
}

/**
 * コレクションの全ての要素が等しい場合にtrueを返す。
 */
inline fun Iterable<*>.allElementsEqual() : Boolean {
    // An empty iterable gives true; the first element is compared with itself, then each later one
    // with it.
    var first = true
    var firstValue : Any? = null
    for (i in this) {
        if (first) {
            firstValue = i
        }
        first = false

        if (firstValue != i) {
            return false
        }
    }

    return true
}

/**
 * map の後で展開（値計算）した上で、コレクションの全ての要素が等しい場合にtrueを返す。
 */
inline fun <T> Iterable<T>.allSameBy(map: (T) -> Any?) : Boolean {
    var first = true
    var firstValue : Any? = null
    for (i in this) {
        val value = map(i)
        if (first) {
            firstValue = value
        }
        first = false

        if (firstValue != value) {
            return false
        }
    }
    return true
}

/**
 * collectionの全ての要素をmapして、全て同じ値になるか調べる。
 * 全ての要素が同じ場合collectionの最初の値を返す。ない場合はnullを返す。
 */
inline fun <T> Iterable<T>.commonValueBy(map: (T) -> Any?) : T? {
    // Gives null both on a mismatch and for an empty iterable, where first stays true.
    var first = true
    var commonValue : Any? = null
    for (i in this) {
        val value = map(i)
        if (first) {
            commonValue = value
        }
        first = false

        if (commonValue != value) {
            return null
        }
    }

    return if (!first) {
        // Returns the first original element, not its mapped value, by iterating again; a null
        // first element also yields null.
        this.firstOrNull()
    } else {
        null
    }
}

fun <T> List<T>.listOrNullIfEmpty() : List<T>? {
    return if (this.isEmpty()) {
        null
    } else {
        this
    }
}

fun FloatArray.floatsOrNullIfEmpty() : FloatArray? {
    return if (this.isEmpty()) {
        null
    } else {
        this
    }
}

fun IntArray.intsOrNullIfEmpty() : IntArray? {
    return if (this.isEmpty()) {
        null
    } else {
        this
    }
}

fun DoubleArray.toFloatArray() : FloatArray {
    val destArray = FloatArray(this.size)
    for (i in destArray.indices) {
        destArray[i] = this[i].toFloat()
    }
    return destArray
}

fun FloatArray.toDoubleArray() : DoubleArray {
    val destArray = DoubleArray(this.size)
    for (i in destArray.indices) {
        destArray[i] = this[i].toDouble()
    }
    return destArray
}

/**
 * Reads interleaved x,y pairs, ignoring an odd trailing value since size / 2 rounds down; maxima
 * start at -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float. Example: [0,0,
 * 4,2, 1,5] gives GRectF(0, 0, 4, 5), the last two being xMax - xMin and yMax - yMin.
 */
fun FloatArray.boundingRect() : GRectF {
    var xMin = Float.MAX_VALUE
    var yMin = Float.MAX_VALUE
    var xMax = -Float.MAX_VALUE
    var yMax = -Float.MAX_VALUE

    for (i in 0..this.size / 2 -1) {
        val x = this[i * 2]
        val y = this[i * 2 + 1]
        if (x < xMin)   { xMin = x }
        if (x > xMax)   { xMax = x }
        if (y < yMin)   { yMin = y }
        if (y > yMax)   { yMax = y }
    }

    return GRectF(xMin, yMin, xMax - xMin, yMax - yMin)
}

fun <K, V> HashMap<K, V>.mapToString(): String {
    // Each value is fetched again by key, giving e.g. "[key=a , value=1] , [key=b , value=2]" in
    // iteration order.
    return this.keys.joinToString(" , ") { key ->
        "[key=$key , value=${this[key]}]"
    }
}

inline fun <T> MutableCollection<T>.addIfNotNull(item : T?) {
    item?.let {
        this.add(it)
    }
}

/**
 * コレクションに等しい要素があれば既存の値を返し、なければ追加してそれを返す。
 * キャッシュ的に使う場合はこれで
 */
inline fun <T : Any> MutableCollection<T>.getOrAdd(item: T): T {
    // Matches by equals and returns the stored instance, so equal items always give back the first
    // one added.
    val existedIndex = this.indexOf(item)
    return if (existedIndex != -1) {
        this.elementAt(existedIndex)
    } else {
        this.add(item)
        item
    }
}

fun <A> List<A>.toArrayList(): java.util.ArrayList<A> {
    // An ArrayList receiver is returned itself, so changes to the result reach the receiver; other
    // lists are copied.
    if (this is java.util.ArrayList<A>) {
        return this
    }

    return java.util.ArrayList(this)
}

/** [list] as an [java.util.ArrayList] ([toArrayList]). */
@JvmName("toArrayListOf")
fun <A> toArrayList(list: List<A>): java.util.ArrayList<A> = list.toArrayList()

fun <S, T: MutableList<S>> T.fillList(size: Int, item: S) {
    // Clearing comes first, so a negative size, which nCopies rejects, leaves the list empty;
    // fillList(3, x) gives [x, x, x].
    this.clear()
    val list: List<S> = java.util.Collections.nCopies(size, item)
    this.addAll(list)
}

fun <T> MutableList<T>.insertOrAppend(item: T, index: Int) {
    // Index == size reaches add(index), which also appends; negatives other than -1 throw
    // IndexOutOfBoundsException.
    if (index == -1 || index > size) {
        add(item)
    } else {
        add(index, item)
    }
}

inline fun <T> List<T>.indexOfFirstFrom(start : Int, predicate: (T) -> Boolean) : Int {
    // A start past lastIndex gives -1; a negative start throws.
    val last = this.lastIndex
    for (index in start..last) {
        if (predicate(this[index])) {
            return index
        }
    }
    return -1
}

inline fun <T, R> MutableMap<T, R>.putOrUpdate(key: T, value: R, argsUpdate: (old: R) -> R) {
    // Kotlin's assert, checked only when JVM assertions are enabled.
    assert(value != null)
    val oldValue = this.get(key)
    // A key mapped to null counts as absent; otherwise value is ignored. Example: putOrUpdate("a",
    // 1) { it + 1 } stores 1, then 2.
    if (oldValue != null) {
        this[key] = argsUpdate(oldValue)
    } else {
        this[key] = value
    }
}

/**
 * コレクションの全ての要素が等しい場合にtrueを返す。[allElementsEqual] と同じ。
 */
fun Iterable<*>.allSame(): Boolean = allElementsEqual()

/**
 * 反復中に元のリストが変わっても困らないよう、その時点の要素のコピーを返す。
 */
fun <T> List<T>.safeCopy(): List<T> = ArrayList(this)
/** [items] の要素がすべて同じ [map] の値を持つとき true */
@JvmName("allSameByOf")
inline fun <T> allSameBy(items: Iterable<T>, map: (T) -> Any?): Boolean = items.allSameBy(map)
/** [list] に [item] を [index] の位置へ入れる（-1 や末尾より後ろなら末尾に足す） */
@JvmName("insertOrAppendOf")
fun <T> insertOrAppend(list: MutableList<T>, item: T, index: Int) = list.insertOrAppend(item, index)

/** [first] と [second] が同じ要素を同じ順に持つとき true */
@JvmName("iterablesEqualOf")
fun iterablesEqual(first: Iterable<*>, second: Iterable<*>): Boolean = first.iterablesEqual(second)
