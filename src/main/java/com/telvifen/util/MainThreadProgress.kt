/*
 * Runs a caller-supplied task in small steps on the UI thread. It can be driven by a Swing timer
 * behind a progress dialog, or looped directly without any dialog. show() builds the dialog,
 * starts the timer and shows it, then stops the timer and disposes the dialog once the show call
 * returns. Each tick calls the task up to stepsPerTick times and redraws the bar and message from
 * the fields the task sets through the setters. An instance runs only once, and its settings must
 * be made before show() or invokeNow().
 */
package com.telvifen.util

import app.text.Messages
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CProgressBar
import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowRegistry
import com.telvifen.util.log.AppLogger
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants

class MainThreadProgress(v : CWindow) {
	private val ownerWindow : Window = v.jWindow;
	/**
	 * Called with this instance on each step; it returns INPROGRESS to be called again, or a final
	 * status that ends the run.
	 */
	private var task : ((MainThreadProgress)->TaskStatus)? = null
	/**
	 * Optional confirmation before cancelling; when null, a cancel request is accepted at once.
	 */
	private var cancelCheck : ((MainThreadProgress, CWindow)->Boolean)? = null
	private var onDialogShown : ((CDialog)->Unit)? = null

	private var title : String = "";
	private var progress : Float = 0.0f;
	private var message : String = "";
	private var cancelable : Boolean = false;
	private var indeterminate : Boolean = false;
	/**
	 * Timer delay in milliseconds between ticks, kept within 0..1000 by setInterval.
	 */
	private var interval : Int = 3;
	private var stepsPerTick : Int = 1;

	private var dialog : CDialog? = null;
	private var progressBar : CProgressBar? = null;
	private var messageLabel : CLabel? = null;
	private var cancelButton : CButton? = null;
	private var timer : Timer? = null;

	private var stepCount : Int = 0;
	private var started : Boolean = false;
	/**
	 * Stays null until finish records an outcome; invokeNow loops until it is set, and show falls
	 * back to ERROR while it is null.
	 */
	private var result : Outcome? = null;
	/**
	 * Set while cancelCheck runs, so timer ticks that fire meanwhile do nothing.
	 */
	private var inCancelCheck : Boolean = false;
	private var yieldRequested : Boolean = false;

	fun isCancelable() : Boolean { return cancelable; }
	fun setCancelable(t : Boolean) { cancelable = t; }
	fun setTitle(p0 : String) { title = p0; }
	/**
	 * Clamps to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
	 */
	fun setProgress(f : Float) { progress = Math.max(Math.min(f, 1.0f), 0.0f); }
	fun setMessage(r : String) { message = r; }

	fun setIndeterminate(t : Boolean) { indeterminate = t; }
	/**
	 * For example, 5000 becomes 1000 and -3 becomes 0.
	 */
	fun setInterval(i : Int) { val n = if (i <= 1000) i else 1000; interval = if (n < 0) 0 else n; }
	/**
	 * The lower bound of 1 guarantees each tick calls the task at least once.
	 */
	fun setStepsPerTick(i : Int) { val n = if (i <= 1000) i else 1000; stepsPerTick = if (n < 1) 1 else n; }

	fun show() : Outcome {
		// Thread id 1 counts as the main thread, and the Swing event thread is also accepted.
		if (!isMainThreadId() && !isEventThread()) {
			if(DebugUtil.developerMode) AppLogger.log(Messages.id("UUMainThreadProgress.show()はMain・UIスレッドから呼び出してください。"), true);
			return Outcome.ERROR;
		}
		if (started) {
			if(DebugUtil.developerMode) AppLogger.log(Messages.id("UUMainThreadProgress.show()が呼べるのは１度だけです。"), true);
			return Outcome.ERROR;
		}
		if (task==null) {
			if(DebugUtil.developerMode) AppLogger.log(Messages.id("UUMainThreadProgress.setOnTask()でタスクが設定されていません。"), true);
			return Outcome.ERROR;
		}
		buildDialog();
		dialog?.let {
			it.jWindow.setLocationRelativeTo(ownerWindow);
			onDialogShown?.invoke(it);
			it.show();
		}
		// 表示が終わったらタイマーを止めてダイアログを破棄する

		started = true;
		// Reached after the dialog's show call returns; stops the timer so no tick runs the task
		// after the dialog is gone.
		closeDialog();
		return result ?: Outcome.ERROR;
	}

	fun invokeNow() : Outcome {
		if (started) {
			if(DebugUtil.developerMode) AppLogger.log(Messages.id("UUMainThreadProgress.invokeNow()が呼べるのは１度だけです。"), true);
			return Outcome.ERROR;
		}
		// ダイアログを表示せず、現在のスレッドでタスクを直接回して終了まで駆動する。
		while ( result == null ) tick();
		started = true;
		return result ?: Outcome.ERROR;
	}

	fun setOnTask(c : (MainThreadProgress)->TaskStatus) { task = c; }

	private fun buildDialog() {
		progressBar = CProgressBar();
		messageLabel = CLabel();
		cancelButton = CButton();

		val dlg = CDialog(ownerWindow);
		dlg.title = title;
		// The window close button does nothing, so the only ways to end early are the Cancel
		// button and Escape.
		dlg.jDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dlg.resizable = false;

		val pane = CVBox();
		pane.setMargin(CInsets(10, 10, 10, 10));
		run {
			val dummy = WidgetFactory.createTransparentButton();
			dummy.requestFocus();
			pane.apply { +dummy; }
		}
		run {
			val top = CHBox();
			top.setMargin(CInsets(5, 5, 5, 5));
			messageLabel = CLabel();
			top.apply { +messageLabel!!; }
			top.setHgrow(messageLabel!!, FillPolicy.ALWAYS);
			pane.apply { +top; }
		}
		run {
			val bottom = CHBox();
			bottom.setMargin(CInsets(5, 5, 5, 5));
			progressBar = CProgressBar(true);
			progressBar!!.setMinimum(0);
			// The 0..1000 range gives the progress fraction three decimal digits in refreshView.
			progressBar!!.setMaximum(1000);
			progressBar!!.setPrefWidth(400);
			progressBar!!.setValue(0);
			progressBar!!.setIndeterminate(indeterminate);
			bottom.apply { +progressBar!!; }
			bottom.apply { +CSpacer(5); }
			if (cancelable) {
				cancelButton = CButton();
				cancelButton!!.setText(Messages.id("Cancel"));
				cancelButton!!.addOnAction {
					requestCancel();
				};
				bottom.apply { +cancelButton!!; }
			}

			bottom.setHgrow(progressBar!!, FillPolicy.ALWAYS);
			pane.apply { +bottom; }
		}

		dlg.setContentPane(pane);
		// Escape goes through the same cancel path as the button, but only when cancelable was set
		// before the dialog was built.
		dlg.setOnKeyPressed(fun(j1:CKeyEvent) {
			val event = j1.keyEvent ?: return;
			when(event.keyCode) {
				KeyEvent.VK_ESCAPE -> {
					if(isCancelable()) {
						requestCancel();
					}
				}
			}
		});
		refreshView();
		dlg.pack();
		this.dialog = dlg;

		stepCount = 0;
		// The Swing timer fires on the event thread, so ticks run on the same thread as the
		// dialog.
		timer = Timer(interval) { e -> onTimerTick(e); };
		timer!!.start();
	}

	private fun closeDialog() {
		timer?.stop();
		dialog?.dispose();
	}

	private fun finish(code : TaskStatus) {
		when (code) {
			TaskStatus.FINISH -> result = Outcome.FINISHED;
			TaskStatus.CANCEL -> result = Outcome.CANCELLED
			TaskStatus.ERROR -> result = Outcome.ERROR;
			// A task still in progress leaves the result unset and the dialog open.
			TaskStatus.INPROGRESS -> return;
		}
		closeDialog();
	}

	private fun refreshView() {
		// For example, progress 0.25 gives 1000 × 0.25 = 250 as the bar value.
		progressBar?.let { it.setValue((it.maximum.toFloat() * progress).toInt()); }

		messageLabel?.text =  if (message.isEmpty()) " " else message;
	}

	private fun tick() {
		// キャンセル確認中はタスクを進めない
		if (inCancelCheck) { return; }

		// 表示前 / 非表示の間はタイマー発火を捨てる
		val d = dialog
		// Timer events that arrive before the dialog is visible are dropped, so no task step runs
		// unseen.
		if (d!=null && !d.isVisible) { return; }

		val sTask = task ?: return;
		var status = TaskStatus.INPROGRESS;
		try {
			yieldRequested = false
			// 1tickあたり最大stepsPerTick回タスクを進める
			for (i in 0 until stepsPerTick) {
				// The loop stops early on a final status or when yieldRequested is true.
				status = sTask(this);
				stepCount++;
				if (status != TaskStatus.INPROGRESS) { break; }
				// 中断要求があればこのtickは打ち切る
				if (yieldRequested) { break; }
			}
		} catch (th:Throwable) {
			// Any exception from the task ends the run with ERROR.
			status = TaskStatus.ERROR;
			th.printStackTrace();
		}
		if (status != TaskStatus.INPROGRESS) { finish(status); }
		refreshView();
	}

	private fun requestCancel() {
		// 確認中はtickを止め、確認結果がtrue（または確認できない）ならキャンセルする
		val ok = cancelCheck?.let {
			inCancelCheck = true;
			try {
				val v = dialog?.jWindow;
				// If no registered window matches the dialog, the confirmation is skipped and the
				// cancel goes ahead.
				val cb = if ( v!=null ) WindowRegistry.findWindow(v) else null;
				if ( cb!=null ) it.invoke(this, cb) else true
			} finally {
				inCancelCheck = false;
			}
		} ?: true
		// A rejected confirmation leaves the task running with the next tick.
		if ( ok ) finish(TaskStatus.CANCEL);
	}

	private fun onTimerTick(e:ActionEvent) { tick() }
	enum class TaskStatus { INPROGRESS, CANCEL, FINISH, ERROR }
	enum class Outcome{ FINISHED, CANCELLED, ERROR }

	companion object {
		private fun isMainThreadId() : Boolean = ( Thread.currentThread().id == 1L );
		private fun isEventThread() = SwingUtilities.isEventDispatchThread();
	}
}
