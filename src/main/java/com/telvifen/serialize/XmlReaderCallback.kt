/*
 * Wraps an InputStream-consuming lambda in an object that forwards each invocation unchanged.
 */
package com.telvifen.serialize

import java.io.InputStream

internal class XmlReaderCallback(private val callback: (InputStream) -> Unit) : (InputStream) -> Unit {
    override fun invoke(stream: InputStream) {
        callback(stream)
    }
}
