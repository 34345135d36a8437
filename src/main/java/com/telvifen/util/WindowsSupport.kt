/*
 * Asks Windows, through JNA's User32 bindings, whether an Explorer window shows a folder of a
 * given name and whether the foreground window belongs to this process.
 */
package com.telvifen.util

import com.sun.jna.platform.win32.User32
import com.sun.jna.ptr.IntByReference

/**
 * Windows だけの問い合わせ (JNA)。Windows 以外では呼ばない。
 */
object WindowsSupport {
    /** 名前が [folderName] のフォルダを開いたエクスプローラのウィンドウがある */
    fun isUsableResource(folderName: String): Boolean =
        User32.INSTANCE.FindWindow("CabinetWClass", folderName) != null

    /** 前面のウィンドウがこのプロセスのものか */
    fun isFrontmostProcess(): Boolean {
        // No foreground window counts as not frontmost.
        val hwnd = User32.INSTANCE.GetForegroundWindow() ?: return false
        val pid = IntByReference()
        User32.INSTANCE.GetWindowThreadProcessId(hwnd, pid)
        return pid.value.toLong() == ProcessHandle.current().pid()
    }
}
