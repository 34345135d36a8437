/*
 * Runs one login attempt and turns its outcome into a LoginResult or null. A LoginRequest is
 * filled and sent. If the response is not a success, its body is printed to standard error and
 * null is returned. On success the result keeps the given mail, password and auto-login flag,
 * together with the user name, session value and login cookie read from the response. Network
 * errors show a message dialog, and every caught exception leaves the result null.
 */
package jp.telvifen.cubism.login;

import i18n.ColorMeshDrawerKey;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;

import javax.swing.JOptionPane;

import jp.telvifen.cubism.net.session.error.RequestException;
import jp.lanlanex.util.SwingUtil;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpException;

public class LoginService
{
	/**
	 * Returns null both for a rejected login and for any caught exception, so callers cannot tell
	 * the two apart; LoginChecker treats both as a failed login and prompts again.
	 */
	public static LoginResult login(String mail , String password , boolean autoLogin)
	{
		LoginResult result = null;
		try {
			LoginRequest r = new LoginRequest();
			r.setMail(mail);
			r.setPassword(password);
			r.setAutoLogin(autoLogin);
			r.validate();	// 送信
			if (r.isSuccess() == false) {
				System.err.println(r.getEncoding());
				return null;
			}
			result = new LoginResult();
			result.setMail(mail);
			result.setPassword(password);
			result.setAutoLogin(autoLogin);
			result.setUserName(r.getUserName());
			result.setSessionId(r.getLoginSession());
			result.setLoginCookie(r.getLoginCookie());
		} catch (MalformedURLException e) {
			System.err.println("Illegal state");
			e.printStackTrace();
		} catch (HttpException e) {
			JOptionPane.showMessageDialog(SwingUtil.getDialogParent(), ColorMeshDrawerKey.getText("CUBI-0587"));
			e.printStackTrace();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(SwingUtil.getDialogParent(), ColorMeshDrawerKey.getText("CUBI-0587"));
			e.printStackTrace();
		} catch (RequestException e) {
			System.err.println("Illegal state");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Plain holder passed from login to LoginChecker, which copies each of its values into
	 * LoginStore.
	 */
	public static class LoginResult implements Serializable
	{
		private String mail;
		private String password;
		private boolean autoLogin;
		private Cookie loginCookie;
		private String sessionId;
		private String userName;

		public String getMail()
		{
			return mail;
		}
		public void setMail(String mail)
		{
			this.mail = mail;
		}
		public String getPassword()
		{
			return password;
		}
		public void setPassword(String password)
		{
			this.password = password;
		}
		public boolean isAutoLogin()
		{
			return autoLogin;
		}
		public void setAutoLogin(boolean autoLogin)
		{
			this.autoLogin = autoLogin;
		}
		public Cookie getLoginCookie()
		{
			return loginCookie;
		}
		public void setLoginCookie(Cookie loginCookie)
		{
			this.loginCookie = loginCookie;
		}
		public String getSessionId()
		{
			return sessionId;
		}
		public void setSessionId(String sessionId)
		{
			this.sessionId = sessionId;
		}
		public String getUserName()
		{
			return userName;
		}
		public void setUserName(String userName)
		{
			this.userName = userName;
		}
	}
}
