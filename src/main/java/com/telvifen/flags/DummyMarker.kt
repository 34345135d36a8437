/*
 * Holds a single constant string marker and nothing else.
 */
package com.telvifen.flags

object DummyMarker {
    val dummyValue = "DUMMY"
}
