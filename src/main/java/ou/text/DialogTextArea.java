package ou.text;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.StringTokenizer;

public class DialogTextArea extends AccessibleTextArea {
    private int maxWidth;
    private FontMetrics fm;

    public DialogTextArea(boolean sr) {
        super(sr);

        // If focus reaches an unfocusable area anyway, the listener passes it straight on to the
        // next component.
        if (this.isFocusable() == false) {
            this.addFocusListener(new FFocusListener());
        }
    }

    public DialogTextArea(String text, boolean sr) {
        super(text, sr);

        if (this.isFocusable() == false) {
            this.addFocusListener(new FFocusListener());
        }
    }

    public DialogTextArea(String text) {
        super(text);
        // Only this constructor narrows the margin to one pixel each side.
        this.setMargin(new Insets(0, 1, 0, 1));
        if (this.isFocusable() == false) {
            this.addFocusListener(new FFocusListener());
        }
    }

    /**
     * Sets rows to fit the text and records the widest line for getWidth. Multi-line text gives
     * one row per line. Single-line text is cut into 100-character pieces, so 250 characters give
     * 2 rows plus 1 for the remainder, making 3.
     */
    public void setSize() {
        maxWidth = 0;
        int w = 0, rows = 1;

        fm = getFontMetrics(getFont());

        if (getLineCount() > 1) {
            StringTokenizer st = new StringTokenizer(getText(), "\n");
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                w = fm.stringWidth(line);
                if (w > maxWidth) {
                    maxWidth = w;
                }
            }
            rows = getLineCount();
        } else {    // wrap long lines
            String line = getText();

            // clearly it isn't perfect
            // needs to be more careful about word breaks
            // and accomodate strings that are wider than field
            rows = line.length() / 100;
            if (line.length() % 100 > 0) {
                rows++;
            }

            while (line.length() > 100) {
                w = fm.stringWidth(line.substring(0, 100));

                if (w > maxWidth) {
                    maxWidth = w;
                }

                line = line.substring(100);
            }

            w = fm.stringWidth(line);
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        setRows(rows);
    }

    /**
     * After setSize() and until the area is laid out, the width that fits the text: the widest
     * line plus the width of one "m" and both margins as padding. Otherwise the real width.
     */
    public int getWidth() {
        if (fm == null || super.getWidth() > 0) {
            return super.getWidth();
        }
        return (maxWidth + fm.stringWidth("m") + getMargin().left + getMargin().right);
    }

    private class FFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) {
            if (!screenReader) {
                ((DialogTextArea) e.getSource()).transferFocus();
            }
        }

        public void focusLost(FocusEvent e) {
        }
    }
}
