/*
 * Mutable pair of AWT key code and modifier mask, where zero for both means no shortcut. It
 * converts to and from text through KeyNames, to and from the XML attribute "v", and to a Swing
 * KeyStroke.
 */
package jp.lanlanex.app.shortcut;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import jp.lanlanex.util.KeyNames;
import jp.lanlanex.util.SwingUtil;

import org.jdom.Element;

public class KeyCombo{

	int keyCode;
	int modifiers;

	public KeyCombo(){
	}

	public KeyCombo( final int aKeyCode, final int aModifiers){
		set( aKeyCode, aModifiers);
	}

	public void clear(){
		keyCode = 0;
		modifiers = 0;
	}

	/**
	 * A modifier without a key is not empty.
	 */
	public boolean isEmpty(){
		if( keyCode == 0 && modifiers == 0){
			return true;
		}
		return false;
	}

	protected KeyCombo copy(){
		return new KeyCombo( keyCode, modifiers);
	}

	/**
	 * A missing or empty attribute clears the combo; on NumberFormatException the previous values
	 * stay.
	 */
	public void readFrom( final Element e){
		try{
			String str = e.getAttributeValue( "v");
			if( str != null && str.length() > 0){
				KeyCombo comb = parse( str);
				keyCode = comb.keyCode;
				modifiers = comb.modifiers;
			} else{
				keyCode = 0;
				modifiers = 0;
			}
		} catch( final NumberFormatException e2){
			e2.printStackTrace();
		}
	}

	public void writeTo( final Element e){
		// An empty combo writes no attribute, which readFrom reads back as empty.
		if( keyCode != 0 || modifiers != 0){
			e.setAttribute( "v", format());
		}
	}

	public void set( final int aKeyCode, final int aModifiers){
		keyCode = aKeyCode;
		modifiers = aModifiers;
	}

	public String format(){
		// A combo with modifiers but no key code formats as "".
		if( keyCode == 0){
			return "";
		}
		return KeyNames.modifiersText( modifiers) + KeyNames.keyText( keyCode);
	}

	/**
	 * Uses none of this instance's state; it always returns a new combo.
	 */
	public KeyCombo parse( final String str){
		final KeyCombo combo = new KeyCombo();
		if( str == null || "".equals( str)){
			return combo;
		} else{
			combo.modifiers = KeyNames.parseModifiers( str);
			combo.keyCode = KeyNames.parseKeyCode( str);
			return combo;
		}
	}

	@Override
	public String toString(){
		return format();
	}

	public int getModifiers(){
		return modifiers;
	}

	public int getKeyCode(){
		return keyCode;
	}

	@Override
	public boolean equals( final Object o){
		final KeyCombo comb = ( KeyCombo) o;
		if( keyCode == comb.keyCode && modifiers == comb.modifiers){
			return true;
		}
		return false;
	}

	public boolean matches( final int kCode, final int modi){
		if( keyCode == kCode && modifiers == modi){
			return true;
		}
		return false;
	}

	@Override
	public int hashCode(){
		// Key code plus fixed offsets for the primary modifier (65535), secondary modifier
		// (1048575) and Shift (16777215); other modifier bits are ignored. Example: key code 65
		// with Shift only gives 65 + 16777215 = 16777280.
		return keyCode + ( ( modifiers & SwingUtil.PRIMARY_MODIFIER_MASK) != 0
						? Short.MAX_VALUE * 2 + 1
						: 0) + ( ( modifiers & SwingUtil.SECONDARY_MODIFIER_MASK) != 0
						? 1048575
						: 0) + ( ( modifiers
						& InputEvent.SHIFT_MASK) != 0
						? 16777215
						: 0);
	}

	public KeyStroke toKeyStroke(){
		// VK_UNDEFINED is 0, so an empty combo maps to null.
		return ( keyCode == KeyEvent.VK_UNDEFINED && modifiers == 0) ? null : KeyStroke
						.getKeyStroke( keyCode, modifiers);
	}

	@Override
	protected Object clone(){
		return copy();
	}
}
