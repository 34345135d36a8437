package com.telvifen.util

/** [getOrAdd] with the collection as the first argument. */
fun <T : Any> getOrAdd(collection: MutableCollection<T>, item: T): T = collection.getOrAdd(item)
