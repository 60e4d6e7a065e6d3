/*
 * Makes a read-only styled text pane, either empty or over a given document, that can take focus.
 * Both constructors share one setup step, and its focus listener moves the caret to the start and
 * shows it on focus, then hides it on loss.
 */
package ou.text;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

public class DisplayAccessibleTextPane extends JTextPane {

    public DisplayAccessibleTextPane() {
        super();

        init();
    }

    public DisplayAccessibleTextPane(StyledDocument doc) {
        super(doc);
        
        init();
    }

    private void init() {
        addFocusListener(new TFocusListener());
        setFocusable(true);
        setEditable(false);
    }

    private class TFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) {
            // Any earlier caret position is dropped each time focus returns.
            DisplayAccessibleTextPane.this.setCaretPosition(0);
            DisplayAccessibleTextPane.this.getCaret().setVisible(true);
        }

        public void focusLost(FocusEvent e) {
            DisplayAccessibleTextPane.this.getCaret().setVisible(false);
        }
    }
}
