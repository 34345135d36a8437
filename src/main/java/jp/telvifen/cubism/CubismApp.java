package jp.telvifen.cubism;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import jp.lanlanex.util.PropertyStore;

/**
 * The main window of the legacy modeler: the workspace above the error list, with the menu bar.
 * Closing the window exits through the menu actions; a model file dropped on it is opened.
 */
public class CubismApp
{
	final JFrame frame = new JFrame(SplashText.getTitle());

	/** The list of the errors reported to ErrorManager. */
	public final ErrorView errorView = new ErrorView();

	CubismApp()
	{
		// The window does not close by itself; exit() decides, so a cancelled discard keeps it
		// open.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				MainMenu.actions.exit();
			}
		});
		// The last argument makes the drop target active at once.
		new DropTarget(frame, DnDConstants.ACTION_COPY, new ModelDropHandler(this), true);
	}

	public JFrame getFrame()
	{
		return frame;
	}

	/** Puts the workspace and the menu bar into the window and sizes it (as last used). */
	void install(Workspace workspace, JMenuBar menuBar)
	{
		frame.setJMenuBar(menuBar);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(workspace, BorderLayout.CENTER);
		frame.getContentPane().add(errorView, BorderLayout.SOUTH);
		frame.pack();
		// Comes after pack, so any bounds PropertyStore applies are not replaced by the packed
		// size.
		PropertyStore.register("jp.telvifen.cubism.CubismApp", "frame_bounds", frame, 1200, 800);
	}

	/**
	 * The errors and warnings reported to ErrorManager, one a row with its detail as tool tip.
	 * Clicking a row runs it (selecting what it concerns); closable rows can be removed from
	 * their context menu.
	 */
	public static class ErrorView extends JPanel
	{
		final DefaultListModel<ErrorManager.ErrorItem> listModel = new DefaultListModel<ErrorManager.ErrorItem>();
		final JList<ErrorManager.ErrorItem> list = new JList<ErrorManager.ErrorItem>(listModel) {
			@Override
			public String getToolTipText(MouseEvent e) {
				// locationToIndex gives the nearest row, so a point below the last row still shows
				// that row's detail; it is -1 only for an empty list.
				int i = locationToIndex(e.getPoint());
				return i < 0 ? null : listModel.get(i).detail;
			}
		};

		ErrorView()
		{
			setLayout(new BorderLayout());
			JScrollPane scroll = new JScrollPane(list);
			scroll.setPreferredSize(new Dimension(200, 80));
			add(scroll, BorderLayout.CENTER);
			// A non-null tool tip registers the list with the tool tip manager; without it
			// getToolTipText above is never asked.
			list.setToolTipText("");
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					int i = list.locationToIndex(e.getPoint());
					// Only the left button runs the item; as above, a click below the last row
					// runs the last row.
					if (i >= 0 && e.getButton() == MouseEvent.BUTTON1) listModel.get(i).execute();
				}

				@Override
				public void mousePressed(MouseEvent e) {
					// Platforms raise the popup trigger on press or on release, so both are
					// checked.
					showMenu(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					showMenu(e);
				}
			});
			refresh();
		}

		private void showMenu(MouseEvent e)
		{
			if (!e.isPopupTrigger()) return;
			int i = list.locationToIndex(e.getPoint());
			if (i < 0 || !listModel.get(i).isClosable()) return;
			// The item is taken now, since the list may be refreshed before Close is chosen.
			ErrorManager.ErrorItem item = listModel.get(i);
			JPopupMenu menu = new JPopupMenu();
			JMenuItem close = new JMenuItem("Close");
			close.addActionListener(a -> {
				ErrorManager.removeError(item);
				refresh();
			});
			menu.add(close);
			menu.show(list, e.getX(), e.getY());
		}

		/** Shows the errors ErrorManager holds now. */
		public void refresh()
		{
			listModel.clear();
			for (ErrorManager.ErrorItem item : ErrorManager.getErrors()) {
				listModel.addElement(item);
			}
			// The panel is hidden while there are no errors; revalidate gives its space back to
			// the layout.
			setVisible(!listModel.isEmpty());
			revalidate();
		}
	}
}
