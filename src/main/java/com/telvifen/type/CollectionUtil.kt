package com.telvifen.type

/**
 * コレクションの中身をまとめて入れ替え・追加する。引数はすべて（入れ先, 入れる要素）の順。
 */
object CollectionUtil
{
    // Returns the object itself.
    val instance get() = this

    /** src の要素を dst の末尾に加える */
    @JvmStatic
    fun <E> addAll(dst: MutableCollection<E>, src: Iterable<E>)
    {
        // dst decides duplicates: a set skips elements it already holds, while a list takes them
        // all.
        for (e in src)
        {
            dst.add(e)
        }
    }

    /** src の要素を dst の末尾に加える */
    @JvmStatic
    fun <E> appendAll(dst: MutableCollection<E>, src: Iterable<E>) = addAll(dst, src)

    /** dst の中身を src の要素で置き換える */
    @JvmStatic
    fun <E> setAll(dst: MutableCollection<E>, src: Iterable<E>)
    {
        // src may be dst itself or a view of it, so it is copied before clearing.
        val items = src.toList()
        dst.clear()
        dst.addAll(items)
    }

    /** dst の中身を src の要素で置き換える */
    @JvmStatic
    fun <E> replaceAll(dst: MutableCollection<E>, src: Iterable<E>) = setAll(dst, src)

    /** dst の中身を src の要素で置き換える */
    @JvmStatic
    fun <E> replaceContents(dst: MutableCollection<E>, src: Iterable<E>) = setAll(dst, src)

    /** dst の中身を src の要素で置き換える */
    @JvmStatic
    fun <E> copyInto(dst: MutableCollection<E>, src: Iterable<E>) = setAll(dst, src)

    /** src の要素のうち dst にまだないものを dst の末尾に加える（dst にあるものはそのまま） */
    @JvmStatic
    fun <E> merge(dst: MutableCollection<E>, src: Iterable<E>)
    {
        for (e in src)
        {
            // Elements added earlier count too, so duplicates within src go in once. For example,
            // dst [a] with src [b, a, b] gives [a, b]. contains is linear on lists.
            if (!dst.contains(e))
            {
                dst.add(e)
            }
        }
    }
}

/** 中身を items で置き換える */
fun <E> MutableCollection<E>.setAll(items: Iterable<E>) = CollectionUtil.setAll(this, items)

/** 中身を items で置き換える */
fun <E> MutableCollection<E>.replaceAll(items: Collection<E>) = CollectionUtil.setAll(this, items)

/** 中身を items で置き換える */
fun <E> MutableCollection<E>.replaceWith(items: Iterable<E>) = CollectionUtil.setAll(this, items)
