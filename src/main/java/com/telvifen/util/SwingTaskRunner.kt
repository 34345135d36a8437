package com.telvifen.util

import com.telvifen.util.async.ActionCallback
import jp.lanlanex.framework.progress.impl.DefaultProgress
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.KeyboardFocusManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JDialog
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * 進捗コールバック ([ActionCallback]) 付きでタスクを実行する。
 */
object SwingTaskRunner {
    val instance get() = this

    /** [callback] があればそれを、なければ新しいコールバックを返す */
    fun ensureContext(callback: ActionCallback?): ActionCallback = callback ?: ActionCallback(DefaultProgress())

    /** 呼び出したスレッドで [task] を実行し、終わるまで戻らない */
    fun runSynchronously(task: (ActionCallback) -> Unit) {
        task(ensureContext(null))
    }

    fun runWithProgress(task: (ActionCallback) -> Unit) = runSynchronously(task)

    /**
     * Runs [task] on a worker thread and waits for it; called on the UI thread, a modal wait
     * dialog keeps the UI responsive meanwhile, so the task can hand work to the UI thread.
     */
    fun runInBackground(task: (ActionCallback) -> Unit) {
        val callback = ensureContext(null)
        // Off the UI thread the task runs directly on the caller's thread and no dialog is shown.
        if (!SwingUtilities.isEventDispatchThread()) {
            task(callback)
            return
        }
        var error: Throwable? = null
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        // setVisible(true) on an application-modal dialog blocks but keeps dispatching events, so
        // work the task posts to the UI thread still runs.
        val dialog = JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL)
        dialog.isUndecorated = true
        // The user cannot close the dialog. Only the worker's dispose ends the wait.
        dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        dialog.contentPane.add(JProgressBar().apply {
            isIndeterminate = true
            border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        }, BorderLayout.CENTER)
        dialog.setSize(300, 40)
        dialog.setLocationRelativeTo(owner)
        val worker = Thread({
            try {
                task(callback)
            } catch (e: Throwable) {
                error = e
            } finally {
                // Disposed in finally, so the dialog closes and the caller resumes even when the
                // task throws.
                SwingUtilities.invokeLater { dialog.dispose() }
            }
        }, "SwingTaskRunner")
        // The worker starts once the dialog shows, so its closing request cannot come too early.
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowOpened(e: WindowEvent) {
                worker.start()
            }
        })
        dialog.isVisible = true
        // A failure in the task is rethrown on the calling thread after the dialog has closed.
        error?.let { throw it }
    }

    fun showProgressAndRun(task: (ActionCallback) -> Unit) = runInBackground(task)
}
