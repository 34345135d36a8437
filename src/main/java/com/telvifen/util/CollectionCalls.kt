package com.telvifen.util

/** [getOrAdd] with the collection as the first argument. */
fun <T : Any> getOrAdd(collection: MutableCollection<T>, item: T): T = collection.getOrAdd(item)

/** [listOrNullIfEmpty] with the list as the argument. */
fun <T> listOrNullIfEmpty(list: List<T>): List<T>? = list.listOrNullIfEmpty()
