package jp.lanlanex.util

/**
 * The framework-wide debug switch and the small debug helpers that go with it.
 *
 * It is on when the DEVELOPER_MODE system property is set; com.telvifen.util.DebugUtil takes its
 * developerMode from here, so both read one switch. The feature flags nested in DebugUtil
 * (DebugUtil.DebugFlags) add per-feature switches on top of it.
 */
object DebugFlags {
    val instance get() = this

    /** Debug mode: extra checks, debug output and the debug tools. */
    @JvmStatic
    var enabled: Boolean = System.getProperty("DEVELOPER_MODE") != null

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun isDebug(): Boolean = enabled

    @JvmStatic
    fun isDebugEnabled(): Boolean = enabled

    @JvmStatic
    fun isDebugMode(): Boolean = enabled

    /** Debug log output follows the debug switch. */
    @JvmStatic
    fun isLogEnabled(): Boolean = enabled

    /** Object trees in the debug viewers expand their nodes only in debug mode. */
    @JvmStatic
    fun isExpandAllowed(): Boolean = enabled

    /** Prints [message] in debug mode. */
    @JvmStatic
    fun log(message: String) {
        // The trailing tag marks lines printed from here in the console.
        if (enabled) println("$message\t\t\t\t\t@@DebugFlags")
    }

    /** Prints the caller's stack, at most [depth] frames. */
    @JvmStatic
    fun dumpStack(depth: Int) {
        // skip 1 leaves out dumpStack itself, so printing starts at its caller.
        report(1, depth)
    }

    /** In debug mode, prints the place it is called from. */
    @JvmStatic
    fun checkpoint() {
        // One frame is printed: the caller of checkpoint.
        if (enabled) report(1, 1)
    }

    /**
     * Prints [count] frames of the calling stack, skipping the first [skip] frames above the
     * caller of this method.
     */
    @JvmStatic
    fun report(skip: Int, count: Int) {
        val frames = Thread.currentThread().stackTrace
        // frames[0] is getStackTrace, frames[1] this method, frames[2] the caller.
        val from = (2 + skip).coerceAtMost(frames.size)
        // Both ends are clamped, so a large skip or count prints fewer frames instead of throwing.
        // A count of 0 or less prints nothing.
        val to = (from + count).coerceAtMost(frames.size)
        for (i in from until to) {
            println("\tat " + frames[i])
        }
    }
}
