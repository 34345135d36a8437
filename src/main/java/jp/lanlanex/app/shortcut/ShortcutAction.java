/*
 * An action with a name, description, icon and editable key combo that can be attached to a menu
 * item.
 */
package jp.lanlanex.app.shortcut;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public interface ShortcutAction{

	/**
	 * Client-property key for menu items; it is a unique object, so it matches only itself.
	 */
	static Object ACTION_KEY = new Object();

	void attachTo( JMenuItem item);

	KeyCombo getShortcut();
	
	void setShortcut( int keyCode, int modifiers);

	void clearShortcut();

	String getName();

	String getDescription();

	Icon getIcon();

	boolean isEnabled();

}
