/*
 * Exception for serialization failures, built empty, from a message, or wrapping a cause.
 */
package com.telvifen.serialize

@DontObfuscateForDebug
class XmlSerializeException : Exception {
    constructor() : super()

    constructor(message: kotlin.String) : super(message)

    constructor(cause: kotlin.Exception) : super(cause)
}
