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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import ou.accessibility.AccessibilityObject;
import ou.accessibility.OUAccessibility;
import ou.pushbutton.PushButton;
import ou.text.DialogTextArea;

/** A dialog displaying a message and a yes, no, or cancel options using <code>PushButton</code>s.  The
 * message string will be displayed in a <code>DialogTextArea</code> component.
 * For a description of the features possessed by YesNoCancelDialog refer to the documentation for
 * DialogTextArea.
 * @see ou.text.DialogTextArea
 * @see ou.pushbutton.PushButton
 * @see #setAlwaysOnTop
 */

public class YesNoCancelDialog
extends JDialog
{
	/**
	 * Holds the most recent dialog; each call to display replaces it.
	 */
	private static YesNoCancelDialog dialog;
	// Set to either YES_SELECTED, NO_SELECTED, or CANCEL_SELECTED.
	public static final int YES_SELECTED = 1;
	public static final int NO_SELECTED = 2;
	public static final int CANCEL_SELECTED = 0;

	/**
	 * Static, so display can return the choice once the modal constructor returns. All instances
	 * share it.
	 */
	private static int value = CANCEL_SELECTED;
	private PushButton yesBtn;
	private PushButton noBtn;
	private PushButton cancelBtn;

	/** Displays a confirm dialog with the supplied title Title and the supplied message string with Yes,
	No, and Cancel options. Returns <code>YesNoCancelDialog.YES_SELECTED</code> only if the Yes button is pressed, etc.
	@param title The title of the dialog.
	@param text The main message of the dialog.
	*/
	public static int display( String title, String text )
	{
		// Use the default Yes and No labels.
		String[] args = { "Yes", "No" };

		// The constructor blocks until the dialog is hidden or closed, so value then holds
		// YES_SELECTED, NO_SELECTED or CANCEL_SELECTED.
		dialog = new YesNoCancelDialog( title, text, args );
		return value;
	}

	/** Displays a confirm dialog with the supplied title Title and the supplied message string with two labelled options and Cancel. Returns <code>YesNoCancelDialog.YES_SELECTED</code> for the first button, <code>YesNoCancelDialog.NO_SELECTED</code> for the second, otherwise <code>YesNoCancelDialog.CANCEL_SELECTED</code>.
	@param title The title of the dialog.
	@param text The main message of the dialog.
	@param args The labels of the first two option buttons.
	*/
	public static int display( String title, String text, String[] args )
	{
		// args must have at least two elements, and the first two must be non-empty, non-null
		// strings. Otherwise indexing, charAt(0) or the calls on them throw. Elements after index
		// 1 are ignored.
		dialog = new YesNoCancelDialog( title, text, args );
		return value;
	}

	/** Constructs and displays the dialog, keeping it on top while it is shown.
	1. The title of the dialog.
	2. The main message of the dialog.
	3. An array of strings to label the option buttons.
	@see ou.accessibility.OUAccessibility#setAccessibilityObject
	*/
	public YesNoCancelDialog( String title, String text, String[] args )
	{
		// Make sure the dialog has modal behaviour.
		setTitle( title );
		// Modal, so setVisible(true) below blocks until the dialog is hidden or disposed.
		setModalityType( Dialog.DEFAULT_MODALITY_TYPE );
		JLabel jl = new JLabel( UIManager.getIcon("OptionPane.questionIcon") );

		// Try to get a parent container from which to locate the dialog.
		JFrame parent = null;
		AccessibilityObject accessibilitySettings = null;
		if( UIManager.get( "this.frame" ) != null )
		{
			parent = (JFrame)UIManager.get( "this.frame" );
			// The object stored under "this.frame" must be a JFrame that implements
			// OUAccessibility, or the casts throw ClassCastException.
			accessibilitySettings = ((OUAccessibility)parent).getAccessibilityObject();
		}

		// Define, position and format components.
		yesBtn = new PushButton( args[0], "" );
		// The mnemonic is the first character of the label, for example 'A' for "All".
		yesBtn.setMnemonic( args[0].charAt(0) );
		yesBtn.addActionListener( new CDActionListener() );

		noBtn = new PushButton( args[1], "" );
		noBtn.setMnemonic( args[1].charAt(0) );
		noBtn.addActionListener( new CDActionListener() );

		// Only the first two labels can be changed. Cancel is always labelled "Cancel" and uses C.
		cancelBtn = new PushButton( "Cancel", "" );
		cancelBtn.setMnemonic( KeyEvent.VK_C );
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
		jta.setFont( yesBtn.getFont() );
		jta.setEditable( false );
		jta.setLineWrap( true );
		// Wrap lines at word boundaries.
		jta.setWrapStyleWord( true );
		jta.setSize();
		// Pin the preferred width to the width just set and keep the computed preferred height.
		jta.setPreferredSize( new Dimension( jta.getWidth(), (int)(jta.getPreferredSize().getHeight()) ) );

		jta.setAlignmentX( Component.CENTER_ALIGNMENT );

		JPanel btnPanel = new JPanel();
		btnPanel.setLayout( new BoxLayout( btnPanel, BoxLayout.X_AXIS ) );
		btnPanel.add( yesBtn );
		btnPanel.add( Box.createRigidArea( new Dimension( 15, 0 ) ) );
		btnPanel.add( noBtn );
		btnPanel.add( Box.createRigidArea( new Dimension( 15, 0 ) ) );
		btnPanel.add( cancelBtn );

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout( new BoxLayout( messagePanel, BoxLayout.PAGE_AXIS ) );
		messagePanel.add( jta );
		messagePanel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
		messagePanel.add( btnPanel );
		jta.setBackground( messagePanel.getBackground()  );
		messagePanel.setAlignmentY( Component.TOP_ALIGNMENT );

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout( new BoxLayout( labelPanel, BoxLayout.Y_AXIS ) );
		jl.setAlignmentY( Component.TOP_ALIGNMENT );
		labelPanel.add( jl );
		labelPanel.setAlignmentY( Component.TOP_ALIGNMENT );

		// Place the label and text area into a display panel.
		JPanel dispPanel = new JPanel();
		dispPanel.setBorder( BorderFactory.createEmptyBorder(10, 10, 10, 10) );
		dispPanel.setLayout( new BoxLayout( dispPanel, BoxLayout.X_AXIS ) );
		dispPanel.add( labelPanel );
		dispPanel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
		dispPanel.add( messagePanel );

		addWindowListener( new CDWindowAdapter() );
		getContentPane().add( dispPanel, null );
		pack();
		// Only size large enough for main container - do not resize.
		setResizable( false );

		if( parent != null )
		{
			// Found a suitable parent container.
			setLocationRelativeTo( parent );
		}
		else
		{
			// Center the window on the screen.
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			// For example, a 1920x1080 screen and a 400x150 dialog give the location (760, 465).
			setLocation( (d.width - getSize().width) / 2, (d.height - getSize().height) / 2 );
		}

		// Ensure option is always on top.
		setAlwaysOnTop( true );
		// Turn on dialog.
		setVisible( true );
		// Don't keep YesNoCancelDialog always on top after completion, this will allow you to use other windows.
		setAlwaysOnTop( false );
		// Take the focus away from the dialog.
		setFocusableWindowState( false );
		// Runs only after the modal wait has ended.
		setFocusable( false );
	}

	private class CDActionListener
	implements ActionListener
	{
		/** Listen to button presses, close the dialog and record the appropriate value.
		 */
		public void actionPerformed( ActionEvent event )
		{
			// Set the value to call depending which push button has received the event.
			if( event.getSource().equals(yesBtn) )
			{
				value = YES_SELECTED;
			}
			else
			if( event.getSource().equals(noBtn) )
			{
				value = NO_SELECTED;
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
			// Closing the window is recorded the same as pressing Cancel.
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
		String[] arg = { "All", "Selected" };
		// Pressing "All" returns YES_SELECTED (1), "Selected" returns NO_SELECTED (2), and Cancel
		// or closing the window returns CANCEL_SELECTED (0).
		int i = display( "Question?", "Does this work, but how well does it work?", arg );
		System.out.println( i );
		System.exit( 0 );
	}

}
