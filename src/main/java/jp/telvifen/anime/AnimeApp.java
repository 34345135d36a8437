package jp.telvifen.anime;

import java.awt.Frame;
import java.io.File;

import jp.lanlanex.framework.progress.Progress;

/**
 * The animation application as its start screen sees it: its frame, the controller that starts,
 * opens and loads documents, and the initializer run once the start screen is closed.
 */
public interface AnimeApp
{
	/**
	 * May be null when no window exists yet; StartDialogLauncher returns null.
	 */
	Frame getFrame();

	FileController getFileController();

	Initializer getInitializer();

	interface FileController
	{
		/** Starts with a new document; false keeps the start screen open. */
		boolean start();

		/** Lets the user choose a file and opens it; false keeps the start screen open. */
		boolean open();

		/** Opens the file, reporting to the progress; false keeps the start screen open. */
		boolean openFile(File file, Progress p);
	}

	interface Initializer
	{
		/**
		 * Runs once, after the start screen has closed on the FileController's choice.
		 */
		void initialize();
	}
}
