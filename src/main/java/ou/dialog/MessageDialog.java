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

/** Constructs a <code>JDialog</code> which displays a message. For a description of the features possessed by <code>MessageDialog</code> refer to the
documentation for <code>DialogTextArea</code>.

@see javax.swing.JDialog
@see ou.text.DialogTextArea
@see ou.pushbutton.PushButton
@see #setAlwaysOnTop
*/


public class MessageDialog
extends JDialog
{

	/**
	 * Holds the most recent dialog; each call to display replaces it.
	 */
	private static MessageDialog dialog;
	/**
	Set to <code>MessageDialog.OK_SELECTED</code> both when the OK button is clicked and when the window is closed.
	*/
	public static final int OK_SELECTED = 1;
	/**
	 * Always OK_SELECTED, because both the button and closing the window set it to that value.
	 */
	private static int value = OK_SELECTED;

	/** Error icon is displayed
	 * */
	public static final int ERROR = 0;
	/** Information icon is displayed
	 * */
	public static final int INFORMATION = 1;
	/** Warning icon is displayed
	 * */
	public static final int WARNING = 2;

	/**
	 * Static and read by init(), so display must set it before constructing the dialog. Calling
	 * the constructor directly uses whatever the last display call set. Before any call it is 0,
	 * which equals ERROR.
	 */
	private static int messageType;


	/** Displays a dialog with the supplied title Title, main message (will be displayed in a DialogTextArea component)  and an OK button. The messageType is one of the static variables ERROR, INFORMATION or WARNING.
	@param mType can be one of the static constants ERROR, INFORMATION or WARNING  - choosing another value will result in no icon being displayed.
	@param title The title of the dialog.
	@param text The main message that can extend over one or more lines.
	*/
	public static void display( int mType, String title, String text )
	{
		// Any value other than ERROR, INFORMATION or WARNING gives an empty label in place of an
		// icon.
		messageType = mType;
		dialog = new MessageDialog( title, text, null );
	}

	/** Displays a dialog with the supplied title Title, main message (will be displayed in a DialogTextArea component)  and an OK button.
	@param title The title of the dialog.
	@param message The main message of the dialog.
	*/
	public static void display( String title, String message )
	{
		messageType = INFORMATION;
		dialog = new MessageDialog( title, message, null );
	}

	/** Displays a dialog with the supplied title Title, main message (will be displayed in a DialogTextArea component)  and an OK button.
	@param title The title of the dialog.
	@param message The main message of the dialog.
	*/
	public static void display( String title, int message )
	{
		messageType = INFORMATION;
		// The int is shown as the main message, with no second text area.
		dialog = new MessageDialog( title, Integer.toString( message ), null );
	}

	/** Displays a dialog with the supplied title Title, main message (will be displayed in a DialogTextArea component)  and an OK button.
	@param title The title of the dialog.
	@param message The main message of the dialog.
	@param outputStr A further message below the main message.
	*/
	public static void display( String title, String message, String outputStr )
	{
		// This three-string form always uses the information icon.
		display( INFORMATION, title, message, outputStr );
	}
	/** Displays a dialog with the supplied title Title, main message (will be displayed in a DialogTextArea component)  and an OK button. The messageType is one of the static variables ERROR, INFORMATION or WARNING.
	@param mType can be one of the static constants ERROR, INFORMATION or WARNING  - choosing another value will result in no icon being displayed.
	@param title The title of the dialog.
	@param text The main message of the dialog.
	@param outText A further message below the main message.
	*/
	public static void display( int mType, String title, String text, String outText )
	{
		messageType = mType;
		dialog = new MessageDialog( title, text, outText );
	}


	/** Displays a dialog with the supplied title Title, main message (will be displayed in a DialogTextArea component)  and an OK button. The messageType is one of the static variables ERROR, INFORMATION or WARNING.
	@param mType can be one of the static constants ERROR, INFORMATION or WARNING  - choosing another value will result in no icon being displayed.
	@param title The title of the dialog.
	@param text The main message of the dialog.
	@param val A further item to display, the int value is converted to string.
	*/
	public static void display( int mType, String title, String text, int val )
	{
		// Each typed overload converts its value to a string and shows it as the second message
		// below the main one.
		display(mType, title, text, Integer.toString( val ) );
	}


	/** Displays a dialog with the supplied title Title, main message (will be displayed in a DialogTextArea component)  and an OK button. The messageType is one of the static variables ERROR, INFORMATION or WARNING.
	@param mType can be one of the static constants ERROR, INFORMATION or WARNING  - choosing another value will result in no icon being displayed.
	@param title The title of the dialog.
	@param text The main message of the dialog.
	@param val A further item to display, the float value is converted to string.
	*/
	public static void display( int mType, String title, String text, float val )
	{
		display(mType, title, text, Float.toString( val ) );
	}

	/** Displays a dialog with the supplied title Title, main message (will be displayed in a DialogTextArea component)  and an OK button. The messageType is one of the static variables ERROR, INFORMATION or WARNING.
	@param mType can be one of the static constants ERROR, INFORMATION or WARNING  - choosing another value will result in no icon being displayed.
	@param title The title of the dialog.
	@param text The main message of the dialog.
	@param ch A further item to display, the char value is converted to string.
	*/
	public static void display( int mType, String title, String text, char ch )
	{
		display(mType, title, text, Character.toString( ch ) );
	}

	/** Displays a dialog with the supplied title Title, main message (will be displayed in a DialogTextArea component)  and an OK button. The messageType is one of the static variables ERROR, INFORMATION or WARNING.
	@param mType can be one of the static constants ERROR, INFORMATION or WARNING  - choosing another value will result in no icon being displayed.
	@param title The title of the dialog.
	@param text The main message of the dialog.
	@param b A further item to display, the boolean value is converted to string.
	*/
	public static void display( int mType, String title, String text, boolean b )
	{
		display(mType, title, text, Boolean.toString( b ) );
	}

	/** Constructs and displays the dialog, keeping it on top while it is shown.
	1. The title of the dialog.
	2. The main message of the dialog in a DialogTextArea component.
	3. A further message below the main message.
	@see #setAlwaysOnTop
	*/
	public MessageDialog( String title, String text, String outText )
	{
		// Make sure the dialog has modal behaviour.
		setTitle( title );
		// Modal, so setVisible(true) below blocks until the dialog is disposed.
		setModalityType( Dialog.DEFAULT_MODALITY_TYPE );
		setResizable( false );

		// Ensure the message is always on top.
		setAlwaysOnTop( true );
		// Builds, packs and positions everything before the dialog is shown.
		init( text, outText );

		// Ensure the message is always on top.
		setAlwaysOnTop( true );
		// Blocks until the OK button or the window close disposes the dialog. The always-on-top
		// flag is cleared only after that.
		setVisible( true );
		// Don't keep MessageDialog always on top after completion, this will allow you to use other windows.
		setAlwaysOnTop( false );

	}

	private void init( String text, String outText )
	{
		JFrame parent = null;
		AccessibilityObject accessibilitySettings = null;
		if( UIManager.get( "this.frame" ) != null )
		{
			parent = (JFrame)UIManager.get( "this.frame" );
			// The object stored under "this.frame" must be a JFrame that implements
			// OUAccessibility, or the casts throw ClassCastException.
			accessibilitySettings = ((OUAccessibility)parent).getAccessibilityObject();
		}

		JLabel jl;

		// The icon comes from the static messageType, not from a constructor argument.
		switch( messageType )
		{
			case MessageDialog.ERROR: jl = new JLabel( UIManager.getIcon("OptionPane.errorIcon") ); break;
			case MessageDialog.INFORMATION: jl = new JLabel( UIManager.getIcon("OptionPane.informationIcon") ); break;
			case MessageDialog.WARNING: jl = new JLabel( UIManager.getIcon("OptionPane.warningIcon") ); break;
			default: jl = new JLabel( "" );
		}

		// Define, position and format components.
		PushButton okBtn = new PushButton( "OK", "Press to accept" );
		okBtn.setMnemonic( KeyEvent.VK_O );
		okBtn.setAlignmentX( Component.CENTER_ALIGNMENT );
		okBtn.addActionListener( new CDActionListener() );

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
		jta.setSize();
		// Pin the preferred width to the width just set and keep the computed preferred height.
		jta.setPreferredSize( new Dimension( jta.getWidth(), (int)(jta.getPreferredSize().getHeight()) ) );

		jta.setAlignmentX( Component.CENTER_ALIGNMENT );

		// ota is created even when outText is null, but it is formatted and added to the panel
		// only when outText is non-null.
		DialogTextArea ota;
		if( accessibilitySettings != null )
		{
			ota = new DialogTextArea( outText, accessibilitySettings.getScreenReader() );
		}
		else
		{
			ota = new DialogTextArea( outText );
		}
		if( outText != null )
		{
			ota.setFont( okBtn.getFont() );
			ota.setEditable( false );
			ota.setLineWrap( true );
			ota.setWrapStyleWord( true );
			ota.setSize();

			// Give both text areas the same preferred height, the larger of the two.
			if( jta.getPreferredSize().getHeight() >= ota.getPreferredSize().getHeight() )
			{
				// For example, if jta prefers 48 px and ota prefers 32 px, ota becomes 48 px tall.
				// Each area keeps its own width.
				ota.setPreferredSize( new Dimension( ota.getWidth(), (int)(jta.getPreferredSize().getHeight()) ) );
			}
			else
			{
				// For example, if jta prefers 32 px and ota prefers 48 px, jta grows to 48 px.
				jta.setPreferredSize( new Dimension( jta.getWidth(), (int)(ota.getPreferredSize().getHeight()) ) );
				// Re-sets ota at its own height so its preferred width is also pinned to its
				// current width, as for jta.
				ota.setPreferredSize( new Dimension( ota.getWidth(), (int)(ota.getPreferredSize().getHeight()) ) );
			}
			ota.setAlignmentX( Component.CENTER_ALIGNMENT );
		}

		JPanel btnPanel = new JPanel();
		// A vertical box holding the single OK button, centred beneath the message text by the
		// alignment below.
		btnPanel.setLayout( new BoxLayout( btnPanel, BoxLayout.Y_AXIS ) );
		btnPanel.add( okBtn );

		btnPanel.setAlignmentX( Component.CENTER_ALIGNMENT );

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout( new BoxLayout( messagePanel, BoxLayout.PAGE_AXIS ) );
		jta.setBackground( messagePanel.getBackground()  );
		messagePanel.add( jta );
		if( outText != null )
		{
			// The 5 px gap and the second text area appear only when a second message was given.
			messagePanel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );

			messagePanel.add( ota );

			ota.setBackground( messagePanel.getBackground()  );
		}
		// This gap separates the last text area from the button.
		messagePanel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
		messagePanel.add( btnPanel );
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

		addWindowListener( new CDWindowAdapter() );
		getContentPane().add( dispPanel, null );
		// Must come before positioning, because the centering below uses getSize().
		pack();
		toFront();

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
	}

	private class CDActionListener
	implements ActionListener
	{
		/** Listen to action events, close the dialog and record the value.
		*/
		public void actionPerformed( ActionEvent event )
		{
			value = OK_SELECTED;
			// Disposing ends the modal wait in the constructor.
			dispose();
		}
	}

	private class CDWindowAdapter
	extends WindowAdapter
	{
		public void windowClosing( WindowEvent we )
		{
			// Closing the window is recorded the same as pressing OK.
			value = OK_SELECTED;
			dispose();
		}
	}

	private class MDFocusListener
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
		MessageDialog.display( "Message", "This is a message", "With another string" );
		// System.exit ends the JVM, which the AWT event thread would otherwise keep running.
		System.exit( 0 );
	}

}
