/*
 * Shows the login prompt prefilled from the stored credentials and sends what the user confirms
 * through LoginService. On success it writes the session id, cookie expiry, auto-login flag, user
 * name, mail and password back into the LoginStore. A failed login shows a message and reopens the
 * prompt, repeating until the user cancels or a login succeeds.
 */
package jp.telvifen.cubism.login;

import i18n.ColorMeshDrawerKey;

import javax.swing.JOptionPane;

import jp.telvifen.cubism.MainMenu;
import jp.lanlanex.util.SwingUtil;

public class LoginChecker
{
	private LoginStore store;

	public LoginChecker(LoginStore store)
	{
		this.store = store;
	}

	public boolean checkLogin()
	{
		LoginPrompt p = new LoginPrompt();
		p.setMail(store.getMailAddress());
		p.setPassword(store.getPassword());
		p.setAutoLogin(store.isAutoLogin());
		// UIを表示する
		if (p.show(MainMenu.mainFrame) == false) return false;
		
		LoginService.LoginResult r = LoginService.login(p.getMail() , p.getPassword() , p.isAutoLogin());
		if (r == null) {
			JOptionPane.showMessageDialog(SwingUtil.getDialogParent(), ColorMeshDrawerKey.getText("CUBI-0585"));
			// The retry prefills from the store again, which is written only after a success, so
			// the text the user just typed is not carried over.
			return checkLogin();
		}
		JOptionPane.showMessageDialog(SwingUtil.getDialogParent(), ColorMeshDrawerKey.getText("CUBI-0586"));
		store.setSessionId(r.getSessionId());
		// The expiry is stored as milliseconds since the epoch, which LoginStore.isValid compares
		// with the current time.
		store.setExpiry(r.getLoginCookie().getExpiryDate().getTime());
		store.setAutoLogin(r.isAutoLogin());
		store.setUserName(r.getUserName());
		store.setMailAddress(r.getMail());
		store.setPassword(r.getPassword());
		return true;
	}
}
