package jp.lanlanex.ui.button;

import javax.swing.JButton;

import jp.lanlanex.util.SwingUtil;

/**
 * A push button showing only its text, set up in the application's button style.
 */
public class TextButton extends JButton
{
	public TextButton(String text)
	{
		super(text);
		// The style is applied after super has set the text.
		SwingUtil.initButton(this);
	}
}
