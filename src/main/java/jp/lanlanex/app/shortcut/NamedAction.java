/*
 * Action with only a name and a description; it never holds a shortcut. getShortcut returns a
 * fresh empty combo, setShortcut stores nothing, and the action reports no icon and disabled.
 * ActionGroup.copy rebuilds it, and ShortcutSettings.save leaves it out.
 */
package jp.lanlanex.app.shortcut;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import jp.lanlanex.util.DebugFlags;

public class NamedAction implements ShortcutAction{

	String	name;
	String	description;

	public NamedAction( String aName, String aDescription){
		name = aName;
		description = aDescription;
	}

	public void attachTo( JMenuItem item){
		if( DebugFlags.isDebug()){
			throw	new RuntimeException( "Illegal State : ");
		}
		// Stored under ACTION_KEY so the menu item can be mapped back to this action.
		item.putClientProperty( ACTION_KEY, this);
	}

	public String getName(){
		return name;
	}

	public String getDescription(){
		return description;
	}

	public KeyCombo getShortcut(){
		// Always empty, so findByShortcut never returns this action.
		return new KeyCombo();
	}

	public void setShortcut( int keyCode, int modifiers){
		if( DebugFlags.isDebug()){
			throw	new RuntimeException( "Illegal State : ");
		}
	}

	public Icon getIcon(){
		return null;
	}

	public boolean isEnabled(){
		return false;
	}

	public void clearShortcut(){
	}
}
