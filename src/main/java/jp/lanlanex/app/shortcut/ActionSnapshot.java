/*
 * Detached copy of a ShortcutAction's name, icon, description and key combo. The combo is copied
 * on construction and again on each getShortcut, so edits happen only through setShortcut and
 * clearShortcut and never reach the source action.
 */
package jp.lanlanex.app.shortcut;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import jp.lanlanex.util.DebugFlags;

public class ActionSnapshot implements ShortcutAction{

	String name;
	Icon icon;
	String description;
	KeyCombo shortcut;

	public ActionSnapshot( ShortcutAction action){
		name = action.getName();
		description = action.getDescription();
		icon = action.getIcon();
		// Own copy, so later edits here leave the source action's combo as it was.
		shortcut = action.getShortcut().copy();
	}

	public void attachTo( JMenuItem item){
		if( DebugFlags.isDebug()){
			throw	new RuntimeException( "Illegal State : ");
		}
	}

	public String getName(){
		return name;
	}

	public Icon getIcon(){
		return icon;
	}

	public String getDescription(){
		return description;
	}

	public KeyCombo getShortcut(){
		// Callers get a copy; changing it has no effect on this snapshot.
		return shortcut.copy();
	}

	public void setShortcut( int keyCode, int modifiers){
		shortcut.set( keyCode, modifiers);
	}

	public boolean isEnabled(){
		return true;
	}

	public void clearShortcut(){
		shortcut.clear();
	}
}
