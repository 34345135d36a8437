/*
 * Ordered list of ActionGroups whose shortcuts are stored as XML. The root is "ShortcutSetting",
 * with one element per group id and, under it, one element per action holding its combo in
 * attribute "v". Loading matches groups by id and actions by "cmd_" plus the element name, and
 * overwrites their shortcuts. copy makes an editable set, and mergeFrom writes its shortcuts back.
 */
package jp.lanlanex.app.shortcut;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.lanlanex.xml.XmlIO;
import i18n.Messages;

import org.jdom.Element;

public class ShortcutSettings{

	ArrayList<ActionGroup>	groups	= new ArrayList<ActionGroup>();
	/**
	 * Read by reload; a copy shares it.
	 */
	URL												sourceUrl;


	/**
	 * Groups are copied through ActionGroup.copy, so edits to the result leave this set's actions
	 * unchanged.
	 */
	public ShortcutSettings copy(){
		ShortcutSettings settings = new ShortcutSettings();
		settings.sourceUrl = this.sourceUrl;
		for( ActionGroup group : groups){
			settings.addGroup( group.copy());
		}

		return settings;
	}

	public void mergeFrom( ShortcutSettings from){
		for( ActionGroup group : from.groups){
			// from should hold the same group ids as this set, as a set made by copy does.
			findGroup( group.getId()).applyShortcuts( group);
		}
	}


	public void addGroup( ActionGroup group){
		groups.add( group);
	}

	public ActionGroup[] getGroups(){
		return groups.toArray( new ActionGroup[ 0]);
	}

	public ActionGroup findGroup( String id){
		for( ActionGroup group : groups){
			if( group.getId().equals( id)){
				return group;
			}
		}
		return null;
	}

	public void save( File file){
		Element base = new Element( "ShortcutSetting");
		base.setAttribute( "version", "1");
		for( ActionGroup group : groups){
			Element e = new Element( group.getId());
			base.addContent( e);
			ShortcutAction[] actions = group.getActions();
			for( int i = 0; i < actions.length; i++){
				ShortcutAction action = actions[ i];
				if( !( action instanceof NamedAction)){
					// Element name is the action name without its "cmd_" prefix.
					String name = action.getName().toLowerCase();
					// Example: "CMD_Undo" becomes "undo"; loading builds "cmd_undo", and
					// findAction ignores case, so the action is found again.
					Element f = new Element( name.substring( 4));
					e.addContent( f);
					// Empty combos write no attribute, so the element is saved without a shortcut.
					action.getShortcut().writeTo( f);
				}
			}
		}
		XmlIO.write( file, base);
	}

	
	/**
	 * Read or parse errors are printed, and groups already applied stay changed.
	 */
	public void load( File file){
		try{
			Element root = XmlIO.readFile( file);
			loadFromElement( root);
		} catch( Exception e){
			e.printStackTrace();
		}
	}


	public void setSourceUrl( URL source){
		this.sourceUrl = source;
	}
	
	/**
	 * setSourceUrl must be called first.
	 */
	public void reload(){
		loadFromUrl( sourceUrl);
	}
	
	public void loadFromUrl( URL source){
		try{
			Element root = XmlIO.readUrl( source);
			loadFromElement( root);
		} catch( Exception e){
			e.printStackTrace();
		}
	}
	
	
	
	public void loadFromElement( Element root){
		try{
			for( Element e : ( List<Element>) root.getChildren()){
				String groupName = e.getName();
				// Unknown group ids are reported with a message and skipped; unknown action names
				// are skipped without a message.
				ActionGroup group = findGroup( groupName);
				if( group == null){
					System.out.printf( Messages.getString( "CORE-0011"),
									groupName);
					continue;
				}
				for( Element f : ( List<Element>) e.getChildren()){
					ShortcutAction action = group.findAction( "cmd_"
									+ f.getName());
					if( action != null){
						// An element without a "v" value clears that action's shortcut; actions
						// with no element keep theirs.
						KeyCombo combo = new KeyCombo();
						combo.readFrom( f);
						action.setShortcut( combo.getKeyCode(), combo.getModifiers());
					}
				}
			}
		} catch( Exception e2){
			e2.printStackTrace();
		}
	}

	/**
	 * NamedActions ignore the clear; the others drop their shortcuts.
	 */
	public void clearAll(){
		for( ActionGroup group : groups){
			group.clearShortcuts();
		}
	}
}
