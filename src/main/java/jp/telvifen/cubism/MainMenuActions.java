package jp.telvifen.cubism;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import jp.telvifen.cubism.item.ArtMeshItem;
import jp.telvifen.cubism.item.ParamItem;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.ui.edit.LoadException;
import jp.lanlanex.util.PropertyStore;
import jp.lanlanex.xml.serialize.XmlSerializer;

/**
 * The menu of the main window (File: Open, Save, Save As, Export Image, Exit; Edit: Undo, Redo)
 * and what it does. The undo and redo items take the editor's actions through bindAction.
 */
public class MainMenuActions
{
	/**
	 * The platform's menu shortcut key, Ctrl on most systems and Command on macOS.
	 */
	static final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

	public final ActionItem undoItem = new ActionItem("Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_MASK));
	public final ActionItem redoItem = new ActionItem("Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, MENU_MASK));

	MainMenuActions()
	{
	}

	JMenuBar createMenuBar(Animator animator)
	{
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		// The lambdas call methods of this instance when the item is clicked.
		file.add(item("Open...", KeyStroke.getKeyStroke(KeyEvent.VK_O, MENU_MASK), () -> open()));
		file.add(item("Save", KeyStroke.getKeyStroke(KeyEvent.VK_S, MENU_MASK), () -> save(false)));
		file.add(item("Save As...", null, () -> save(true)));
		file.addSeparator();
		file.add(animator.exportItem);
		file.addSeparator();
		file.add(item("Exit", null, () -> exit()));
		bar.add(file);
		JMenu edit = new JMenu("Edit");
		edit.add(undoItem);
		edit.add(redoItem);
		bar.add(edit);
		return bar;
	}

	private static JMenuItem item(String label, KeyStroke key, Runnable action)
	{
		JMenuItem item = new JMenuItem(label);
		if (key != null) item.setAccelerator(key);
		item.addActionListener(e -> action.run());
		return item;
	}

	/** Asks for a model file and opens it. */
	public void open()
	{
		// Starts in the folder of the file stored under the model editor's key; with none, the
		// chooser's default folder.
		JFileChooser chooser = new JFileChooser(lastDirectory());
		chooser.setFileFilter(CubismSettings.modelFileFilter[0]);
		if (chooser.showOpenDialog(MainMenu.mainFrame) == JFileChooser.APPROVE_OPTION) {
			openFile(chooser.getSelectedFile());
		}
	}

	/**
	 * Opens the model file in the editor, replacing the model being edited (after asking when it
	 * has unsaved changes). A file that cannot be read as a model is reported and nothing changes.
	 */
	public void openFile(File file)
	{
		CubismEditor editor = MainMenu.context.getEditor();
		// Asked before reading, so cancelling leaves everything unchanged; a file that then fails
		// to read also leaves the current model in place.
		if (!confirmDiscard()) return;
		Model model;
		try {
			model = readModel(file);
		} catch (LoadException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainMenu.mainFrame, file.getName() + "\n" + e.getMessage(), "Open",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Selections are cleared before the new model is set, so nothing selected still refers to
		// the old model.
		editor.reset();
		editor.getSelectionManager().register(ParamItem.KEY, null);
		editor.getSelectionManager().register(ArtMeshItem.KEY, null);
		// Errors are cleared before the reload below, so the list shown at the end holds only
		// errors about the new model.
		ErrorManager.clearErrors();
		editor.setModel(model);
		editor.setFile(file);
		editor.setModified(false);
		updateTitle();
		MainMenu.workspace.refreshLayout();
		CubismUpdater.reloadModel(false);
		// Last, so it shows the errors reported while the new model was loaded.
		MainMenu.getApp().errorView.refresh();
	}

	/** Reads a model saved by this editor; a file with anything else throws LoadException. */
	static Model readModel(File file) throws LoadException
	{
		Object o;
		try {
			// INSTANCE is the Kotlin object as seen from Java.
			o = XmlSerializer.INSTANCE.load(file);
		} catch (Exception e) {
			// Any failure, unchecked ones included, becomes a LoadException; a null message
			// becomes the text "null".
			throw new LoadException(String.valueOf(e.getMessage()), e);
		}
		if (!(o instanceof Model)) throw new LoadException("not a model file");
		Model model = (Model) o;
		// A file this process may not write gives a model that is not editable.
		model.setEditable(file.canWrite());
		return model;
	}

	/** Saves the model, to its file or (as, or with no file yet) to one the user chooses. */
	public void save(boolean as)
	{
		CubismEditor editor = MainMenu.context.getEditor();
		// With no model there is nothing to save.
		if (editor.getModel() == null) return;
		File file = editor.getFile();
		if (as || file == null) {
			JFileChooser chooser = new JFileChooser(lastDirectory());
			chooser.setFileFilter(CubismSettings.modelFileFilter[0]);
			if (chooser.showSaveDialog(MainMenu.mainFrame) != JFileChooser.APPROVE_OPTION) return;
			file = chooser.getSelectedFile();
			// Only a name with no dot gets the extension: "face" becomes "face" plus
			// modelExtensions[0], while "face.v2" stays as typed.
			if (file.getName().indexOf('.') < 0) file = new File(file.getPath() + CubismSettings.modelExtensions[0]);
		}
		try {
			XmlSerializer.INSTANCE.save(file, editor.getModel());
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainMenu.mainFrame, file.getName() + "\n" + e.getMessage(), "Save",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The file and the modified flag change only after a successful save, so a failed Save As
		// keeps the previous file.
		editor.setFile(file);
		editor.setModified(false);
		updateTitle();
	}

	/** Ends the application (after asking when the model has unsaved changes). */
	public void exit()
	{
		// Cancelling leaves the application running.
		if (!confirmDiscard()) return;
		CubismUtil.shutdownResources();
		PropertyStore.save();
		MainMenu.mainFrame.dispose();
		// Ends the process; nothing after this call runs.
		System.exit(0);
	}

	/** True when there are no unsaved changes or the user agrees to drop them. */
	boolean confirmDiscard()
	{
		CubismEditor editor = MainMenu.context.getEditor();
		// With no model, or no changes, nothing is asked.
		if (editor.getModel() == null || !editor.isModified()) return true;
		return JOptionPane.showConfirmDialog(MainMenu.mainFrame, "The model has unsaved changes. Discard them?",
				MainMenu.mainFrame.getTitle(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	private static File lastDirectory()
	{
		// The same key StartDialogLauncher reads for its recent file; this class only reads it.
		Object path = PropertyStore.get("jp.lanlanex.model3Dp.app.ModelEditorController", "CUR_MODEL_FILE", null);
		return path != null ? new File(String.valueOf(path)).getParentFile() : null;
	}

	private static void updateTitle()
	{
		File file = MainMenu.context.getEditor().getFile();
		String title = SplashText.getTitle();
		// With an empty title only the file name is shown, not " - face".
		if (file != null) title = title.length() == 0 ? file.getName() : title + " - " + file.getName();
		MainMenu.mainFrame.setTitle(title);
	}

	/**
	 * A menu item that performs the action bound to it and follows its enabled state; with no
	 * action bound it is disabled. It keeps its own label and shortcut.
	 */
	public static class ActionItem extends JMenuItem
	{
		final String label;
		final KeyStroke key;

		ActionItem(String label, KeyStroke key)
		{
			this.label = label;
			this.key = key;
			// Starts unbound, and so disabled.
			bindAction((Action) null);
		}

		public void bindAction(Action action)
		{
			// setAction takes the text and shortcut from the action, so the item's own are put
			// back after it.
			setAction(action);
			setText(label);
			setAccelerator(key);
			// With an action bound, the enabled state is left to the action.
			if (action == null) setEnabled(false);
		}
	}
}
