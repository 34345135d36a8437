/*
 * Keeps observers in insertion order and runs a function on each; append is the same as add, and
 * duplicates are kept.
 */
package com.telvifen.cubism.view

import com.telvifen.type.CArrayList

class ObserverList<T> {

    private val items: CArrayList<T> = CArrayList<T>()

    fun add(o: T) {
        items.add(o)
    }

    fun append(o: T) {
        add(o)
    }

    fun forEach(function: (T) -> Unit) {
        for (item in items) {

            function(item)


        }
    }
}
