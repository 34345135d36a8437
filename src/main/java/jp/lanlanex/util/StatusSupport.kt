package jp.lanlanex.util

/**
 * Status line support: views that show a status text implement [StatusSetter].
 */
object StatusSupport {
    val instance get() = this

    /**
     * Nested in the object, so Java names it StatusSupport.StatusSetter.
     */
    interface StatusSetter {
        /** Shows [text]; [mode] 0 is a plain message, any other mode an error (see StatusLabelUtil). */
        fun setStatus(text: String, mode: Int)
    }
}
