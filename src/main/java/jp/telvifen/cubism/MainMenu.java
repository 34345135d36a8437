package jp.telvifen.cubism;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.io.File;

import javax.swing.JFrame;

import jp.lanlanex.util.SplashWindow;

/**
 * The hub of the legacy modeler: the parts of the running application (main window, editor,
 * workspace, animator, menu actions), reached statically, and the start of the application.
 * StartupTask shows the splash and then calls startup on the event thread.
 */
public class MainMenu
{
	/** The start-up splash, hidden by StartupTask once startup returns. */
	public static SplashWindow splash;

	public static JFrame mainFrame;

	static CubismApp app;

	/** The editor context; editorContext is the same object. */
	public static Context context;

	public static Context editorContext;

	public static MainMenuActions actions;

	public static Workspace workspace;

	public static Animator animator;

	public static TreeSelector treeSelector;

	/** The application, or null before startup. */
	public static CubismApp getApp()
	{
		return app;
	}

	/**
	 * Builds and shows the main window, then opens the model file named by the first path (when
	 * there is one).
	 */
	public static void startup(String[] paths)
	{
		CubismSettings.setAppType(CubismSettings.AppType.MODELER);

		app = new CubismApp();
		mainFrame = app.getFrame();
		// Made displayable first, so that the editor finds it as the main frame.
		mainFrame.pack();

		// Must be set before the Workspace is built, since its constructor reaches the editor
		// through MainMenu.context.
		context = new Context(new CubismEditor());
		editorContext = context;
		actions = new MainMenuActions();
		animator = new Animator();
		treeSelector = new TreeSelector();
		// Needs treeSelector and context, both set above.
		workspace = new Workspace(treeSelector);

		// The menu bar takes animator's export item, so animator must exist first.
		app.install(workspace, actions.createMenuBar(animator));
		context.getEditor().installUndoRedo();
		mainFrame.setVisible(true);

		CubismUpdater.reloadModel(false);
		// Only the first path is opened; a null or empty array opens nothing.
		if (paths != null && paths.length > 0) {
			actions.openFile(new File(paths[0]));
		}
	}

	/** The editor of the application and the clipboard its editors share. */
	public static class Context
	{
		/**
		 * The system clipboard, so copies are visible to other applications too.
		 */
		public final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		final CubismEditor editor;

		Context(CubismEditor editor)
		{
			this.editor = editor;
		}

		public CubismEditor getEditor()
		{
			return editor;
		}
	}
}
