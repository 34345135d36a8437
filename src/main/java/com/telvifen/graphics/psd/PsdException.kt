/*
 * Exception type the PSD code throws, built from nothing, a message or a cause.
 */
package com.telvifen.graphics.psd

class PsdException : Exception {

    constructor() : super() {}

    constructor(message: String) : super(message) {}


    constructor(cause: Throwable) : super(cause) {}


    companion object {
        private val serialVersionUID = 1L
    }
}
