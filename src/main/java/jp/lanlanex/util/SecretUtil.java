package jp.lanlanex.util;

import java.awt.Component;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Keeps secrets (passwords) encrypted while the program holds them, and asks the user for them.
 */
public class SecretUtil
{
	/** The text encrypted with the key, as Base64. */
	public static String encrypt(String text, String key) throws GeneralSecurityException
	{
		// CryptUtil takes the key first. Base64 turns the bytes into a String that can be stored.
		return Base64.getEncoder().encodeToString(CryptUtil.encrypt(key, text));
	}

	public static String decrypt(String sealed, String key) throws GeneralSecurityException
	{
		// Text that is not Base64 throws IllegalArgumentException from the decoder, before any
		// decryption.
		return CryptUtil.decrypt(key, Base64.getDecoder().decode(sealed));
	}

	/** Asks for a password in a modal dialog; null when the user cancels. */
	public static String promptPassword(Component parent, String message)
	{
		JPasswordField field = new JPasswordField(20);
		int r = JOptionPane.showConfirmDialog(parent, new Object[] { message, field }, null,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel, Escape and closing the dialog all give null. Only OK gives text, which may be
		// empty.
		return r == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
	}
}
