package jp.lanlanex.ui.frame;

import javax.swing.JLayeredPane;

/**
 * A window (or other holder of a root pane) whose layered pane can be reached, e.g. to show or
 * hide the components of its popup layer. Swing windows already have the method.
 */
public interface RootPaneHolder {
	/**
	 * Swing windows already match this signature, so they need no added code.
	 */
	JLayeredPane getLayeredPane();
}
