/*
 * Makes a JButton that also fires its action on the Enter key: each constructor registers a key
 * adapter that calls the button's inherited action listener.
 */
package ou.pushbutton;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JButton;

public class PushButton extends JButton {
    public PushButton(String text, String description) {
        super(text);

        this.addKeyListener(new PBKeyAdapter());

        // Only this constructor sets the accessible name and description; the other two leave them
        // as JButton sets them.
        getAccessibleContext().setAccessibleName(text);
        getAccessibleContext().setAccessibleDescription(description);
    }

    public PushButton(Icon i) {
        super(i);

        this.addKeyListener(new PBKeyAdapter());
    }

    public PushButton(String s, Icon i) {
        super(s, i);

        this.addKeyListener(new PBKeyAdapter());
    }

    // listen for return key as well as mouse click
    private class PBKeyAdapter extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // A disabled button ignores Enter, and the check skips the call while the
                // inherited listener is null.
                if (isEnabled() && actionListener != null) {
                    actionListener.actionPerformed(new ActionEvent(this,
                            0, getActionCommand()));
                    // The event is consumed only when an action fired, so other handlers don't
                    // also act on that Enter press.
                    e.consume();
                }
            }
        }
    }
}
