/*
 * Gives the rest of the program key-value access to ConfigStore under one fixed namespace key,
 * with several alias names for get and set. The save methods hand widgets to ConfigStore so it can
 * keep their state under a given key. That state covers button state, window bounds, split pane
 * dividers and table columns. The window and dialog bounds calls assert that they run on the event
 * dispatch thread.
 */
package com.telvifen.util

import com.telvifen.ui.container.CSplitPane2
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.control.CTable
import com.telvifen.ui.window.CWindow
import com.telvifen.util.image2.ConfigStore
import java.awt.Window
import javax.swing.JDialog

object UUConfig {
    val instance get() = this
    val configInstance get() = this
    /**
     * The sentinel default tells "no default given" apart from an explicit null. Any Throwable
     * from the store is printed, and defaultValue is returned in its place. The result is cast to
     * T unchecked.
     */
    operator fun <T> get(key: String, defaultValue:Any? = sentinel): T {
        return try {
            if (defaultValue != sentinel)
                ConfigStore.get(defaultKey, key , defaultValue)
            else
                ConfigStore.get(defaultKey, key)
        } catch (e: Throwable) {
            e.printStackTrace()
            defaultValue
        } as T
    }

    operator fun set(key: String, value: Any?): Any? {
        ConfigStore.set(defaultKey, key, value)
        // Returns Unit, not the stored or previous value.
        return Unit
    }

    fun remove(key: String) = ConfigStore.remove(defaultKey, key)

    /** [get] の型を問わない形 (既定値の省略時は null) */
    fun getValue(key: String, defaultValue: Any? = null): Any? = get<Any?>(key, defaultValue)

    /** [set] の別名 */
    fun put(key: String, value: Any?) = set(key, value)

    /**
     * Alias of set, as are put and setValue.
     */
    fun putValue(key: String, value: Any?) = set(key, value)

    fun setValue(key: String, value: Any?) = set(key, value)

    /**
     * A private identity object that no caller can pass, so it safely marks an omitted default.
     */
    private val sentinel = Object()
    /**
     * The namespace for every entry here, unless a bounds call supplies specificKey.
     */
    private val defaultKey = "default_class_key"


    fun saveButtonState(key:String, button: CAbstractButton, defaultValue: Boolean) {
        ConfigStore.saveButtonState(defaultKey, key, button.jAbstractButton, defaultValue)
    }

    fun saveDialogBounds(key: String, dialog: JDialog, minWidth: Int, minHeight: Int, parent: Window? = null, specificKey: String? = null) {
        // The assertion goes through DebugUtil and is evaluated lazily through the lambda.
        DebugUtil.assertTrueWithMessage({ UiThreads.isEventDispatchThread }, "Not In UI Thread!!")
        // specificKey lets a window keep its bounds apart from the shared namespace.
        val windowKey = specificKey ?: defaultKey
        ConfigStore.saveWindowBounds(windowKey, key, dialog, minWidth, minHeight, parent)
    }

    fun saveWindowBounds(key: String, frame: CWindow, minWidth: Int, minHeight: Int, parent: CWindow? = null, specificKey: String? = null) {
        DebugUtil.assertTrueWithMessage({ UiThreads.isEventDispatchThread }, "Not In UI Thread!!")
        val windowKey = specificKey ?: defaultKey
        ConfigStore.saveWindowBounds(windowKey, key, frame.jWindow, minWidth, minHeight, parent?.jWindow)
    }

    /** 保存済みの位置と大きさを復元し、以後の変更を保存する ([saveWindowBounds]) */
    fun restoreWindowBounds(key: String, window: CWindow, minWidth: Int, minHeight: Int) =
        saveWindowBounds(key, window, minWidth, minHeight)

    /**
     * Same as saveWindowBounds with no parent and the default namespace. bindWindowBounds below
     * behaves the same way.
     */
    fun restoreWindow(key: String, window: CWindow, minWidth: Int, minHeight: Int) =
        saveWindowBounds(key, window, minWidth, minHeight)

    fun bindWindowBounds(key: String, window: CWindow, minWidth: Int, minHeight: Int) =
        saveWindowBounds(key, window, minWidth, minHeight)

    fun saveSplitPaneDivider(key: String, pane: CSplitPane2, defaultDividerLocation: Int) {
        ConfigStore.saveSplitPaneDivider(defaultKey, key, pane.jSplitPane, defaultDividerLocation)
    }

    /**
     * defaultColumnWidths may be null and is passed through unchanged.
     */
    fun saveTableColumns(key: String, table: CTable, defaultColumnWidths: IntArray?) {
        ConfigStore.saveTableColumns(defaultKey, key, table.jTable, defaultColumnWidths)
    }
}
