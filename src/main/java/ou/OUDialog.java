/*
 * Shows blocking modal dialogs for scripts: alert displays a message, confirm returns whether Yes
 * was chosen, and request returns the typed text or null. Each static entry point records the
 * dialog kind in a static field, then builds an OUDialog whose constructor lays out the window,
 * binds F12 and calls setVisible(true). Because the dialog is modal, that call returns only once
 * the dialog is disposed. The button, key, window and F12 handlers write the outcome to the static
 * fields value or answer before disposing, and the entry point reads it afterwards. Because this
 * state is static, overlapping dialogs would overwrite each other's results.
 */
package ou;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import ou.accessibility.AccessibilityObject;
import ou.pushbutton.PushButton;
import ou.text.DialogTextArea;

/**
 * Class for creating easy to use modal dialogs for alerts and confirmations.
 *
 **/

public class OUDialog extends JDialog {

    private static OUDialog dialog;
    private static Component parent;
    /**
     * dialogType selects which result field the shared listeners write: CONFIRM writes value,
     * REQUEST writes answer, and ALERT writes neither.
     */
    private static final int ALERT = 0;
    private static final int CONFIRM = 1;
    private static final int REQUEST = 2;
    private static int dialogType;
    private static final int OK_SELECTED = 1;
    private static final int CANCEL_SELECTED = 0;
    /**
     * value is not reset before a confirm. Correctness relies on every close path (button,
     * title-bar close, F12) assigning it, so any new way of closing a confirm must set it too.
     */
    private static int value = CANCEL_SELECTED;
    /**
     * Result of request: the field's text on OK or Enter, and null on Cancel, window close or F12.
     */
    private static String answer = null;
    /**
     * Static so that the listener classes and initRequest share it; each request dialog replaces
     * it with a new field.
     */
    private static JTextField jtf;

    private ActionMap am;
    /**
     * Lets the anonymous F12 action dispose this dialog.
     */
    private JDialog thisDialog;
    private AccessibilityObject accessibilitySettings = new AccessibilityObject();

    public static void alert(String prompt) {
	dialogType = ALERT;
	dialog = new OUDialog(ALERT, prompt);
    }

    /**
     * The constructor blocks until the modal dialog closes, so value already holds this dialog's
     * choice when it is compared.
     */
    public static boolean confirm(String prompt) {
	dialogType = CONFIRM;
	dialog = new OUDialog(CONFIRM, prompt);
	return (value == OK_SELECTED);
    }

    /**
     * Same as request(prompt, initialAnswer) with an empty starting text.
     */
    public static String request(String prompt) {
	dialogType = REQUEST;
	dialog = new OUDialog(prompt, "");
	return answer;
    }

    public static String request(String prompt, String initialAnswer) {
	dialogType = REQUEST;
	dialog = new OUDialog(prompt, initialAnswer);
	return answer;
    }
    
    /**
     * Any type other than ALERT builds a confirm dialog. setVisible must stay last: it blocks
     * until dispose, so anything placed after it would run only once the dialog had closed.
     */
    private OUDialog(int type, String text) {

	if(type == ALERT) {
	    this.setTitle("Alert");
	    initAlert(text);
	} else { // Currently CONFIRM is the only other option.
	    this.setTitle("Confirm");
	    initConfirm(text);
	    }
	thisDialog = this;
	this.setAbortCommand();
	this.setModal(true);
	this.setResizable(false);
	this.setVisible(true);
    }

   private OUDialog(String text, String initialAns) {
          
      this.setTitle("Input answer");
      initRequest(text, initialAns);
      thisDialog = this;
      this.setAbortCommand();
      this.setModal(true);
      this.setResizable(false);
      this.setVisible(true);
   }

   private void setAbortCommand(){
         /* Hitting F12 should cause the Dialog to be disposed and
            signal to OUWorkspace that it should stop processing
            animation information.
            Any open OUWorkspace frame is located by its class name
            and told to abort through reflection. */

         /* Get a reference to the objects input map of standard events
            (in this case a key press), associating the F12 key press with
            the "KillProcess" command.
         */
         InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
         // WHEN_IN_FOCUSED_WINDOW makes F12 fire whichever component in the dialog has focus,
         // including the text field of a request.
         im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "KillProcess");
         /* Map the "KillProcess" command with an implementation, telling the
            worker thread to stop doing what it was doing.
         */
         am = getRootPane().getActionMap();
         am.put("KillProcess", new AbstractAction(){
            /* Stop all current processing in every OUWorkspace
               frame, leaving it awaiting further commands
            */
            public void actionPerformed(ActionEvent ae){
               JFrame jf = new JFrame();
               Frame[] sub = jf.getFrames();
               int i = 0;
               for(i = 0; i < sub.length; i++) {
                  // Matches only frames whose runtime class name is exactly ou.bsh.OUWorkspace;
                  // subclasses have other names and are skipped.
                  if( sub[i].getClass().getName().compareTo("ou.bsh.OUWorkspace")==0 ) {
                     try{
                        /* Call the method in OUWorkspace that sets a
                           boolean flag which will stop the animation
                           execution
                        */
                        Class[] params = {Boolean.TYPE};
                        // false is passed to abortExecution(boolean). Lookup or invocation
                        // failures are swallowed, so the dialog still closes below.
                        Object[] args = { new Boolean(false)};
                        Method m = sub[i].getClass().getMethod("abortExecution", params);
                        m.invoke(sub[i], args);
                     } catch(Exception e){}
                  }
               }
               // F12 counts as No for a confirm and as Cancel (null) for a request.
               value = CANCEL_SELECTED;
               answer = null;
               thisDialog.dispose();
            }

         });
   }

    /**
     * Puts the information icon on the left and, on the right, the message above the OK button,
     * then packs and positions the window. It runs before setModal and setVisible, so the packed
     * size is known when centring.
     */
    private void initAlert(String text) {
	JLabel jl = new JLabel(UIManager.getIcon("OptionPane.informationIcon"));

	PushButton okBtn = new PushButton("OK", "press to accept");
	okBtn.setMnemonic(KeyEvent.VK_O);
    // OUDActionListener compares the button names okBtn and cancelBtn to decide the result, so
    // these names must not change in any of the three layouts.
    okBtn.setName("okBtn");
	okBtn.addActionListener(new OUDActionListener());
	okBtn.setAlignmentX(CENTER_ALIGNMENT);

	DialogTextArea jta = new DialogTextArea(text,accessibilitySettings.getScreenReader());
	jta.setFont(okBtn.getFont());
	jta.setEditable(false);
	jta.setLineWrap(true);
	jta.setWrapStyleWord(true);
	jta.setSize();
	// Fixes the preferred width to the area's current width, as set by jta.setSize(), while
	// keeping its computed preferred height.
	jta.setPreferredSize(
		new Dimension(jta.getWidth(), (int)jta.getPreferredSize().getHeight())
		);


	jta.setAlignmentX(CENTER_ALIGNMENT);

	JPanel messagePanel = new JPanel();
	messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
	messagePanel.add(jta);
	messagePanel.add(Box.createRigidArea(new Dimension(0, 5)));
	messagePanel.add(okBtn);

	// Gives the read-only text area the panel's background so that the message reads as plain
	// text.
	jta.setBackground(messagePanel.getBackground());

	messagePanel.setAlignmentY(TOP_ALIGNMENT);

	// Screen readers announce the whole prompt as this panel's name.
	messagePanel.getAccessibleContext().setAccessibleName(text);

	JPanel labelPanel = new JPanel();
	labelPanel.setLayout(
		new BoxLayout(labelPanel, BoxLayout.Y_AXIS)
		);
	jl.setAlignmentY(TOP_ALIGNMENT);

	labelPanel.add(jl);
	labelPanel.setAlignmentY(TOP_ALIGNMENT);

	JPanel dispPanel = new JPanel();
	dispPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	dispPanel.setLayout(
		new BoxLayout(dispPanel, BoxLayout.X_AXIS)
		);
	dispPanel.add(labelPanel);
	dispPanel.add(Box.createRigidArea(new Dimension(5,0)));
	dispPanel.add(messagePanel);

	addWindowListener(new OUDWindowAdapter());

	getContentPane().add(dispPanel, null);
	pack();
	toFront();

	// A JFrame stored in UIManager under "this.frame" is used as the anchor; the cast fails if any
	// other type is stored there. Otherwise the dialog is centred on screen: a 300x120 dialog on a
	// 1920x1080 screen goes to (810, 480).
	if(UIManager.get("this.frame") != null) {
       JFrame parent = (JFrame)UIManager.get("this.frame");
	   setLocationRelativeTo(parent);
	} else {
	    // attempt to center in middle of screen
	    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
	    setLocation((d.width - getSize().width)/2,
			(d.height - getSize().height)/2);
	}

    }

    /**
     * Uses the same layout as initAlert, with a question icon and Yes/No buttons side by side with
     * a 15-pixel gap. Unlike initAlert, it does not call toFront.
     */
    private void initConfirm(String text) {
	JLabel jl = new JLabel(UIManager.getIcon("OptionPane.questionIcon"));

	PushButton okBtn = new PushButton("Yes", "press to accept");
	okBtn.setMnemonic(KeyEvent.VK_Y);
    okBtn.setName("okBtn");
	okBtn.addActionListener(new OUDActionListener());
	okBtn.setAlignmentX(CENTER_ALIGNMENT);

	PushButton cancelBtn = new PushButton("No", "press to cancel");
	cancelBtn.setMnemonic(KeyEvent.VK_N);
    cancelBtn.setName("cancelBtn");
	cancelBtn.addActionListener(new OUDActionListener());
    cancelBtn.setAlignmentX(CENTER_ALIGNMENT);

	DialogTextArea jta = new DialogTextArea(text,accessibilitySettings.getScreenReader());
	jta.setFont(okBtn.getFont());
	jta.setEditable(false);
	jta.setLineWrap(true);
	jta.setWrapStyleWord(true);
	jta.setSize();
	jta.setPreferredSize(
		new Dimension(jta.getWidth(), (int)jta.getPreferredSize().getHeight())
		);
	jta.setAlignmentX(CENTER_ALIGNMENT);

	JPanel btnPanel = new JPanel();
	btnPanel.setLayout(
		new BoxLayout(btnPanel, BoxLayout.X_AXIS)
		);
	btnPanel.add(okBtn);
	btnPanel.add(Box.createRigidArea(new Dimension(15,0)));
	btnPanel.add(cancelBtn);

	JPanel messagePanel = new JPanel();
	messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
	messagePanel.add(jta);
	messagePanel.add(Box.createRigidArea(new Dimension(0, 5)));
	messagePanel.add(btnPanel);

	jta.setBackground(messagePanel.getBackground());

	messagePanel.setAlignmentY(TOP_ALIGNMENT);

	messagePanel.getAccessibleContext().setAccessibleName(text);

	JPanel labelPanel = new JPanel();
	labelPanel.setLayout(
		new BoxLayout(labelPanel, BoxLayout.Y_AXIS)
		);
	jl.setAlignmentY(TOP_ALIGNMENT);

	labelPanel.add(jl);
	labelPanel.setAlignmentY(TOP_ALIGNMENT);

	JPanel dispPanel = new JPanel();
	dispPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	dispPanel.setLayout(
		new BoxLayout(dispPanel, BoxLayout.X_AXIS)
		);
	dispPanel.add(labelPanel);
	dispPanel.add(Box.createRigidArea(new Dimension(5,0)));
	dispPanel.add(messagePanel);

	addWindowListener(new OUDWindowAdapter());

	getContentPane().add(dispPanel, null);
	pack();

	if(UIManager.get("this.frame") != null) {
       JFrame parent = (JFrame)UIManager.get("this.frame");
	   setLocationRelativeTo(parent);
	} else {
	    // attempt to center in middle of screen
	    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
	    setLocation((d.width - getSize().width)/2,
			(d.height - getSize().height)/2);
	}

    }

   /**
    * Like initConfirm, with OK/Cancel buttons and a text field between the message and the
    * buttons, prefilled with initialText.
    */
   private void initRequest(String text, String initialText) {
      JLabel jl = new JLabel(UIManager.getIcon("OptionPane.questionIcon"));

      PushButton okBtn = new PushButton("OK", "Press to accept");
      okBtn.setMnemonic(KeyEvent.VK_O);
      okBtn.addActionListener(new OUDActionListener());
      okBtn.setName("okBtn");
      okBtn.setAlignmentX(CENTER_ALIGNMENT);

      PushButton cancelBtn = new PushButton("Cancel", "Press to cancel");
      cancelBtn.setMnemonic(KeyEvent.VK_C);
      cancelBtn.addActionListener(new OUDActionListener());
      cancelBtn.setName("cancelBtn");
    cancelBtn.setAlignmentX(CENTER_ALIGNMENT);

      DialogTextArea jta = new DialogTextArea(text,accessibilitySettings.getScreenReader());
      jta.setFont(okBtn.getFont());
      jta.setEditable(false);
      jta.setLineWrap(true);
      jta.setWrapStyleWord(true);
      jta.setSize();
      jta.setPreferredSize(
         new Dimension(jta.getWidth(), (int)jta.getPreferredSize().getHeight())
         );
      jta.setAlignmentX(CENTER_ALIGNMENT);
      jta.getAccessibleContext().setAccessibleName("Input area");
      jta.getAccessibleContext().setAccessibleDescription("Please enter your response");

      // Enter in this field accepts the text as OK does, through OUDKeyListener.
      jtf = new JTextField();
      jtf.addKeyListener(new OUDKeyListener());
      jtf.setText(initialText);
      jtf.setAlignmentX(CENTER_ALIGNMENT);

      JPanel btnPanel = new JPanel();
      btnPanel.setLayout(
         new BoxLayout(btnPanel, BoxLayout.X_AXIS)
         );
      btnPanel.add(okBtn);
      btnPanel.add(Box.createRigidArea(new Dimension(15,0)));
      btnPanel.add(cancelBtn);

      JPanel messagePanel = new JPanel();
      messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
      messagePanel.add(jta);
      messagePanel.add(Box.createRigidArea(new Dimension(0, 5)));
      messagePanel.add(jtf);
      messagePanel.add(Box.createRigidArea(new Dimension(0, 5)));
      messagePanel.add(btnPanel);

      jta.setBackground(messagePanel.getBackground());

      messagePanel.setAlignmentY(TOP_ALIGNMENT);

      messagePanel.getAccessibleContext().setAccessibleName(text);

      JPanel labelPanel = new JPanel();
      labelPanel.setLayout(
         new BoxLayout(labelPanel, BoxLayout.Y_AXIS)
         );
      jl.setAlignmentY(TOP_ALIGNMENT);

      labelPanel.add(jl);
      labelPanel.setAlignmentY(TOP_ALIGNMENT);

      JPanel dispPanel = new JPanel();
      dispPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
      dispPanel.setLayout(
         new BoxLayout(dispPanel, BoxLayout.X_AXIS)
         );
      dispPanel.add(labelPanel);
      dispPanel.add(Box.createRigidArea(new Dimension(5,0)));
      dispPanel.add(messagePanel);

      addWindowListener(new OUDWindowAdapter());

      getContentPane().add(dispPanel, null);
      pack();

      if(UIManager.get("this.frame") != null) {
       JFrame parent = (JFrame)UIManager.get("this.frame");
         setLocationRelativeTo(parent);
      } else {
          // attempt to center in middle of screen
          Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
          setLocation((d.width - getSize().width)/2,
         (d.height - getSize().height)/2);
      }

   }

    /**
     * Shared by every button. Alerts just close. For confirm and request, the source button's name
     * decides the result, so any button not named okBtn counts as No or Cancel.
     */
    private class OUDActionListener implements ActionListener {
	public void actionPerformed(ActionEvent event) {
            
	    if(dialogType != ALERT) {
               
              JButton tempComp = (JButton)event.getSource();
              String Name = tempComp.getName();
	      if(dialogType == CONFIRM) {
          		if(Name.compareTo("okBtn")==0) {
              		value = OK_SELECTED;
          	    } else {
          		value = CANCEL_SELECTED;
          	    }
	    } else
          if(Name.compareTo("okBtn")==0) {
              answer = jtf.getText();
          } else {
            answer = null;
          }
          }
	    OUDialog.this.dispose();
	}
    }

    private class OUDWindowAdapter extends WindowAdapter {
	/**
	 * Closing from the title bar counts as No for a confirm and as Cancel (null) for a request; an
	 * alert simply closes.
	 */
	public void windowClosing(WindowEvent we) {
         if(dialogType == OUDialog.CONFIRM) {
		value = CANCEL_SELECTED;
         } else if(dialogType == OUDialog.REQUEST) {
            answer = null;
            }
	    OUDialog.this.dispose();
	}
    }

    private class OUDFocusListener implements FocusListener {
	public void focusGained(FocusEvent e) {
	    ((Component)e.getSource()).transferFocus();
	}
	public void focusLost(FocusEvent e) {
	    return;
	}
    }

    private class OUDKeyListener extends KeyAdapter{
      
      /**
       * getKeyChar is compared with VK_ENTER, whose value 10 is also the newline character that
       * Enter produces. Pressing Enter therefore stores the current text and closes the dialog,
       * just as OK does.
       */
      public void keyPressed(KeyEvent ke){
         char base = ke.getKeyChar();
         if(base == KeyEvent.VK_ENTER){
            answer = jtf.getText();
            OUDialog.this.dispose();
         }
      }
    }
}
