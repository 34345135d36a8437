package jp.lanlanex.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A modal dialog with a content panel above OK and Cancel buttons.
 * <p>
 * OK closes the dialog as approved only when {@link #validate(boolean)}, {@link #apply(boolean)}
 * and {@link #validateOrCreate()} all accept the input; Cancel and the close box close it
 * unapproved.
 */
public class BaseDialog extends JDialog
{
	/**
	 * The labels come from the look and feel, so they follow its language.
	 */
	protected final JButton okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
	protected final JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
	private final JPanel contentHolder = new JPanel(new BorderLayout());
	private boolean approved = false;

	public BaseDialog(Frame owner, String title)
	{
		// true makes the dialog modal.
		super(owner, title, true);
		init();
	}

	public BaseDialog(Dialog owner, String title)
	{
		super(owner, title, true);
		init();
	}

	private void init()
	{
		// Closing leaves approved false, so the close box counts as Cancel.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		// OK does not close by itself; approve closes only when every check passes.
		okButton.addActionListener(e -> approve());
		// Cancel closes without setting approved.
		cancelButton.addActionListener(e -> dispose());
		// Enter presses OK and runs the same checks.
		getRootPane().setDefaultButton(okButton);
		contentHolder.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentHolder, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The input is checked as the dialog opens; OK stays enabled, as nothing checks
				// it again while it is edited, and checks it once more when pressed.
				BaseDialog.this.validate(false);
			}
		});
	}

	/** Puts the panel above the buttons, replacing the one there. */
	public void setContentPanel(JComponent panel)
	{
		// removeAll keeps at most one panel in the holder.
		contentHolder.removeAll();
		contentHolder.add(panel, BorderLayout.CENTER);
		contentHolder.revalidate();
	}

	public void setMainPanel(JComponent panel)
	{
		setContentPanel(panel);
	}

	/** Whether the user may resize the dialog. */
	public void setResizeEnabled(boolean enabled)
	{
		setResizable(enabled);
	}

	/** Whether the dialog blocks its owner while shown. */
	public void setModalEnabled(boolean enabled)
	{
		setModal(enabled);
	}

	/** OK was pressed and the input accepted. */
	public boolean isApproved()
	{
		return approved;
	}

	/** OK: closes the dialog as approved when the input is accepted. */
	protected void approve()
	{
		// The checks run in order and stop at the first false: apply runs only on valid input, and
		// validateOrCreate only after apply succeeds.
		if (validate(true) && apply(false) && validateOrCreate()) {
			approved = true;
			// approved is set before dispose, so isApproved is already true when a modal show
			// returns.
			dispose();
		}
	}

	/**
	 * Whether the input is valid; {@code isClose} is true when OK was pressed.
	 */
	protected boolean validate(boolean isClose)
	{
		// The defaults accept everything; subclasses override these checks.
		return true;
	}

	/**
	 * Takes the input over; {@code isPreview} is true for a preview that leaves the dialog open.
	 * False keeps the dialog open.
	 */
	protected boolean apply(boolean isPreview)
	{
		return true;
	}

	/** The last check before closing, which may create what the input names. */
	protected boolean validateOrCreate()
	{
		return true;
	}
}
