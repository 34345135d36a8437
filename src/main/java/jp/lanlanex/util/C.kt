package jp.lanlanex.util

import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

/**
 * Short debug helpers for the grid code: the debug switch and error reporting.
 */
object C {
    val instance get() = this

    @JvmStatic
    fun isDebug(): Boolean = DebugFlags.isDebug()

    /**
     * Prints the error with its stack trace; with [showDialog] the message is also shown in a
     * dialog over the active window.
     */
    @JvmStatic
    fun logError(t: Throwable, showDialog: Boolean) {
        t.printStackTrace()
        // In a headless run no dialog is shown, because JOptionPane would throw there; the trace
        // is still printed.
        if (showDialog && !GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(SwingUtil.activeWindow(), t.message ?: t.toString())
        }
    }
}
