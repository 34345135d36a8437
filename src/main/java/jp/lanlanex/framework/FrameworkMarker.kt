package jp.lanlanex.framework

/**
 * An exception the framework raises to stop work on purpose (a cancelled task among them), as
 * opposed to a failure. Code that runs framework work catches it to tell the two apart.
 */
open class FrameworkMarker(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
