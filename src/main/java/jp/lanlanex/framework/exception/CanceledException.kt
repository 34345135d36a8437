package jp.lanlanex.framework.exception

import jp.lanlanex.framework.FrameworkMarker

/**
 * Thrown when the user cancels an operation; the code that started it catches it and stops
 * quietly. CancelledException and CancelException are the same class under other names.
 */
open class CanceledException(message: String? = null) : FrameworkMarker(message ?: "canceled")
