/*
 * An identified, titled group of shortcut actions, kept in insertion order and also indexed by
 * upper-cased name, so lookup by name ignores case. Shortcuts from another group are applied by
 * matching names. copy makes a detached group for editing that applyShortcuts can later write
 * back.
 */
package jp.lanlanex.app.shortcut;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionGroup{

	ArrayList<ShortcutAction> actions = new ArrayList<ShortcutAction>();
	/**
	 * Keys are upper-cased names; if two actions share a name, both stay in the list but only the
	 * later one is found by name.
	 */
	HashMap<String, ShortcutAction> actionsByName = new HashMap<String, ShortcutAction>();
	String title;
	String id;
	boolean enabled;

	public ActionGroup( String anId, String aTitle, boolean enabled){
		id = anId;
		title = aTitle;
		this.enabled = enabled;
	}

	public ShortcutAction findByShortcut( KeyCombo combo){
		// An empty combo never matches, so actions without shortcuts never conflict; otherwise the
		// first action in order wins.
		if( combo.isEmpty()){
			return null;
		}
		for( ShortcutAction action : actions){
			if( action.getShortcut().equals( combo)){
				return action;
			}
		}
		return null;
	}
	/**
	 * NamedActions are rebuilt and the others become ActionSnapshots with their own combo copies,
	 * so editing the copy leaves the live actions unchanged.
	 */
	protected ActionGroup copy(){
		ActionGroup copy = new ActionGroup( id, title, enabled);
		ShortcutAction[] actions = getActions();
		for( int i = 0; i < actions.length; i++){
			if( actions[ i] instanceof NamedAction){
				copy.addAction( new NamedAction( actions[ i].getName(), actions[ i]
								.getDescription()));
			} else{
				copy.addAction( new ActionSnapshot( actions[ i]));
			}
		}
		return copy;
	}

	/**
	 * Names not found here are skipped, and a failure on one action is printed without stopping
	 * the rest.
	 */
	public void applyShortcuts( ActionGroup group){
		ShortcutAction[] shortcuts = group.getActions();
		for( final ShortcutAction item : shortcuts){
			String name = item.getName();
			try{
				final KeyCombo t = item.getShortcut();
				final ShortcutAction action = findAction( name);
				if( action != null){
					action.setShortcut( t.getKeyCode(), t.getModifiers());
				}
			} catch( final Exception e){
				e.printStackTrace();
				System.out.printf( "cmd : %s\t\t\t\t\t@ActionGroup\n", name);

			}
		}
	}

	public void clearShortcuts(){
		for( ShortcutAction action : actions){
			action.clearShortcut();
		}
	}

	/**
	 * name must not be null.
	 */
	public ShortcutAction findAction( String name){
		return actionsByName.get( name.toUpperCase());
	}

	public void addItem( String name){
		addAction( new NamedAction( name, name));
	}

	public boolean isEnabled(){
		return enabled;
	}

	public void addAction( ShortcutAction item){
		actions.add( item);
		actionsByName.put( item.getName().toUpperCase(), item);
	}

	public ShortcutAction[] getActions(){
		return actions.toArray( new ShortcutAction[ 0]);
	}

	public String getTitle(){
		return title;
	}
	public String getId(){
		return id;
	}
	@Override
	public String toString(){
		return getTitle();
	}
	
	public void applyShortcut(ShortcutAction action, KeyCombo combo) {
		action.setShortcut( combo.getKeyCode(), combo.getModifiers());		
	}
}
