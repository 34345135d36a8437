/*
 * Shared state for one SVG load. It collects warning messages, maps element ids to parsed
 * references, and holds the running index that parseChildren hands to each node it creates.
 */
package jp.lanlanex.design.svg2;

import java.util.ArrayList;
import java.util.HashMap;

public class SvgContext {
	ArrayList<String>  messages = new ArrayList<String>();
	HashMap<String,Reference> references = new HashMap<String, Reference>();
	
	public int nextIndex=0;
	float scale = 1.0f;
	
	public float getScale() {
		return scale;
	}
	
	
	public void addMessage( String mes ){
		messages.add( mes );
	}
	public void addReference( String id,Reference ref ){
		// A later reference under the same id replaces the earlier one.
		references.put( id,ref );
	}
	public Reference getReference( String id){
		return references.get(id);
	}
	
}
