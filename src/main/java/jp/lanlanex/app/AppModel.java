/*
 * Holds application values in a map keyed by arbitrary objects, plus listener lists that setValue
 * notifies for the key that changed. A list stored under the null key is notified of every change.
 * The constructor also takes the system clipboard for subclasses to use.
 */
package jp.lanlanex.app;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;

import jp.lanlanex.model.event.ColorChangeEvent;
import jp.lanlanex.model.event.ColorChangeListener;
import jp.lanlanex.util.DebugFlags;

public abstract class AppModel{

	protected Clipboard clipboard;
	protected HashMap<Object, Object> values=new HashMap<Object,Object>();
	/**
	 * Listener lists per value key; the list under the null key receives events for every key.
	 */
	HashMap<Object,ArrayList<ColorChangeListener>> listeners=new HashMap<Object,ArrayList<ColorChangeListener>>();

	public AppModel(){
		clipboard= Toolkit.getDefaultToolkit().getSystemClipboard();
	}
	public Object getValue(final Object key) {
		return values.get( key);
	}
	/**
	 * A stored null counts as absent, so it is replaced by value.
	 */
	public Object getOrPutValue(final Object key,final Object value) {
		final Object v = values.get(key);
		if(v==null){
			values.put(key,value);
			return value;
		}
		return v;
	}
	/**
	 * The value is stored before any listener runs, so listeners that read getValue see newValue;
	 * oldValue is null on the first set, events fire even when the value is unchanged, and each
	 * listener gets its own event.
	 */
	public void setValue( final Object key, final Object newValue, final boolean dirty){
		final Object oldValue = values.get( key);
		values.put( key, newValue);

		final ArrayList<ColorChangeListener> listener = listeners.get( key);
		if( listener != null){
			for( final ColorChangeListener l : listener){
				l.valueChanged( new ColorChangeEvent<Object>( this,
								oldValue, newValue, dirty));
			}
		}
		final ArrayList<ColorChangeListener> gLister = listeners.get( null);
		if( gLister != null){
			for( final ColorChangeListener l : gLister){
				l.valueChanged( new ColorChangeEvent<Object>( this, oldValue,
								newValue, dirty));
			}
		}
	}
	private JFrame frame;

	public JFrame getFrame(){
		System.out.printf( "xxxxxxxx\t\t\t\t\t@@IAppModel\n");
		// A null frame throws only in debug mode; otherwise null is returned.
		if( frame == null && DebugFlags.isDebug()){
			throw	new RuntimeException( "Illegal State : ");
		}
		return frame;
	}

}
