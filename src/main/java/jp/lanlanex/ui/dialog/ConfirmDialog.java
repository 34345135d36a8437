package jp.lanlanex.ui.dialog;

import java.awt.Frame;

import javax.swing.JComponent;

/**
 * A modal OK/Cancel dialog around a content panel, closed with OK only when
 * {@link #checkInput(boolean)} accepts the input.
 */
public class ConfirmDialog extends BaseDialog
{
	public ConfirmDialog(Frame owner, String title)
	{
		super(owner, title);
	}

	public void setContent(JComponent panel)
	{
		setContentPanel(panel);
	}

	public boolean isOk()
	{
		return isApproved();
	}

	/** Checks the input; {@code ok} is true when OK was pressed. False keeps the dialog open. */
	protected boolean checkInput(boolean ok)
	{
		return true;
	}

	@Override
	protected boolean validate(boolean isClose)
	{
		// The check made as the dialog opens calls checkInput(false) too, so checkInput must not
		// assume OK was pressed.
		return checkInput(isClose);
	}
}
