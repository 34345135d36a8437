package com.telvifen.cubism

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.dock.CPaletteId
import jp.lanlanex.xml.serialize.XmlSerializer
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import java.awt.Component
import java.awt.Container
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Collections
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPopupMenu
import javax.swing.JToggleButton
import javax.swing.MenuElement
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.text.JTextComponent

/**
 * The editor, started once per test run as its own main starts it, on a data folder of its own
 * (without APPDATA the application data folder is the temp folder, which points into target/).
 * Tests drive it as its menus do: commands sent to the application controller on the UI thread.
 */
object EditorFixture {

    /**
     * Lazy: the first access starts the editor, and every test in the run shares it.
     */
    val appCtrl: CEAppCtrl by lazy { start() }

    /** The error lines logged since the last [clearErrors]; a command that throws logs "command failed". */
    val errors: MutableList<String> = Collections.synchronizedList(ArrayList())

    private fun start(): CEAppCtrl {
        val target = File("target").absoluteFile.toPath().also { Files.createDirectories(it) }
        // Set before main runs, so the editor's data folder is a fresh folder under target/ for
        // this run.
        System.setProperty("java.io.tmpdir", Files.createTempDirectory(target, "appdata").toString())
        CECubismEditorApp.main(arrayOf())
        // An empty UI task waits until the UI thread has handled what main queued.
        onUi { }
        val ctrl = checkNotNull(CECubismEditorApp.getAppCtrl()) { "the editor did not start" }
        val context = LoggerContext.getContext(false)
        val recorder = object : AbstractAppender("test-errors", null, null, true, Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) {
                // isMoreSpecificThan(ERROR) takes both ERROR and FATAL; the formatted message is
                // what is kept.
                if (event.level.isMoreSpecificThan(Level.ERROR)) errors += event.message.formattedMessage
            }
        }
        recorder.start()
        // updateLoggers makes loggers that already exist pick up the new appender.
        context.configuration.rootLogger.addAppender(recorder, null, null)
        context.updateLoggers()
        return ctrl
    }

    /** Runs [block] on the UI thread and returns its result. */
    fun <T> onUi(block: () -> T): T {
        // On the UI thread the block runs directly, since invokeAndWait throws when called from
        // that thread.
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        // runCatching carries the block's exception back as it was, not wrapped in
        // InvocationTargetException.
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
        // Errors are cleared first so only this command's failures are checked.
        clearErrors()
        // The focus is set before the command, for commands that place their dialog over the
        // window in front.
        keepFocus()
        onUi { appCtrl.actionPerformed(cmd, options) }
        // A second empty task waits for the events the command queued.
        onUi { }
        check(errors.none { it.startsWith("command failed") }) { "$cmd failed: $errors" }
    }

    /** The item of the main window's menus that sends [cmd] (menus and submenus searched as a user opens them). */
    fun menuItem(cmd: String): JMenuItem = onUi {
        // Walks every menu element, including the popup menus of submenus.
        fun items(e: MenuElement): List<MenuElement> = listOf(e) + e.subElements.flatMap { items(it) }
        items(appCtrl.mainFrameCtrl.mainFrame.jFrame.jMenuBar).filterIsInstance<JMenuItem>()
            .firstOrNull { it !is JMenu && it.model.actionCommand == cmd } ?: error("no menu item sends $cmd")
    }

    /** Clicks the menu item that sends [cmd], as a user does, and waits as [command] does; fails when it is disabled. */
    fun click(cmd: String) {
        val item = menuItem(cmd)
        check(onUi { item.isEnabled }) { "the item of $cmd is disabled" }
        clearErrors()
        keepFocus()
        // doClick(0) presses without the default pause.
        onUi { item.doClick(0) }
        onUi { }
        check(errors.none { it.startsWith("command failed") }) { "$cmd failed: $errors" }
    }

    /** Whether a user can reach the item that sends [cmd]: it and the menus that hold it are enabled. */
    fun reachable(cmd: String): Boolean = onUi {
        // Walks from the item up through each popup's invoker (the menu that opened it). Every
        // step must be enabled, and the chain ends at a menu of the bar.
        generateSequence<Component>(menuItem(cmd)) { (it.parent as? JPopupMenu)?.invoker }.all { it.isEnabled }
    }

    /** Clicks the menu item that sends [cmd], which opens a modal dialog, and returns that dialog once it shows. */
    fun clickItemForDialog(cmd: String): JDialog {
        val item = menuItem(cmd)
        check(onUi { item.isEnabled }) { "the item of $cmd is disabled" }
        keepFocus()
        clearErrors()
        return clickForDialog(item)
    }

    /** Sends [cmd] without waiting for it, for commands that open a modal dialog. */
    fun commandLater(cmd: String, options: Map<Any, Any> = emptyMap()) {
        appCtrl
        clearErrors()
        keepFocus()
        // invokeLater keeps a modal dialog that the command opens from blocking this thread.
        SwingUtilities.invokeLater { appCtrl.actionPerformed(cmd, options) }
    }

    /** Sends [cmd], which opens a file chooser, picks [files] in it and waits until the UI has handled them. */
    fun commandChoosing(cmd: String, vararg files: File) {
        commandLater(cmd)
        answer { choose(it, *files) }
        onUi { }
    }

    /** Clicks the menu item that sends [cmd], which opens a file chooser, picks [files] in it and waits as [commandChoosing] does. */
    fun clickChoosing(cmd: String, vararg files: File) {
        val chooser = clickItemForDialog(cmd)
        choose(chooser, *files)
        awaitClosed(chooser)
    }

    /** Sends [cmd], which opens a modal dialog, and returns that dialog once it shows (not one that was showing already). */
    fun commandForDialog(cmd: String, timeoutMs: Long = 10_000): JDialog {
        // The dialogs already showing are remembered so the new one can be told apart from them.
        val before = openDialogs()
        commandLater(cmd)
        return awaitDialog(timeoutMs) { it !in before }
    }

    /** The first dialog that shows within [timeoutMs] (and matches [filter]). */
    fun awaitDialog(timeoutMs: Long = 10_000, filter: (JDialog) -> Boolean = { true }): JDialog {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Polls every 50 ms, which is up to 200 tries with the default timeout.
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
        // Waits up to 5 s for a showing window to hold the focus. On timeout it returns without
        // failing.
        while (onUi { KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow?.isShowing != true } &&
                System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** Gives the main window the focus when the focused window has closed, as a window manager would. */
    private fun keepFocus() {
        if (onUi { KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow?.isShowing != true }) focusMainWindow()
    }

    /** The dialogs showing now. */
    fun openDialogs(): List<JDialog> = onUi { Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing } }

    /**
     * [root] and the components below it, depth first (the texts of the dialogs are unresolved
     * keys, so tests find widgets by type and place).
     */
    fun components(root: Component): List<Component> =
        listOf(root) + ((root as? Container)?.components?.flatMap { components(it) } ?: emptyList())

    /** The components of type [T] in [root] and below it, in the order of the component tree. */
    inline fun <reified T : Component> find(root: Component): List<T> = onUi { components(root).filterIsInstance<T>() }

    /** The push buttons below [root] in layout order (not the check, radio or combo buttons). */
    fun pushButtons(root: Component): List<AbstractButton> = find<AbstractButton>(root)
        .filter { it !is JToggleButton && it.parent !is JComboBox<*> && it.javaClass.simpleName != "FlatComboBoxButton" }

    /** The button of [root] labelled [text] that shows (the first of them). */
    fun button(root: Component, text: String): AbstractButton = onUi {
        // Only showing buttons count; a hidden button with the same text is ignored.
        val buttons = find<AbstractButton>(root).filter { it.isShowing }
        buttons.firstOrNull { it.text == text } ?: error("no button $text in ${buttons.map { it.text }}")
    }

    /** Presses the button of [root] labelled [text] and waits until the UI has handled it. */
    fun press(root: Component, text: String = "OK") = onUi { button(root, text).doClick() }

    /** Presses the button at [index] of [root] (message boxes: their texts depend on the look and feel). */
    fun press(root: Component, index: Int) = onUi { find<JButton>(root)[index].doClick() }

    /** Presses the OK button of a message box or of an older dialog (its text is the look and feel's). */
    fun pressOk(root: Component) = press(root, UIManager.getString("OptionPane.okButtonText"))

    /** Presses the Cancel button of a message box or of an older dialog (its text is the look and feel's). */
    fun pressCancel(root: Component) = press(root, UIManager.getString("OptionPane.cancelButtonText"))

    /** A left mouse press on [c], for the controls that act on the press itself rather than on a click. */
    fun mousePress(c: Component) = onUi {
        // Sent at (4,4) in c with a click count of 1. It is dispatched to c directly, not placed
        // on the screen.
        c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 4, 4, 1, false, MouseEvent.BUTTON1))
    }

    /** Presses [button] as a click does, without waiting for a modal dialog it opens, and lets the UI handle it. */
    fun pressLater(button: AbstractButton) {
        SwingUtilities.invokeLater { button.doClick() }
        // Two empty UI tasks let the click run, and then what the click queued, before this
        // returns.
        onUi { }
        onUi { }
    }

    /** Presses [button], which opens a modal dialog, and returns that dialog once it shows. */
    fun clickForDialog(button: AbstractButton): JDialog {
        val before = openDialogs()
        // invokeLater, because doClick on a button that opens a modal dialog does not return until
        // the dialog closes.
        SwingUtilities.invokeLater { button.doClick() }
        return awaitDialog { it !in before }
    }

    /** Types [text] into [field] key by key, as the keyboard does. */
    fun type(field: JTextComponent, text: String) = onUi {
        // Focus is requested as a click would give it; the keys themselves are dispatched to the
        // field directly.
        field.requestFocusInWindow()
        for (ch in text) {
            // A KEY_TYPED event must carry VK_UNDEFINED as its key code, with the character set.
            field.dispatchEvent(KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch))
        }
    }

    /** Waits until [condition] holds on the UI thread (at most 10 s). */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The condition runs on the UI thread. A timeout fails and lists the logged errors.
        while (!onUi(condition)) {
            check(System.currentTimeMillis() < end) { "timed out; errors: $errors" }
            Thread.sleep(50)
        }
    }

    /** Waits until [dialog] has closed and the UI has handled what closing it started. */
    fun awaitClosed(dialog: JDialog) {
        await { !dialog.isShowing }
        onUi { }
    }

    /** The next dialog that shows (and matches [filter]), answered by [answer] on the UI thread; returns once it has closed. */
    fun answer(filter: (JDialog) -> Boolean = { true }, answer: (JDialog) -> Unit) {
        val dialog = awaitDialog(filter = filter)
        onUi { answer(dialog) }
        awaitClosed(dialog)
    }

    /** Whether [dialog] is a message or a question ([JOptionPane]). */
    fun isMessage(dialog: JDialog): Boolean = find<JOptionPane>(dialog).isNotEmpty()

    /** Presses the yes button of a question (its text ends with "(Y)"). */
    fun yes(dialog: JDialog) = onUi { find<AbstractButton>(dialog).first { it.text.endsWith("(Y)") }.doClick() }

    /** The context menu showing now, if one is. */
    fun popupMenu(): JPopupMenu? = onUi {
        // singleOrNull gives null when no popup is showing, and also when more than one is.
        Window.getWindows().filter { it.isShowing }.flatMap { find<JPopupMenu>(it) }.singleOrNull { it.isShowing }
    }

    /**
     * Right-clicks (a press and a release) the middle of the current (modeling) view and clicks the
     * item of its context menu, or of a submenu of it, that sends [cmd] (or that [pick] chooses among
     * them, for an item without a command); waits as [command] does,
     * also for an item that opens a modal dialog.
     */
    fun chooseInCanvasMenu(cmd: String, pick: (List<JMenuItem>) -> JMenuItem? = { items -> items.firstOrNull { it.actionCommand == cmd } }) {
        clearErrors()
        keepFocus()
        onUi {
            val c = appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent
            // The viewport of the current view on the canvas component; its middle is clicked.
            val r = appCtrl.completePack.currentViewContext!!.cameraManager.viewportRectOnComponent
            // A right press followed by a release. Only the press is flagged as the popup trigger.
            for ((id, modifiers) in listOf(MouseEvent.MOUSE_PRESSED to InputEvent.BUTTON3_DOWN_MASK, MouseEvent.MOUSE_RELEASED to 0)) {
                c.dispatchEvent(MouseEvent(c, id, System.currentTimeMillis(), modifiers, r.x + r.width / 2, r.y + r.height / 2, 1,
                        id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3))
            }
        }
        await { popupMenu() != null }
        val item = onUi {
            fun items(e: MenuElement): List<MenuElement> = listOf(e) + e.subElements.flatMap { items(it) }
            val popup = popupMenu()!!
            // Submenus are left out, so pick sees only the leaf items.
            val item = pick(items(popup).filterIsInstance<JMenuItem>().filter { it !is JMenu })
            // The popup is hidden before the click, as choosing an item would close it.
            popup.isVisible = false
            item ?: error("no item of the canvas menu sends $cmd")
        }
        check(onUi { item.isEnabled }) { "the item of $cmd is disabled" }
        // invokeLater so an item that opens a modal dialog does not block this thread; the empty
        // task then waits for the click to run.
        SwingUtilities.invokeLater { item.doClick(0) }
        onUi { }
        check(errors.none { it.startsWith("command failed") }) { "$cmd failed: $errors" }
    }

    /** Chooses [files] in the file chooser of [dialog] and approves them. */
    fun choose(dialog: JDialog, vararg files: File) = onUi {
        val chooser = find<JFileChooser>(dialog).single()
        // A multi-select chooser gets the whole list. Otherwise exactly one file must be given, or
        // single fails.
        if (chooser.isMultiSelectionEnabled) chooser.selectedFiles = files.toList().toTypedArray() else chooser.selectedFile = files.single()
        chooser.approveSelection()
    }

    /**
     * Window > [id]: the palette brought in front of those sharing its place, for tests that point
     * at it (a palette behind another does not show, and a pointer event sent to it has no place
     * on the screen).
     */
    fun showPalette(id: CPaletteId) = onUi { appCtrl.mainFrameCtrl.dockManager.setPaletteVisible(id, true) }

    /**
     * Runs [block], then puts the palettes of the current workspace back where they were (closing
     * the palette windows it left), for tests that move palettes about.
     */
    fun <T> keepingPaletteLayout(block: () -> T): T {
        val manager = onUi { appCtrl.mainFrameCtrl.dockManager.paletteManager }
        val workspace = onUi { manager.getCurrentWorkspace()!! }
        // The layout is saved before block runs and reloaded afterwards, also when block throws.
        val file = File.createTempFile("workspace", ".xml")
        onUi { workspace.save(file) }
        try {
            return block()
        } finally {
            onUi {
                // Floating palette windows are closed before the saved layout is put back.
                workspace.closePaletteFrames()
                workspace.resetRootContainer((XmlSerializer.load(file) as CPMLayoutWorkspace).rootContainer)
                manager.refresh()
                appCtrl.mainFrameCtrl.dockManager.updateWindowMenuItem()
            }
            file.delete()
        }
    }

    /** An HTTP server on loopback, on a free port, answering [path] with [handler] (not started yet). */
    fun loopbackServer(path: String, handler: HttpHandler): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { createContext(path, handler) }

    /** Answers [exchange] with [text] and [status]. */
    fun reply(exchange: HttpExchange, text: String, status: Int = 200) {
        // The length is the byte count, not the character count, so non-ASCII text is sent whole.
        val body = text.toByteArray()
        exchange.sendResponseHeaders(status, body.size.toLong())
        // use closes the body, which ends the exchange.
        exchange.responseBody.use { it.write(body) }
    }

    /** File > New: a new model document, made current. */
    fun newModel(): CModelingDocument {
        appCtrl
        click("CMD_NEW")
        // The cast fails if the new document is not a model document.
        return onUi { appCtrl.currentDoc } as CModelingDocument
    }
}
