/*
 * Makes a read-only text area that wraps at word breaks, can take focus and shows its caret only
 * while focused. The constructor puts the given text and description into the accessible context,
 * not into the visible content, which starts empty.
 */
package ou.text;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextArea;

public class DisplayAccessibleTextArea extends JTextArea {

    public DisplayAccessibleTextArea(String text, String description) {
        super();
        getAccessibleContext().setAccessibleName(text);
        getAccessibleContext().setAccessibleDescription(description);

        init();
    }


    private void init() {
        addFocusListener(new TFocusListener());
        setFocusable(true);
        setLineWrap(true);
        setWrapStyleWord(true);
        setEditable(false);
    }

    private class TFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) {
            DisplayAccessibleTextArea.this.getCaret().setVisible(true);
        }

        public void focusLost(FocusEvent e) {
            DisplayAccessibleTextArea.this.getCaret().setVisible(false);
        }
    }
}
