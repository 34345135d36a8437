package jp.telvifen.cubism;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import jp.telvifen.anime.AnimeApp;
import jp.telvifen.anime.start.FileList;
import jp.telvifen.anime.start.StartDialog;
import jp.lanlanex.framework.progress.Progress;
import jp.lanlanex.util.PropertyStore;

/**
 * The start of the 2.x editor through its start dialog: Start, Open or a recent file (the model
 * the editor had last) chooses what the editor's start ({@link StartupTask}) opens once the dialog
 * has closed; closing the dialog asks whether to quit.
 */
public class StartDialogLauncher implements AnimeApp, AnimeApp.FileController, AnimeApp.Initializer
{
	/** The model file the editor opens; none for Start. */
	private String[] paths = new String[0];

	public static void main(String[] args)
	{
		// The recent list holds at most this one file, from the same key MainMenuActions reads.
		Object last = PropertyStore.get("jp.lanlanex.model3Dp.app.ModelEditorController", "CUR_MODEL_FILE", null);
		StartDialogLauncher app = new StartDialogLauncher();
		FileList recent = new FileList(last == null ? new String[0] : new String[] { String.valueOf(last) });
		// The dialog is built on the event thread with no owner window, as getFrame returns null.
		SwingUtilities.invokeLater(() -> new StartDialog(app, recent).showDialog(app.getFrame(), false));
	}

	/** No window of the editor exists before it starts. */
	public Frame getFrame()
	{
		return null;
	}

	public FileController getFileController()
	{
		return this;
	}

	public Initializer getInitializer()
	{
		return this;
	}

	public boolean start()
	{
		// paths is left as it is, empty unless a file was chosen, so the editor starts without a
		// file.
		return true;
	}

	public boolean open()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(CubismSettings.modelFileFilter[0]);
		// Cancelling returns false, keeping the start screen open with paths unchanged.
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return false;
		paths = new String[] { chooser.getSelectedFile().getPath() };
		return true;
	}

	public boolean openFile(File file, Progress p)
	{
		// The progress is not used; the file is only recorded here and is read when the editor
		// starts.
		paths = new String[] { file.getPath() };
		return true;
	}

	public void initialize()
	{
		// Starts the editor with the chosen path, or with none.
		new StartupTask(paths).run();
	}
}
