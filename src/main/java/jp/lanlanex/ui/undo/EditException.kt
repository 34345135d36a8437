package jp.lanlanex.ui.undo

/**
 * Raised when an edit cannot record or restore the data it covers.
 */
class EditException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
