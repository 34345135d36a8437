package jp.lanlanex.io;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Folder choosers.
 */
public class FileDialogs
{
	/** A chooser of folders. */
	public static JFileChooser create()
	{
		JFileChooser fc = new JFileChooser();
		// Only folders can be chosen with this chooser.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return fc;
	}

	/** Shows the chooser over the parent; the chosen file, or null when cancelled. */
	public static File choose(Component parent, JFileChooser fc)
	{
		// Cancel, closing the dialog and errors all give null; only approval returns the
		// selection.
		return fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}
}
