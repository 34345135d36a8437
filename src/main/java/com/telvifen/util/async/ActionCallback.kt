/*
 * Forwards progress calls to a wrapped Progress and adds helpers around it. runTask and
 * runTaskQuietly bracket a work lambda between start and end calls. setTotal(total, message,
 * cancelable) resets a private counter that increment then advances, so it must come first. The
 * message property also pushes each value it is given to the progress.
 */
package com.telvifen.util.async

import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.log.AppLogger
import jp.lanlanex.framework.progress.Progress
import jp.lanlanex.framework.progress.TaskCanceledException

class ActionCallback(val progress: Progress) {
	fun startTask(maxValue: Int, message: String, cancelable: Boolean) = progress.startTask(maxValue, message, cancelable)
	fun endTask() = progress.endTask()
	fun setValue(value: Int) = progress.setValue(value)
	fun setTotal(total: Int) = progress.setTotal(total)
	fun setIndeterminate(indeterminate: Boolean) = progress.setIndeterminate(indeterminate)
	fun setCancelable(cancelable: Boolean) = progress.setCancelable(cancelable)
	fun isCancelled() = progress.isCancelled()
	fun setMessage(message: String) = progress.setMessage(message)
	fun isRunning() = progress.isRunning()

	fun runTask(maxValue: Int, message: String, cancelable: Boolean, work: (ActionCallback) -> Unit) {
		// A cancellation is logged at info level and any other Exception is printed, so neither
		// reaches the caller. endTask runs in finally, even when startTask itself threw.
		try {
			progress.startTask(maxValue, message, cancelable)
			work(this)
		} catch (e: TaskCanceledException) {
			AppLogger.info("CProgress::startTask()::task is canceled")
		} catch (e: Exception) {
			e.printStackTrace()
		} finally {
			progress.endTask()
		}
	}

	fun runTaskQuietly(maxValue: Int, work: (ActionCallback) -> Unit) {
		try {
			// Here every Exception is only printed, and endQuietTask always runs.
			progress.startQuietTask(maxValue)
			work(this)
		} catch (e: Exception) {
			e.printStackTrace()
		} finally {
			progress.endQuietTask()
		}
	}

	/**
	 * Used only by setTotal and increment; setValue does not update it. After setTotal,
	 * increment(3) twice sends 3, then 6.
	 */
	private var incrementedValue = 0

	/** Starts a task of [total] steps, counting [increment]s from zero. */
	fun setTotal(total: Int, message: String, cancelable: Boolean) {
		incrementedValue = 0
		progress.startTask(total, message, cancelable)
	}

	/** Advances the progress by [steps]. */
	fun increment(steps: Int) {
		incrementedValue += steps
		progress.setValue(incrementedValue)
	}

	companion object {
		/**
		 * Evaluated once, when the companion object is initialised.
		 */
		val empty = SwingTaskRunner.ensureContext(null)
		fun wrap(callback: ActionCallback?): ActionCallback = SwingTaskRunner.ensureContext(callback)
	}

	/** The progress that the task reports to, for calls that take one. */
	fun progressMonitor(): Progress = progress

	/** The message shown with the progress: the last one set through this property. */
	@set:JvmName("changeMessage")
	var message: String = ""
		set(v) {
			field = v
			progress.setMessage(v)
		}
}
