package jp.telvifen.cubism.action;

import java.awt.Toolkit;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import jp.telvifen.cubism.MainMenu;

/**
 * What the main window does with things dropped on it.
 */
public class DropActions
{
	/**
	 * Opens the file that dropped text names: a path or a "file:" URI (file managers drop a list
	 * of URIs, one a line; "#" lines are comments). Only a single existing file is opened;
	 * anything else beeps.
	 */
	public static void openText(String text)
	{
		ArrayList<File> files = new ArrayList<File>();
		for (String line : text.split("\r\n|\r|\n")) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			try {
				// A "file:" line is read as a URI, so escapes such as %20 are decoded. A URI that
				// is malformed or not a local file throws, and the line is skipped.
				File f = line.startsWith("file:") ? new File(new URI(line)) : new File(line);
				if (f.isFile()) files.add(f);
			} catch (Exception e) {
				// not a file name
			}
		}
		// Two or more files, like none, only beep.
		if (files.size() == 1) {
			MainMenu.actions.openFile(files.get(0));
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
