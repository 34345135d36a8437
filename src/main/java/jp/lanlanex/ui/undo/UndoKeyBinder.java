package jp.lanlanex.ui.undo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * Binds the undo (Ctrl+Z) and redo (Ctrl+Y, Ctrl+Shift+Z) keys of a frame to an undo manager.
 */
public class UndoKeyBinder
{
	public static void install(JFrame frame, UndoManager2 undoManager)
	{
		// Does nothing for a null frame.
		if (frame == null) return;
		// This is the platform's menu shortcut key: Command on macOS, Ctrl elsewhere.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		JComponent root = frame.getRootPane();
		// The keys work wherever the focus is inside the frame.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask), "undo");
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask), "redo");
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask | KeyEvent.SHIFT_DOWN_MASK), "redo");
		root.getActionMap().put("undo", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The check makes a key press with nothing to undo do nothing instead of throwing.
				if (undoManager.canUndo()) undoManager.undo();
			}
		});
		root.getActionMap().put("redo", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (undoManager.canRedo()) undoManager.redo();
			}
		});
	}
}
