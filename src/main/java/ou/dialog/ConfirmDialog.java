package ou.dialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import ou.accessibility.AccessibilityObject;
import ou.accessibility.OUAccessibility;
import ou.pushbutton.PushButton;
import ou.text.DialogTextArea;

/** A dialog displaying a message string and providing a yes or no option using <code>PushButton</code>s.  The
 * message string will be displayed in a <code>DialogTextArea</code> component.
 * For a description of the features possessed by ConfirmDialog refer to the documentation for DialogTextArea.
 * @see ou.text.DialogTextArea
 * @see ou.pushbutton.PushButton
 * @see #setAlwaysOnTop
 */

public class ConfirmDialog
extends JDialog
{
	/**
	 * Holds the most recent dialog; each call to display replaces it.
	 */
	private static ConfirmDialog dialog;
	/** Set to ConfirmDialog.OK_SELECTED if the OK button is clicked otherwise ConfirmDialog.CANCEL_SELECTED.
	 */
	public static final int OK_SELECTED = 1;
	public static final int CANCEL_SELECTED = 0;
	/**
	 * Static, so the static display methods can read the choice once the modal constructor
	 * returns. All instances share it, and every way of closing the dialog overwrites it.
	 */
	private static int value = CANCEL_SELECTED;

	/** Displays a confirm dialog with the supplied title Title and the supplied message string with OK
	 * and Cancel options. Returns <code>true</code> only if the OK button is pressed.
	 * @param title The title of the dialog.
	 * @param text The main message of the dialog.
	 */
	public static boolean display( String title, String text )
	{
		// The constructor does not return until the dialog is hidden or closed, so value already
		// holds this dialog's choice.
		dialog = new ConfirmDialog( title, text, true );
		return value == OK_SELECTED;
	}

	/** Displays a confirm dialog with the supplied title Title and the supplied message string with OK
	 * and Cancel options or Yes and No options. Returns <code>true</code> only if the OK or Yes button is pressed otherwise false.
	 * @param title The title of the dialog.
	 * @param text The main message of the dialog.
	 * @param okCancel set to <code>true</code> if the options are to be OK and Cancel or <code>false</code> for Yes and No.
	 */
	public static boolean display( String title, String text, boolean okCancel )
	{
		dialog = new ConfirmDialog( title, text, okCancel );
		return value == OK_SELECTED;
	}

	/** Constructs and displays the dialog, keeping it on top while it is shown.
	 * @param title The title of the dialog.
	 * @param text The main message of the dialog.
	 * @param okCancel set to <code>true</code> if the options are to be OK and Cancel or <code>false</code> for Yes and No.
	 * @see ou.accessibility.OUAccessibility#setAccessibilityObject
	 */
	public ConfirmDialog( String title, String text, boolean okCancel )
	{
		// Make sure the dialog has modal behaviour.
		setTitle( title );
		// Modal, so setVisible(true) below blocks this thread until the dialog is hidden or
		// disposed.
		setModalityType( Dialog.DEFAULT_MODALITY_TYPE );

		JFrame parent = null;
		JLabel jl = new JLabel( UIManager.getIcon("OptionPane.questionIcon") );
		AccessibilityObject accessibilitySettings = null;
		// A frame registered under "this.frame" both positions the dialog and supplies the
		// screen-reader setting. It must be a JFrame that implements OUAccessibility, or the casts
		// throw ClassCastException.
		if( UIManager.get( "this.frame" ) != null )
		{
			parent = (JFrame)UIManager.get( "this.frame" );
			accessibilitySettings = ((OUAccessibility)parent).getAccessibilityObject();
		}

		// Define, position and format components.
		PushButton okBtn;
		if( okCancel )
		{
			okBtn = new PushButton( "OK", "Press to accept" );
			okBtn.setMnemonic( KeyEvent.VK_O );
		}
		else
		{
			okBtn = new PushButton( "Yes", "Press to accept" );
			okBtn.setMnemonic( KeyEvent.VK_Y );
		}
		// CDActionListener tells the buttons apart by this name, so it must stay "okBtn".
		okBtn.setName( "okBtn" );
		okBtn.addActionListener( new CDActionListener() );

		PushButton cancelBtn;

		if( okCancel )
		{
			cancelBtn = new PushButton( "Cancel", "Press to cancel" );
			cancelBtn.setMnemonic( KeyEvent.VK_C );
		}
		else
		{
			cancelBtn = new PushButton( "No", "Press to cancel" );
			cancelBtn.setMnemonic( KeyEvent.VK_N );
		}
		// Any name other than "okBtn" counts as cancel in CDActionListener.
		cancelBtn.setName( "cancelBtn" );
		cancelBtn.addActionListener( new CDActionListener() );

		DialogTextArea jta;
		if( accessibilitySettings != null )
		{
			jta = new DialogTextArea( text, accessibilitySettings.getScreenReader() );
		}
		else
		{
			jta = new DialogTextArea( text );
		}
		jta.setFont( okBtn.getFont() );
		jta.setEditable( false );
		jta.setLineWrap( true );
		jta.setWrapStyleWord( true );
		// Pin the preferred width to the width just set and keep the computed preferred height, so
		// pack() sizes the dialog around the wrapped text.
		jta.setSize();
		jta.setPreferredSize( new Dimension( jta.getWidth(), (int)(jta.getPreferredSize().getHeight()) ) );
		jta.setAlignmentX( Component.CENTER_ALIGNMENT );

		JPanel btnPanel = new JPanel();
		btnPanel.setLayout( new BoxLayout( btnPanel, BoxLayout.X_AXIS ) );
		btnPanel.add( okBtn );
		btnPanel.add( Box.createRigidArea( new Dimension( 15, 0 ) ) );
		btnPanel.add( cancelBtn );

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout( new BoxLayout( messagePanel, BoxLayout.PAGE_AXIS ) );
		messagePanel.add( jta );
		messagePanel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
		messagePanel.add( btnPanel );
		// The read-only text area takes the panel's background so it does not look like an input
		// field.
		jta.setBackground( messagePanel.getBackground()  );
		// Top alignment on this panel and on the icon panel keeps the icon level with the first
		// line of text in the horizontal dispPanel.
		messagePanel.setAlignmentY( Component.TOP_ALIGNMENT );

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout( new BoxLayout( labelPanel, BoxLayout.Y_AXIS ) );
		jl.setAlignmentY( Component.TOP_ALIGNMENT );
		labelPanel.add( jl );
		labelPanel.setAlignmentY( Component.TOP_ALIGNMENT );

		JPanel dispPanel = new JPanel();
		dispPanel.setBorder( BorderFactory.createEmptyBorder(10, 10, 10, 10) );
		dispPanel.setLayout( new BoxLayout( dispPanel, BoxLayout.X_AXIS ) );
		dispPanel.add( labelPanel );
		dispPanel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
		dispPanel.add( messagePanel );

		setResizable( false );
		// Closing the window counts as cancel.
		addWindowListener( new CDWindowAdapter() );
		getContentPane().add( dispPanel, null );
		// Must come before positioning, because the centering below uses getSize().
		pack();

		if( parent != null )
		{
			setLocationRelativeTo( parent );
		}
		else
		{
			// Center the window on the screen.
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			// For example, a 1920x1080 screen and a 400x150 dialog give the location (760, 465).
			setLocation( (d.width - getSize().width) / 2, (d.height - getSize().height) / 2  );
		}

		if( parent != null && parent.isAlwaysOnTop() )
		{
			setAlwaysOnTop( true );			// Tell JVM to paint it over the top
		}
		// Ensure option is always on top.
		setAlwaysOnTop( true );

		// Blocks until a button hides the dialog or the window is closed. The always-on-top flag
		// is cleared only after that.
		setVisible( true );
		// Don't keep ConfirmDialog always on top after completion, this will allow you to use other windows.
		setAlwaysOnTop( false );
	}


	private class CDActionListener
	implements ActionListener
	{
		/** Listen to button presses, close the dialog and record the appropriate value.
		 */
		public void actionPerformed( ActionEvent event )
		{
			JButton tempComp = (JButton)event.getSource();
			String Name = tempComp.getName();

			// Only the button named "okBtn" yields OK_SELECTED. Any other source is treated as
			// cancel.
			if( Name.compareTo( "okBtn" ) == 0 )
			{
				value = OK_SELECTED;
			}
			else
			{
				value = CANCEL_SELECTED;
			}
			dispose();
		}
	}

	private class CDWindowAdapter
	extends WindowAdapter
	{
		public void windowClosing( WindowEvent we )
		{
			value = CANCEL_SELECTED;
			dispose();
		}
	}

	private class YNCDFocusListener
	implements FocusListener
	{
		/** Passes the focus on to the next component.
		 */
		public void focusGained( FocusEvent e )
		{
			Component tempComp = (Component)e.getSource();
			tempComp.transferFocus();
		}

		public void focusLost( FocusEvent e ) {}
	}

	/** Test cases for displaying dialogs.
	 */
	public static void main( String args[] )
	{
		// Shows an OK/Cancel dialog and prints the boolean result. System.exit ends the JVM, which
		// the AWT event thread would otherwise keep running.
		boolean b = display( "Question?", "Does this work, but how well does it work? \nDoes this work, but how well does it work?" ,true);
		System.out.println( b );
		System.exit( 0 );
	}

}
