/*
 * Persists login data in the user Preferences node. Each value is encrypted with CryptUtil and
 * saved as a byte array under a two-letter key. Readers decrypt and fall back to an empty string,
 * zero or false when a key is absent. isValid reports whether the stored session is unexpired and
 * has both a session id and a user name.
 */
package jp.telvifen.cubism.login;

import java.util.Date;
import java.util.prefs.Preferences;

import jp.lanlanex.util.CryptUtil;

public class LoginStore
{
	private Preferences preferences;
	
	public LoginStore()
	{
		this.preferences = Preferences.userRoot().node("cybernoids/live2d/ld");
	}
	
	private byte[] encrypt(String str)
	{
		// If encryption throws, the trace is printed and an empty array is stored in place of the
		// value.
		byte[] result = new byte[0];
		try {
			result = CryptUtil.encrypt("6342%'!153414" , str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null both when the key is missing and when decryption throws; the typed getters turn
	 * that null into their defaults.
	 */
	private String decryptString(String key)
	{
		String ret = null;
		try {
			byte[] bytes = preferences.getByteArray(key, null);
			if (bytes == null) return null;
			ret = CryptUtil.decrypt("6342%'!153414" , bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private String orEmpty(String str)
	{
		if (str == null) return "";
		return str;
	}
	
	private long parseLong(String str)
	{
		if (str == null) return 0;
		// Stored text that is not a number makes Long.parseLong throw NumberFormatException, which
		// is not caught here.
		return Long.parseLong(str);
	}

	private boolean parseBoolean(String str)
	{
		if (str == null) return false;
		// Boolean.parseBoolean gives true only for "true", ignoring case, so any other text reads
		// as false.
		return Boolean.parseBoolean(str);
	}

	private String getString(String key)
	{
		return orEmpty(decryptString(key));
	}

	private long getLong(String key)
	{
		return parseLong(decryptString(key));
	}

	private boolean getBoolean(String key)
	{
		return parseBoolean(decryptString(key));
	}
	
	private void putString(String key , String value)
	{
		preferences.putByteArray(key, encrypt(value));
	}

	private void putLong(String key , long value)
	{
		preferences.putByteArray(key, encrypt(Long.toString(value)));
	}
	
	private void putBoolean(String key , boolean value)
	{
		preferences.putByteArray(key, encrypt(Boolean.toString(value)));
	}

	public String getMailAddress()
	{
		return getString("ml");
	}

	/**
	 * メールアドレスを設定する
	 * @param mailAddress
	 */
	public void setMailAddress(String mailAddress)
	{
		putString("ml" , mailAddress);
	}

	public String getPassword()
	{
		return getString("ps");
	}

	/**
	 * パスワードを設定する
	 * @param password
	 */
	public void setPassword(String password)
	{
		putString("ps" , password);
	}

	public String getSessionId()
	{
		return getString("si");
	}

	/**
	 * セッションIDを設定する
	 * @param sessionId
	 */
	public void setSessionId(String sessionId)
	{
		putString("si" , sessionId);
	}

	public String getUserName()
	{
		return getString("un");
	}

	/**
	 * ユーザ名を設定する
	 * @param userName
	 */
	public void setUserName(String userName)
	{
		putString("un" , userName);
	}

	public long getExpiry()
	{
		return getLong("le");
	}

	/**
	 * Cookie期限をミリ秒で設定する
	 * @param expiry
	 */
	public void setExpiry(long expiry)
	{
		putLong("le" , expiry);
	}

	public boolean isAutoLogin()
	{
		return getBoolean("al");
	}

	/**
	 * 自動でログインするかを設定する
	 * @param autoLogin
	 */
	public void setAutoLogin(boolean autoLogin)
	{
		putBoolean("al" , autoLogin);
	}
	
	/**
	 * Example: with a stored expiry of 1000 and now at 2000 it returns false. An absent expiry
	 * reads as 0, so a store that was never written is never valid.
	 */
	public boolean isValid()
	{
		// セッションの期限をチェックする
		long now = new Date().getTime();
		if (getExpiry() <= now) return false;
		
		// 何か足りない?
		if (getSessionId().equals("")) return false;
		if (getUserName().equals("")) return false;

		// OK
		return true;
	}
}
