package com.telvifen.type

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.SerializableClass

/**
 * シリアライズ・deep copy に対応した ArrayList。
 *
 * deep copy では ICopyable の要素は deep copy し、それ以外の要素は参照を共有する（ICopyable.copyValue）。
 */
@SerializableClass
open class CArrayList<E> : ArrayList<E>, ICopyable
{
    constructor() : super()

    constructor(initialCapacity: Int) : super(initialCapacity)

    constructor(c: Collection<E>) : super(c)

    /** e がまだ入っていなければ末尾に加える。加えたら true */
    fun addIfNotExists(e: E): Boolean
    {
        // The lookup uses equals and walks the list, so its cost grows with size.
        if (contains(e))
        {
            return false
        }
        return add(e)
    }

    /** null でない要素だけを末尾に加える */
    fun addAllNotNull(vararg elements: E?)
    {
        for (e in elements)
        {
            if (e != null)
            {
                add(e)
            }
        }
    }

    /** index が 0..size なら index に挿入し、それ以外（-1 など）は末尾に加える */
    fun addOrInsertAt(e: E, index: Int)
    {
        // The range includes size, so index == size appends just as add(e) does. Example: with
        // size 3, index 3, -1 and 7 all append.
        if (index in 0..size)
        {
            add(index, e)
        }
        else
        {
            add(e)
        }
    }

    override fun deepCopy(param: CopyParam): CArrayList<E>
    {
        // Capacity is set to the source size before reinit fills it.
        val ret = CArrayList<E>(size)
        ret.reinit(this, param)
        return ret
    }

    @Suppress("UNCHECKED_CAST")
    override fun reinit(source: ICopyable, param: CopyParam)
    {
        // Only a CArrayList is accepted. The element type is not checked at runtime.
        val src = source as? CArrayList<E>
            ?: throw IllegalStateException("reinit type mismatch : $source")
        // A copy of the source elements is taken first, so reinit(this) keeps the contents.
        val copied = src.map { ICopyable.copyValue(it) as E }
        clear()
        addAll(copied)
    }
}

/** 要素を並べた新しい CArrayList */
fun <E> cArrayListOf(vararg elements: E): CArrayList<E> = CArrayList<E>(elements.size).apply { addAll(elements) }

/** 要素を並べた新しい CArrayList */
fun <E> toCArrayList(vararg elements: E): CArrayList<E> = cArrayListOf(*elements)

/** elements を末尾にすべて加える */
fun <E> MutableCollection<E>.addAllInto(elements: Iterable<E>)
{
    for (e in elements)
    {
        add(e)
    }
}
