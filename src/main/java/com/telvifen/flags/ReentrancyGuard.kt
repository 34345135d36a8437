/*
 * In developer mode, logs a warning when the method that calls check or enter already appears
 * deeper on the current thread's stack.
 */
package com.telvifen.flags

import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger

/**
 * 開発者モードで、呼び出し元のメソッドが同じスレッドの上のほうですでに実行中 (再入) なら警告をログに出す。
 */
object ReentrancyGuard {
    private val walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)

    fun check() {
        if (!DebugUtil.developerMode) return
        // This drops the first frame and every frame of this object, including the one from enter.
        // The first frame left is therefore the real caller.
        val frames = walker.walk { s -> s.skip(1).filter { it.declaringClass != ReentrancyGuard::class.java }.toList() }
        val caller = frames.firstOrNull() ?: return
        val count = frames.count { it.declaringClass == caller.declaringClass && it.methodName == caller.methodName }
        if (count > 1) {
            AppLogger.warn("reentrant call : ${caller.className}.${caller.methodName} (x$count)")
        }
    }

    fun enter() = check()
}
