/*
 * Lets an implementer hold a paint callback that takes a CPainter; installPaintFunc replaces any
 * callback stored before.
 */
package com.telvifen.ui

interface IPaintable {
    var internal_paintFunc: ((CPainter) -> Unit)?

    fun installPaintFunc(function: (CPainter) -> Unit) {
        internal_paintFunc = function
    }
}
