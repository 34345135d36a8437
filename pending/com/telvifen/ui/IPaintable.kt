package com.telvifen.ui

interface IPaintable {
    fun setInternal_paintFunc(value: ((CPainter) -> Unit)?)
    fun getInternal_paintFunc(): ((CPainter) -> Unit)?

    fun installPaintFunc(function: (CPainter) -> Unit) {
        setInternal_paintFunc(function)
    }
}
