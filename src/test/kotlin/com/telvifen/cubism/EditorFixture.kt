package com.telvifen.cubism

import com.telvifen.cubism.doc.modeling.CModelingDocument
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import java.awt.Component
import java.awt.Container
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.io.File
import java.nio.file.Files
import java.util.Collections
import javax.swing.JDialog
import javax.swing.SwingUtilities

/**
 * The editor, started once per test run as its own main starts it, on a data folder of its own
 * (without APPDATA the application data folder is the temp folder, which points into target/).
 * Tests drive it as its menus do: commands sent to the application controller on the UI thread.
 */
object EditorFixture {

    val appCtrl: CEAppCtrl by lazy { start() }

    /** The error lines logged since the last [clearErrors]; a command that throws logs "command failed". */
    val errors: MutableList<String> = Collections.synchronizedList(ArrayList())

    private fun start(): CEAppCtrl {
        val target = File("target").absoluteFile.toPath().also { Files.createDirectories(it) }
        System.setProperty("java.io.tmpdir", Files.createTempDirectory(target, "appdata").toString())
        CECubismEditorApp.main(arrayOf())
        onUi { }
        val ctrl = checkNotNull(CECubismEditorApp.getAppCtrl()) { "the editor did not start" }
        val context = LoggerContext.getContext(false)
        val recorder = object : AbstractAppender("test-errors", null, null, true, Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) {
                if (event.level.isMoreSpecificThan(Level.ERROR)) errors += event.message.formattedMessage
            }
        }
        recorder.start()
        context.configuration.rootLogger.addAppender(recorder, null, null)
        context.updateLoggers()
        return ctrl
    }

    /** Runs [block] on the UI thread and returns its result. */
    fun <T> onUi(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    fun clearErrors() = errors.clear()

    /**
     * Sends [cmd] to the editor as a menu item does and waits until the UI has handled it; fails
     * when the command threw.
     */
    fun command(cmd: String, options: Map<Any, Any> = emptyMap()) {
        appCtrl
        clearErrors()
        keepFocus()
        onUi { appCtrl.actionPerformed(cmd, options) }
        onUi { }
        check(errors.none { it.startsWith("command failed") }) { "$cmd failed: $errors" }
    }

    /** Sends [cmd] without waiting for it, for commands that open a modal dialog. */
    fun commandLater(cmd: String, options: Map<Any, Any> = emptyMap()) {
        appCtrl
        clearErrors()
        keepFocus()
        SwingUtilities.invokeLater { appCtrl.actionPerformed(cmd, options) }
    }

    /** The first dialog that shows within [timeoutMs] (and matches [filter]). */
    fun awaitDialog(timeoutMs: Long = 10_000, filter: (JDialog) -> Boolean = { true }): JDialog {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            openDialogs().firstOrNull(filter)?.let { return it }
            Thread.sleep(50)
        }
        error("no dialog showed; errors: $errors")
    }

    /**
     * Brings the main window to the front with the focus, as a user clicking it does (there is no
     * window manager to hand the focus back when a dialog closes), for commands that place their
     * dialog over the window in front.
     */
    fun focusMainWindow() {
        onUi { appCtrl.mainFrameCtrl.mainFrame.jFrame.apply { toFront(); requestFocus() } }
        val end = System.currentTimeMillis() + 5_000
        while (onUi { KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow?.isShowing != true } &&
                System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** Gives the main window the focus when the focused window has closed, as a window manager would. */
    private fun keepFocus() {
        if (onUi { KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow?.isShowing != true }) focusMainWindow()
    }

    /** The dialogs showing now. */
    fun openDialogs(): List<JDialog> = onUi { Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing } }

    /** The components of type [T] inside [root], in the order of the component tree. */
    inline fun <reified T : Component> find(root: Container): List<T> = onUi {
        fun walk(c: Container): List<T> = c.components.flatMap { listOfNotNull(it as? T) + ((it as? Container)?.let(::walk) ?: emptyList()) }
        walk(root)
    }

    /** File > New: a new model document, made current. */
    fun newModel(): CModelingDocument {
        command("CMD_NEW")
        return onUi { appCtrl.getCurrentDoc() } as CModelingDocument
    }
}
