package com.telvifen.util

import com.telvifen.ui.container.CSplitPane2
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.control.CTable
import com.telvifen.ui.window.CWindow
import com.telvifen.util.image2.ConfigStore
import java.awt.Window
import javax.swing.JDialog

object UUConfig {
    /**
     * defaultValue defaults to a private sentinel so that an explicit null can still be passed as
     * a real default.
     */
    fun <T : Any> get(key: String, defaultValue:Any? = sentinel): T {
        return try {
            if (defaultValue != sentinel)
                ConfigStore.get(defaultKey, key , defaultValue)
            else
                ConfigStore.get(defaultKey, key)
        } catch (e: Throwable) {
            // Any failure, including a missing key with no default, is printed and the default
            // returned; with no default given that is the sentinel, which the unchecked cast to T
            // then rejects at the call site.
            e.printStackTrace()
            defaultValue
        } as T
    }

    fun set(key: String, value: Any?): Any? {
        ConfigStore.set(defaultKey, key, value)
        // Always returns Unit, never the stored or previous value.
        return Unit
    }

    fun remove(key: String) = ConfigStore.remove(defaultKey, key)

    /**
     * Compared by identity; no caller can supply this object.
     */
    private val sentinel = Object()
    private val defaultKey = "default_class_key"


    fun saveButtonState(key:String, button: CAbstractButton, defaultValue: Boolean) {
        ConfigStore.saveButtonState(defaultKey, key, button.jAbstractButton, defaultValue)
    }

    fun saveDialogBounds(key: String, dialog: JDialog, minWidth: Int, minHeight: Int, parent: Window? = null, specificKey: String? = null) {
        // Window bounds are read from Swing components, so calls must come from the event dispatch
        // thread.
        DebugUtil.assertTrueWithMessage({ UiThreads.isEventDispatchThread() }, "Not In UI Thread!!")
        val windowKey = specificKey ?: defaultKey
        ConfigStore.saveWindowBounds(windowKey, key, dialog, minWidth, minHeight, parent)
    }

    fun saveWindowBounds(key: String, frame: CWindow, minWidth: Int, minHeight: Int, parent: CWindow? = null, specificKey: String? = null) {
        DebugUtil.assertTrueWithMessage({ UiThreads.isEventDispatchThread() }, "Not In UI Thread!!")
        val windowKey = specificKey ?: defaultKey
        ConfigStore.saveWindowBounds(windowKey, key, frame.jWindow, minWidth, minHeight, parent?.jWindow)
    }

    fun saveSplitPaneDivider(key: String, pane: CSplitPane2, defaultDividerLocation: Int) {
        ConfigStore.saveSplitPaneDivider(defaultKey, key, pane.jSplitPane, defaultDividerLocation)
    }

    fun saveTableColumns(key: String, table: CTable, defaultColumnWidths: IntArray?) {
        ConfigStore.saveTableColumns(defaultKey, key, table.jTable, defaultColumnWidths)
    }
}
