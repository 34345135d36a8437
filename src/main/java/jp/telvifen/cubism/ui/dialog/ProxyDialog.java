/*
 * Holds the proxy settings (use flag, host, port, user, password) and edits them in a dialog.
 * showDialog builds a fresh ProxyConfigDialog whose widgets start from the current field values.
 * It copies the widget values back into the fields only when isOk reports true. checkInput decides
 * whether the input is acceptable and shows the reason in the error label.
 */
package jp.telvifen.cubism.ui.dialog;

import java.awt.Frame;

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

/**
 * Asks for the proxy settings: whether to use a proxy, its host and port, and the user and
 * password for it. Set the values, call showDialog, and read them back when it returns true.
 */
public class ProxyDialog
{
	/**
	 * Callers set these before showDialog so the dialog opens with them; Cancel leaves them as
	 * they were.
	 */
	boolean useProxy;
	String host = "";
	String port = "";
	String user = "";
	String password = "";

	/** Shows the dialog over the parent; true when it was closed with OK (the values are then updated). */
	public boolean showDialog(Frame parent)
	{
		// A new dialog on each call, so the widgets always reflect the fields as they are now.
		ProxyConfigDialog d = new ProxyConfigDialog(parent);
		d.setLocationRelativeTo(parent);
		d.setVisible(true);
		if (d.isOk()) {
			d.saveValues();
			return true;
		}
		return false;
	}

	public boolean isUseProxy()
	{
		return useProxy;
	}

	public void setUseProxy(boolean useProxy)
	{
		this.useProxy = useProxy;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	private class ProxyConfigDialog extends ConfirmDialog
	{
		/**
		 * These initializers read the outer fields when the dialog is constructed, so later
		 * changes to the fields do not reach an open dialog.
		 */
		JCheckBox useBox = new JCheckBox("Use proxy", useProxy);
		JTextField hostField = new JTextField(host);
		JTextField portField = new JTextField(port);
		JTextField userField = new JTextField(user);
		JPasswordField passwordField = new JPasswordField(password);
		JLabel errorLabel = new JLabel();

		ProxyConfigDialog(Frame frame)
		{
			super(frame, "Proxy");
			TextFieldUtil.setup(hostField);
			TextFieldUtil.setup(portField);
			TextFieldUtil.setup(userField);
			TextFieldUtil.setup(passwordField);
			// Ticking or clearing the box turns the four text fields on or off together.
			useBox.addActionListener(e -> updateEnabled());

			GridSpecLayout grid = new GridSpecLayout();
			JPanel p = new JPanel(grid);
			grid.setColumns("20,[250],20");
			p.add(useBox);
			grid.nextRow();
			grid.setColumns("20,[70],10,[250],20");
			p.add(new JLabel("Host", SwingConstants.LEFT));
			p.add(hostField);
			grid.nextRow();
			p.add(new JLabel("Port", SwingConstants.LEFT));
			p.add(portField);
			grid.nextRow();
			p.add(new JLabel("User", SwingConstants.LEFT));
			p.add(userField);
			grid.nextRow();
			p.add(new JLabel("Password", SwingConstants.LEFT));
			p.add(passwordField);
			grid.nextRow();
			grid.setColumns("20,[100%],10");
			p.add(errorLabel);
			grid.setMinRows(20);
			JPanel panel = new JPanel(new PanelLayout());
			panel.add(p);
			setContent(panel);
			// Called once here so the initial enabled state matches the useProxy value the box
			// started with.
			updateEnabled();
			pack();
		}

		private void updateEnabled()
		{
			boolean on = useBox.isSelected();
			hostField.setEnabled(on);
			portField.setEnabled(on);
			userField.setEnabled(on);
			passwordField.setEnabled(on);
		}

		private void saveValues()
		{
			useProxy = useBox.isSelected();
			// Host, port and user are trimmed, but the password is kept exactly as typed, spaces
			// included.
			host = hostField.getText().trim();
			port = portField.getText().trim();
			user = userField.getText().trim();
			password = new String(passwordField.getPassword());
		}

		@Override
		protected boolean checkInput(boolean ok)
		{
			// A proxy in use needs a host, and a port (if any) must be a number from 1 to 65535.
			if (useBox.isSelected()) {
				// When the box is cleared nothing is checked, so disabled fields may hold any
				// text. With it ticked, " 8080 " passes; "0", "70000" and "abc" fail; an empty
				// port passes.
				String s = "<html><font color='red'><b>";
				if (hostField.getText().trim().length() == 0) {
					errorLabel.setText(s + "Enter the host.");
					return false;
				}
				String p = portField.getText().trim();
				if (p.length() > 0) {
					try {
						int n = Integer.parseInt(p);
						// Throwing here sends out-of-range numbers to the same catch as text that
						// is not a number, so one message covers both.
						if (n < 1 || n > 65535) throw new NumberFormatException(p);
					} catch (NumberFormatException e) {
						errorLabel.setText(s + "The port must be a number from 1 to 65535.");
						return false;
					}
				}
			}
			// Clears any earlier message once the input passes.
			errorLabel.setText("");
			return true;
		}
	}
}
