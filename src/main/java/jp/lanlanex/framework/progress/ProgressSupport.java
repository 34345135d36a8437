package jp.lanlanex.framework.progress;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import jp.lanlanex.framework.progress.impl.DefaultProgress;

/**
 * Runs a task on a worker thread while a modal dialog over the owner shows its progress.
 */
public class ProgressSupport
{
	/**
	 * Runs the task and returns when it has ended (the dialog is modal, so the event queue keeps
	 * running meanwhile). A failure of the task is printed.
	 */
	public static void runWithProgress(Window owner, ProgressTask task)
	{
		// Blocks input to the owner's document windows while the task runs.
		JDialog dialog = new JDialog(owner, JDialog.ModalityType.DOCUMENT_MODAL);
		// The user cannot close the dialog; only the worker's dispose ends it, so it lasts exactly
		// as long as the task.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JProgressBar bar = new JProgressBar();
		JLabel label = new JLabel(" ");
		dialog.getContentPane().add(label, BorderLayout.NORTH);
		dialog.getContentPane().add(bar, BorderLayout.CENTER);
		((javax.swing.JComponent) dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.setSize(360, 90);
		dialog.setLocationRelativeTo(owner);

		DefaultProgress progress = new DefaultProgress() {
			@Override
			public void startTask(int total, String message, boolean cancelable) {
				super.startTask(total, message, cancelable);
				// The task runs off the event thread, so widget updates are queued onto it.
				SwingUtilities.invokeLater(() -> {
					bar.setMaximum(total);
					bar.setValue(0);
					label.setText(message);
				});
			}

			@Override
			public void setValue(int value) {
				// super first: once a cancelable task is cancelled it throws here, and the bar is
				// left as it was.
				super.setValue(value);
				SwingUtilities.invokeLater(() -> bar.setValue(value));
			}

			@Override
			public void setIndeterminate(boolean indeterminate) {
				super.setIndeterminate(indeterminate);
				SwingUtilities.invokeLater(() -> bar.setIndeterminate(indeterminate));
			}

			@Override
			public void setMessage(String message) {
				super.setMessage(message);
				SwingUtilities.invokeLater(() -> label.setText(message));
			}
		};

		Thread worker = new Thread(() -> {
			try {
				task.run(progress);
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				// Queued after the earlier updates; the dispose runs even when the task throws,
				// which lets setVisible below return.
				SwingUtilities.invokeLater(dialog::dispose);
			}
		}, "ProgressSupport");
		worker.start();
		// Returns only once the dialog is disposed, with the event queue still running meanwhile.
		dialog.setVisible(true);
	}
}
