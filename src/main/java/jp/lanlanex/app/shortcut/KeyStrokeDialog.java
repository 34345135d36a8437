/*
 * Modal dialog that records the next acceptable key press as a KeyCombo and closes. The Clear
 * button gives an empty combo with accepted set; Cancel and the window close button leave accepted
 * false. The key listener is registered globally in buildUI and removed in closeDialog, and every
 * closing path goes through closeDialog. Callers show the dialog, then read isAccepted and
 * getShortcut.
 */
package jp.lanlanex.app.shortcut;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import jp.lanlanex.util.FontUtil;
import jp.lanlanex.util.LayoutUtil;
import jp.lanlanex.util.SwingUtil;
import i18n.Messages;

public class KeyStrokeDialog extends JDialog{

	JButton cancelButton = new JButton( "Cancel");
	JButton clearButton = new JButton( Messages.getString(
					"CORE-0005"));
	/**
	 * Used only to disable Clear when the current shortcut is already empty; it must not be null.
	 */
	KeyCombo initial;
	/**
	 * Stays null unless a key is accepted or Clear is pressed.
	 */
	KeyCombo result;
	boolean accepted = false;

	/**
	 * Chooses which plain keys count: see handleKey.
	 */
	boolean strictKeys = true;
	int[] modifierKeys = {KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_META};
	/**
	 * Keys that strict mode accepts without a modifier.
	 */
	int[] reservedKeys = {
					KeyEvent.VK_DELETE,
					KeyEvent.VK_BACK_SPACE,
					KeyEvent.VK_HOME,
					KeyEvent.VK_END,
					KeyEvent.VK_ENTER,
					KeyEvent.VK_PAGE_UP,
					KeyEvent.VK_PAGE_DOWN};

	public KeyStrokeDialog( Dialog owner, KeyCombo current, boolean strictKeys){
		super( owner,
				Messages.getString( "CORE-0006"),
				true);
		this.strictKeys = strictKeys;
		initial = current;
		buildUI();
	}

	public KeyCombo getShortcut(){
		return result;
	}

	public boolean isAccepted(){
		return accepted;
	}

	private void buildUI(){
		SwingUtil.applyStyle( ( JComponent) clearButton);
		SwingUtil.applyStyle( ( JComponent) cancelButton);

		if( initial.equals( new KeyCombo())){
			clearButton.setEnabled( false);
		}
		cancelButton.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e){
				accepted = false;
				closeDialog();
			}
		});
		clearButton.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e){
				result = new KeyCombo();
				accepted = true;
				closeDialog();
			}
		});
		// Closing the window runs the listener below, which removes the global key listener before
		// hiding the dialog.
		this.setDefaultCloseOperation( DO_NOTHING_ON_CLOSE);
		this.addWindowListener( new WindowAdapter(){
			@Override
			public void windowClosing( WindowEvent arg0){
				accepted = false;
				System.out.printf( "closing : @\n");
				closeDialog();
			}
		});

		Container contentPane = getContentPane();
		JLabel label = new JLabel( Messages.getString(
						"CORE-0007"));
		label.setFont( FontUtil.getFont( 14));
		label.setBorder( new EmptyBorder( LayoutUtil.uniformInsets( 20)));
		final JPanel panel = new JPanel( new BorderLayout());
		panel.setBorder( new BevelBorder( BevelBorder.RAISED));

		panel.add( label);
		final JPanel bPanel = new JPanel( new FlowLayout( FlowLayout.CENTER));
		bPanel.add( clearButton);
		bPanel.add( cancelButton);
		panel.setBackground( Color.white);
		contentPane.setLayout( new BorderLayout());
		contentPane.add( panel, BorderLayout.CENTER);
		contentPane.add( bPanel, BorderLayout.SOUTH);

		SwingUtil.addGlobalKeyListener( keyListener);
		this.pack();
	}

	private void closeDialog(){
		SwingUtil.removeGlobalKeyListener( keyListener);
		setVisible( false);
	}

	/**
	 * Press, release and typed events all go through handleKey; typed events report VK_UNDEFINED
	 * and so are never accepted.
	 */
	final KeyListener keyListener = new KeyListener(){

		public void keyTyped( KeyEvent e){
			handleKey( e);
		}

		public void keyReleased( KeyEvent e){
			handleKey( e);
		}

		public void keyPressed( KeyEvent e){
			handleKey( e);
		}

		// Example with strictKeys: Ctrl+S is accepted, plain Delete is accepted, plain A is
		// rejected. Without strictKeys, plain A is accepted and Ctrl+S is rejected.
		private void handleKey( KeyEvent e){
			int modifiers = e.getModifiers();
			int keyCode = e.getKeyCode();
			// A lone Shift, Ctrl, Alt or Meta press is not a shortcut; the dialog waits for the key that
			// goes with it.
			for( int i = 0; i < modifierKeys.length; i++){
				if( modifierKeys[ i] == keyCode){
					return;
				}
			}
			// Strict mode: keys without modifiers are taken only from the reserved list.
			// Otherwise only keys without modifiers are taken.
			boolean ok = false;
			if( strictKeys){
				if( modifiers == 0){
					for( int i = 0; i < reservedKeys.length; i++){
						if( reservedKeys[ i] == keyCode){
							ok = true;
							break;
						}
					}
				} else{
					ok = true;
				}
			} else{
				if( modifiers == 0){
					ok = true;
				}
			}
			if( keyCode != KeyEvent.VK_UNDEFINED && ok){
				result = new KeyCombo( keyCode, e.getModifiers());
				accepted = true;

				// Removes the global listener, so later events such as the key's release do not
				// replace result.
				KeyStrokeDialog.this.closeDialog();
			}
		}
	};
}
