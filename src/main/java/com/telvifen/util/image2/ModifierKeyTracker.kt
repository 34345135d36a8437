/*
 * Keeps a list of the Alt, Shift, Control and Meta key codes currently held, fed by two global AWT
 * listeners that install registers. One listener empties the list on window activation,
 * deactivation and closing; the other adds a code on key press and removes it on release.
 * getPressedModifiers returns a copy of the list in press order.
 */
package com.telvifen.util.image2

import com.telvifen.util.ResourceUtils

import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.awt.event.WindowEvent
import java.util.ArrayList

/**
 * 修飾キーの押下状態を追跡する.
 */
object ModifierKeyTracker {
    /** 現在押下されている代表的な修飾キーコード. */
    private val pressedModifiers: MutableList<Int> = ArrayList()

    /**
     * 現在押下されている修飾キーコード配列を返す.
     */
    fun getPressedModifiers(): IntArray {
        // The copy goes into a fresh array, so callers cannot change the tracked list, and any
        // failure while copying yields an empty array.
        return try {
            val result = IntArray(pressedModifiers.size)
            for (i in result.indices) {
                result[i] = pressedModifiers.get(i)
            }
            result
        } catch (t: Throwable) {
            IntArray(0)
        }
    }

    /**
     * 修飾キーの押下/離上イベントを登録し状態を追跡する.
     * ウィンドウのアクティブ状態が切り替わった場合などはキャッシュをクリアする.
     */
    fun install() {
        // Calling install again registers both listeners again, but the contains check still
        // stores each code only once.
        installPressListener()
        installReleaseListener()
    }

    private fun installPressListener() {
        try {
            // Key events also reach this listener, but clearOnWindowEvent only acts on the window
            // event IDs it checks.
            Toolkit.getDefaultToolkit().addAWTEventListener({ ev: AWTEvent -> clearOnWindowEvent(ev) }, AWTEvent.WINDOW_EVENT_MASK or AWTEvent.KEY_EVENT_MASK)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun installReleaseListener() {
        val eventMask = AWTEvent.KEY_EVENT_MASK
        try {
            Toolkit.getDefaultToolkit().addAWTEventListener({ ev: AWTEvent -> trackKeyEvent(ev) }, eventMask)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * ウィンドウのアクティブ化・非アクティブ化・クローズ時にキャッシュをクリアする.
     */
    private fun clearOnWindowEvent(ev: AWTEvent) {
        try {
            val eventId = ev.id
            if (eventId == WindowEvent.WINDOW_ACTIVATED || (ResourceUtils.isMacFlagH && eventId == WindowEvent.WINDOW_GAINED_FOCUS)) {
                // A release that happens while another application has focus never arrives here,
                // so the list is reset on every activation change rather than trusted.
                pressedModifiers.clear()
            } else if (eventId == WindowEvent.WINDOW_DEACTIVATED) {
                pressedModifiers.clear()
            } else if (eventId == WindowEvent.WINDOW_CLOSING) {
                pressedModifiers.clear()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * キー押下/離上イベントから修飾キーの状態を追跡する.
     */
    private fun trackKeyEvent(ev: AWTEvent) {
        try {
            when (ev.getID()) {
                KeyEvent.KEY_PRESSED -> {
                    val code = (ev as KeyEvent).getKeyCode()
                    if (code != KeyEvent.VK_ALT && code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_CONTROL && code != KeyEvent.VK_META) {
                        return
                    }
                    // The contains check stops auto-repeated presses of a held modifier from
                    // adding duplicates.
                    if (!pressedModifiers.contains(code)) {
                        pressedModifiers.add(code)
                    }
                }
                KeyEvent.KEY_RELEASED -> {
                    val relCode = (ev as KeyEvent).getKeyCode()
                    if (relCode != KeyEvent.VK_ALT && relCode != KeyEvent.VK_SHIFT && relCode != KeyEvent.VK_CONTROL && relCode != KeyEvent.VK_META) {
                        return
                    }
                    if (pressedModifiers.contains(relCode)) {
                        // On a MutableList<Int>, Kotlin's remove takes an element, so this removes
                        // the key code by value, not by index.
                        pressedModifiers.remove(relCode)
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
