/*
 * Holds the mail, password and auto-login values that a caller sets, and shows a confirm dialog
 * built from them. The edited values are copied back only when the user confirms. The inner dialog
 * reads the outer fields in loadValues before it is shown and writes them in saveValues
 * afterwards. Callers must therefore set values before show and read them only after it returns
 * true. Input checking rejects an empty mail or password and shows the reason in red inside the
 * dialog.
 */
package jp.telvifen.cubism.login;

import i18n.ColorMeshDrawerKey;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import jp.lanlanex.ui.dialog.ConfirmDialog;
import jp.lanlanex.ui.layout.GridSpecLayout;
import jp.lanlanex.ui.layout.PanelLayout;
import jp.lanlanex.util.TextFieldUtil;

public class LoginPrompt
{
	String mail;
	String password;
	boolean autoLogin;
	
	/**
	 * Returns true only when isOk reports OK after setVisible(true) returns; on cancel the outer
	 * fields keep the values they had before the call.
	 */
	public boolean show(java.awt.Frame parent)
	{
		LoginPromptDialog d = new LoginPromptDialog(parent);
		d.loadValues();
		d.setVisible(true);
		if (d.isOk()) {
			d.saveValues();
			return true;
		}
		return false;
	}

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
	
	/**
	 * The class is inner, not static, so loadValues and saveValues can read and write the
	 * enclosing prompt's mail, password and autoLogin fields directly.
	 */
	private class LoginPromptDialog extends ConfirmDialog
	{
		JTextField mailField = new JTextField();
		JPasswordField passwordField = new JPasswordField();
		JLabel errorLabel = new JLabel();
		JCheckBox autoLoginBox = new JCheckBox();
		JLabel toggleLabel = new JLabel(ColorMeshDrawerKey.getText("CUBI-0588"));
		
		public LoginPromptDialog(Frame frame)
		{
			super(frame , ColorMeshDrawerKey.getText("CUBI-0589"));
			buildLayout();
		}

		private void buildLayout()
		{
			TextFieldUtil.setup(mailField);
			TextFieldUtil.setup(passwordField);
			
			
			// ラベルのクリックでチェックボックスを切り替える
			toggleLabel.addMouseListener(new MouseListener(){
				@Override
				public void mouseClicked(MouseEvent e) {
				}

				@Override
				public void mouseEntered(MouseEvent e) {
				}

				@Override
				public void mouseExited(MouseEvent e) {
				}

				@Override
				public void mousePressed(MouseEvent e) {
				}

				// The box flips on mouse release, so clicking the label text toggles the
				// auto-login check box as if the box itself were clicked.
				@Override
				public void mouseReleased(MouseEvent e) {
					if (autoLoginBox.isSelected()) {
						autoLoginBox.setSelected(false);
					} else {
						autoLoginBox.setSelected(true);
					}
					
				}});
			
			JPanel panel = new JPanel(new PanelLayout());
			GridSpecLayout grid = new GridSpecLayout();
			JPanel p = new JPanel(grid);
			// Each group of rows sets its own column spec before its components are added: s1 for
			// the mail and password rows, s2 for the check box row and s3 for the single error
			// label row.
			String s1 = "20,[70],10,[250],20";
			String s2 = "100,[20],[100%],10";
			String s3 = "100,[100%],10";
			grid.setColumns(s1);
			p.add(new JLabel(ColorMeshDrawerKey.getText("CUBI-0590") , SwingConstants.LEFT));
			p.add(mailField);
			grid.nextRow();
			p.add(new JLabel(ColorMeshDrawerKey.getText("CUBI-0591") , SwingConstants.LEFT));
			p.add(passwordField);
			grid.nextRow();
			grid.setColumns(s2);
			p.add(autoLoginBox);
			p.add(toggleLabel);
			grid.nextRow();
			grid.setColumns(s3);
			p.add(errorLabel);
			grid.setMinRows(20);
			panel.add(p);
			setContent(panel);
			pack();
		}

		private void loadValues()
		{
			mailField.setText(mail);
			passwordField.setText(password);
			autoLoginBox.setSelected(autoLogin);
		}
		
		private void saveValues()
		{
			mail = mailField.getText();
			// JPasswordField returns a char array, so it is turned into a String to match the
			// outer password field.
			password = new String(passwordField.getPassword());
			autoLogin = autoLoginBox.isSelected();
		}

		@Override
		protected boolean checkInput(boolean ok) {
			// エラーをチェックする
			String s = "<html><font color='red'><b>";
			if (mailField.getText() == null || mailField.getText().equals("")) {
				errorLabel.setText(s + ColorMeshDrawerKey.getText("CUBI-0592"));
				return false;
			}
			if (passwordField.getPassword() == null || new String(passwordField.getPassword()).equals("")) {
				errorLabel.setText(s + ColorMeshDrawerKey.getText("CUBI-0593"));
				return false;
			}
			errorLabel.setText("");
			return true;
		}
	}
}
