/*
 * Wraps a Swing JDialog in a CWindow, so callers set the title, content, menu bar, close behavior,
 * decoration and resizing through properties that write straight through to the JDialog. Each
 * constructor builds the JDialog first and hands it to the CWindow base, and jDialog later casts
 * that base window back. Title, title-bar visibility, resizing and close behavior keep no copy and
 * read the JDialog each time, while contentPane and menuBar also remember the wrapper last set.
 * The @JvmName setter functions give Java callers plain setX calls that delegate to the
 * properties.
 */
package com.telvifen.ui.window

import com.telvifen.ui.CWidget
import com.telvifen.ui.menu.CMenuBar
import com.telvifen.util.DebugUtil
import jp.lanlanex.util.SwingUtil
import java.awt.Window
import javax.swing.JDialog
import javax.swing.WindowConstants

open class CDialog : CWindow {
    /**
     * Owned by whatever SwingUtil.ownerWindow() returns; a null title becomes "Untitled".
     */
    constructor(title: String? = null) : super(JDialog(SwingUtil.ownerWindow())) {
        DebugUtil.logAssertionError(jWindow is JDialog)
        this.title = if (title != null) title else "Untitled"
    }

    constructor(
        v: CWindow?,
        title: String = "title",
        modality: WindowModality = WindowModality.APPLICATION_MODAL
    ) : super(JDialog(v?.jWindow, title, modality.toAwtModality())) {
        DebugUtil.logAssertionError(jWindow is JDialog)
        this.title = title
    }

    constructor(window: Window, title: String = "title", modality: WindowModality = WindowModality.APPLICATION_MODAL) : super(JDialog(window, title, modality.toAwtModality())) {
        DebugUtil.logAssertionError(jWindow is JDialog)
        this.title = title
    }

    /** A dialog owned by [window], modal or modeless. */
    constructor(title: String, modal: Boolean, window: Window?) :
        super(JDialog(window, title, if (modal) java.awt.Dialog.ModalityType.APPLICATION_MODAL else java.awt.Dialog.ModalityType.MODELESS)) {
        this.title = title
    }

    /**
     * Builds an ownerless JDialog and leaves its title as Swing sets it.
     */
    constructor() : super(JDialog()) {
        DebugUtil.logAssertionError(jWindow is JDialog)
    }

    val jDialog: JDialog
        /**
         * The cast holds because every constructor passes a JDialog to the base.
         */
        @JvmName("jDialogValue") get() = super.jWindow as JDialog

    fun getJDialog(): JDialog = jDialog

    var title: String
        get() = jDialog.title
        set(value) {
            jDialog.setTitle(value)
        }

    open var contentPane: CWidget? = null
        set(v) {
            field = v
            // The field keeps the wrapper, while the dialog receives its jComponent.
            jDialog.contentPane = v?.jComponent
        }


    var menuBar: CMenuBar? = null
        set(v) {
            field = v
            jDialog.jMenuBar = v?.jMenuBar
        }

    var defaultCloseOperation: CFrame.CloseOperation
        get() = when (jDialog.defaultCloseOperation) {
            WindowConstants.DO_NOTHING_ON_CLOSE -> CFrame.CloseOperation.DO_NOTHING_ON_CLOSE
            WindowConstants.HIDE_ON_CLOSE -> CFrame.CloseOperation.HIDE_ON_CLOSE
            WindowConstants.DISPOSE_ON_CLOSE -> CFrame.CloseOperation.DISPOSE_ON_CLOSE
            WindowConstants.EXIT_ON_CLOSE -> CFrame.CloseOperation.EXIT_ON_CLOSE
            else -> CFrame.CloseOperation.HIDE_ON_CLOSE
        }
        set(value) {
            jDialog.defaultCloseOperation = when (value) {
                CFrame.CloseOperation.DO_NOTHING_ON_CLOSE -> WindowConstants.DO_NOTHING_ON_CLOSE
                CFrame.CloseOperation.HIDE_ON_CLOSE -> WindowConstants.HIDE_ON_CLOSE
                CFrame.CloseOperation.DISPOSE_ON_CLOSE -> WindowConstants.DISPOSE_ON_CLOSE
                // EXIT_ON_CLOSE is written as DISPOSE_ON_CLOSE, so after setting EXIT_ON_CLOSE the
                // getter reports DISPOSE_ON_CLOSE.
                CFrame.CloseOperation.EXIT_ON_CLOSE -> WindowConstants.DISPOSE_ON_CLOSE
                else -> WindowConstants.HIDE_ON_CLOSE
            }
        }

    var isTitleBarVisible: Boolean
        get() = !jDialog.isUndecorated
        set(v) {
            // Swing only lets the decoration change while the dialog is not displayable, so this
            // belongs before the dialog is shown or after it is disposed.
            jDialog.isUndecorated = !v
        }
    var resizable: Boolean
        get() = jDialog.isResizable
        set(v) {
            jDialog.isResizable = v
        }

    /**
     * The JVM name differs from the property's generated setter, so both can exist; each of these
     * functions simply assigns its property.
     */
    @JvmName("setTitleValue")
    fun setTitle(v: String) {
        title = v
    }

    @JvmName("setContentPaneValue")
    fun setContentPane(v: CWidget?) {
        contentPane = v
    }

    @JvmName("setMenuBarValue")
    fun setMenuBar(v: CMenuBar?) {
        menuBar = v
    }

    @JvmName("setDefaultCloseOperationValue")
    fun setDefaultCloseOperation(v: CFrame.CloseOperation) {
        defaultCloseOperation = v
    }

    @JvmName("setTitleBarVisibleValue")
    fun setTitleBarVisible(v: Boolean) {
        isTitleBarVisible = v
    }

    @JvmName("setResizableValue")
    fun setResizable(v: Boolean) {
        resizable = v
    }

    /** このダイアログを持つウィンドウ（[CWindow] でなければ null） */
    val owner: CWindow?
        @JvmName("ownerValue") get() = jDialog.owner?.let { getCWindow(it) }
}
