/*
 * Builds the login POST. validate checks that mail and password are set and adds the act,
 * username, password and optional auto_login parameters. It then lets LoginSession send the
 * request and collect the response. Setters must run before validate, because parameters are added
 * only there.
 */
package jp.telvifen.cubism.login;

import java.io.IOException;
import java.net.MalformedURLException;

import jp.telvifen.cubism.net.session.error.RequestException;

public class LoginRequest extends LoginSession
{
	private String mail;
	private String password;
	private boolean autoLogin;

	public LoginRequest() throws MalformedURLException
	{
	}

	@Override
	public void validate() throws RequestException, IOException
	{
		
		// The exception message names the missing field. The mail address is sent under the
		// username parameter.
		if (getMail() == null) throw new RequestException("mail"); 
		if (getPassword() == null) throw new RequestException("pass");

		// パラメータを設定する
		addParameter("act" , "login");
		addParameter("username" , getMail());
		addParameter("password" , getPassword());
		if (autoLogin) {
			addParameter("auto_login" , "1");
		}
		super.validate();
	}

	public String getMail() {
		return mail;
	}

	/**
	 * メールアドレスを設定する
	 * @param mail
	 */
	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * パスワードを設定する(暗号化してはいけません・セットしたオブジェクトは直接使用します)
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * 自動ログインの設定をする
	 * @param auto
	 */
	public void setAutoLogin(boolean auto)
	{
		autoLogin = auto;
	}
}
