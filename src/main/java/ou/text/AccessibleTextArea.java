/*
 * Builds a text area whose focusability follows a screen-reader flag, set at construction or
 * later. When the flag is set, the area takes focus, and a focus listener moves the caret to the
 * start and shows it on focus, then hides it on loss. When the flag is clear, the area can't take
 * focus.
 */
package ou.text;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextArea;

public class AccessibleTextArea extends JTextArea {

    /**
     * Subclasses read this flag; it starts false.
     */
    protected boolean screenReader = false;

    public AccessibleTextArea(boolean sr) {
        super();
        screenReader = sr;
        if (sr) {
            addFocusListener(new TFocusListener());
            setFocusable(true);
        } else {
            setFocusable(false);
        }
    }

    public AccessibleTextArea(String text, boolean sr) {
        super(text);
        screenReader = sr;
        if (sr) {
            addFocusListener(new TFocusListener());
            setFocusable(true);
        } else {
            setFocusable(false);
        }

    }

    public AccessibleTextArea(String text) {
        super(text);
        // No constructor argument sets the flag, so it is still false here and the area always
        // ends up unfocusable.
        if (screenReader) {
            addFocusListener(new TFocusListener());
            setFocusable(true);
        } else {
            setFocusable(false);
        }
    }

    public AccessibleTextArea() {
        super();
        if (screenReader) {
            addFocusListener(new TFocusListener());
            setFocusable(true);
        } else {
            setFocusable(false);
        }
    }

    /**
     * Each call with true adds another focus listener; a call with false only stops focus and
     * leaves the existing listeners attached.
     */
    public void setScreenReader(boolean sr) {
        screenReader = sr;
        if (screenReader) {
            addFocusListener(new TFocusListener());
            setFocusable(true);   
        } else {
            setFocusable(false);
        }
    }

    private class TFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) {
            // Moving the caret to 0 starts reading at the top of the text on every focus gain.
            AccessibleTextArea.this.setCaretPosition(0);
            AccessibleTextArea.this.getCaret().setVisible(true);
        }

        public void focusLost(FocusEvent e) {
            AccessibleTextArea.this.getCaret().setVisible(false);
        }
    }
}
