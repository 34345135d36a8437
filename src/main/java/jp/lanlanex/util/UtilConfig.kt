package jp.lanlanex.util

/**
 * Start-up state of the utility layer.
 */
object UtilConfig {
    /**
     * Starts true, so any code that reads it before start-up ends sees true.
     */
    val instance get() = this

    /** True until the application's resource utilities have initialised (ResourceUtils clears it). */
    @JvmStatic
    var initFlag: Boolean = true
}
