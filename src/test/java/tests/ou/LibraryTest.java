/*
 * Unit and Swing tests of the shared library classes: OUColour names, ou.extra.StringBuilder, the
 * reflective calls and observers of OUAnimatedObject, the tooltip of OUAnimatedComponent,
 * PushButton and the screen-reader text components. Frog is the sample animated object. focus()
 * calls focus listeners directly, so no real focus change is needed. Swing work goes through edt,
 * and timed UI changes are polled with waitFor.
 */
package tests.ou;

import ou.*;

import static org.junit.Assert.*;
import static tests.ou.bsh.ProjectClassesTest.waitFor;
import static tests.ou.bsh.WorkspaceJobs.edt;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import org.junit.Test;

import ou.animate.OUAnimatedComponent;
import ou.pushbutton.PushButton;
import ou.text.AccessibleTextArea;
import ou.text.DialogTextArea;
import ou.text.DisplayAccessibleTextArea;
import ou.text.DisplayAccessibleTextPane;

public class LibraryTest {

    /**
     * Has one public field, a getter and setter for it, and one action. spots is an array so that
     * the clone test can check that references are shared.
     */
    public static class Frog extends OUAnimatedObject {
        public int x = 5;
        public int[] spots = {1};

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void jump() {
            x += 10;
        }
    }

    /** Sends focus gained (from opposite) or lost to c's focus listeners. */
    private static void focus(Component c, boolean gained, Component opposite) {
        // The event is not temporary and carries the opposite component, which the animated
        // component test uses to tell where the focus came from.
        FocusEvent e = new FocusEvent(c, gained ? FocusEvent.FOCUS_GAINED : FocusEvent.FOCUS_LOST, false, opposite);
        for (FocusListener l : c.getFocusListeners())
            if (gained)
                l.focusGained(e);
            else
                l.focusLost(e);
    }

    @Test
    public void namedColoursRoundTrip() throws Exception {
        int named = 0;
        // Only public static fields whose type is exactly OUColour count as named colours. Each
        // must print as "OUColour." plus its field name and parse back to the same instance.
        for (Field f : OUColour.class.getFields())
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == OUColour.class) {
                OUColour c = (OUColour) f.get(null);
                assertEquals("OUColour." + f.getName(), c.toString());
                assertSame(c, OUColour.parseOUColour(c.toString()));
                named++;
            }
        // The exact count, so adding or removing a named colour must update this number.
        assertEquals(12, named);
        // equal components give the name, others Color's text
        assertEquals("OUColour.BROWN", new OUColour(128, 66, 64).toString());
        assertEquals("ou.OUColour[r=1,g=2,b=3]", new OUColour(1, 2, 3).toString());
        // Parsing is case-sensitive, so "Red" does not match RED.
        assertNull(OUColour.parseOUColour("OUColour.Red"));
        assertNull(OUColour.parseOUColour(new OUColour(1, 2, 3).toString()));
    }

    @Test
    public void stringBuilderMutatorsShareTheBuilder() {
        ou.extra.StringBuilder a = new ou.extra.StringBuilder("ab");
        // "ab" becomes "abc" and then "1abc". The returned wrapper is a different object but edits
        // the same text, which a shows.
        ou.extra.StringBuilder b = a.append('c').insert(0, 1);
        assertNotSame(a, b);
        assertEquals("1abc", a.toString());
        // Through b: "1abc" reversed is "cba1". Deleting index 0 gives "ba1", and replacing the
        // first character gives "Ba1", which a also shows.
        b.reverse().deleteCharAt(0).replace(0, 1, "B");
        assertEquals("Ba1", a.toString());

        // a wrapped java.lang.StringBuilder is shared, not copied
        java.lang.StringBuilder plain = new java.lang.StringBuilder("x");
        new ou.extra.StringBuilder(plain).append(2.5);
        assertEquals("x2.5", plain.toString());
    }

    @Test
    public void animatedObjectCallsByName() {
        Frog f = new Frog();
        assertEquals(5, f.getter("getX"));
        // An unknown method gives an error string, not an exception.
        assertEquals("Error: message croak() not understood by class '" + Frog.class.getName() + "'", f.getter("croak"));
        // With a result type, an unknown method gives that type's default: "" for String and 0 for
        // Integer.
        assertEquals(5, f.getter("getX", Integer.class));
        assertEquals("", f.getter("croak", String.class));
        assertEquals(0, f.getter("croak", Integer.class));

        // The parameter types must match the method exactly. Integer.class does not find
        // setX(int), so the next call leaves x at 7.
        f.setter("setX", new Class[] {int.class}, new Object[] {7});
        assertEquals(7, f.x);
        // a wrong signature does nothing
        f.setter("setX", new Class[] {Integer.class}, new Object[] {8});
        f.action("croak");
        assertEquals(7, f.x);
        // jump adds 10, so 7 becomes 17.
        f.action("jump");
        assertEquals(17, f.x);

        // Only fully qualified names match, including superclasses. The simple name "Frog" does
        // not match.
        assertTrue(f.isInstance(Frog.class.getName()));
        assertTrue(f.isInstance("ou.OUAnimatedObject"));
        assertFalse(f.isInstance("java.lang.String"));
        assertFalse(f.isInstance("Frog"));

        // Maps a setter name to its parameter type. A getter or an unknown name gives null.
        assertEquals(int.class, f.instanceVariableClass("setX"));
        assertNull(f.instanceVariableClass("getX"));
        assertNull(f.instanceVariableClass("croak"));

        // a shallow copy
        Frog copy = (Frog) f.clone();
        assertNotSame(f, copy);
        copy.x = 1;
        assertEquals(17, f.x);
        assertSame(f.spots, copy.spots);
    }

    @Test
    public void animatedObjectTellsItsObservers() {
        Frog f = new Frog();
        List<Object> seen = new ArrayList<>();
        // Records the argument when the notifying object is f, and "other" otherwise.
        f.addObserver((o, arg) -> seen.add(o == f ? arg : "other"));
        f.update();
        f.update("move");
        f.performAction("hop");
        // update() passes null, update(arg) passes arg, and performAction passes the action's
        // name.
        assertEquals(java.util.Arrays.asList(null, "move", "hop"), seen);
    }

    @Test
    public void animatedComponentShowsItsTooltipWhenFocusComesFromAnother() throws Exception {
        // With no initial delay the tip can show at once. The 500 ms dismiss delay lets the test
        // see it hide.
        ToolTipManager.sharedInstance().setInitialDelay(0);
        ToolTipManager.sharedInstance().setDismissDelay(500);
        OUAnimatedComponent[] c = new OUAnimatedComponent[2];
        JPanel panel = new JPanel(null);
        JButton plain = new JButton();
        JFrame frame = new JFrame();
        edt(() -> {
            for (int i = 0; i < 2; i++) {
                c[i] = new OUAnimatedComponent(new Frog()) {};
                // c[1] sits at x 200, y 50 with size 40 by 30, so its right edge is 240 and its
                // bottom is 80.
                c[i].setBounds(100 * i + 100, 50, 40, 30);
                c[i].setToolTipText("Frog " + i);
                panel.add(c[i]);
            }
            panel.add(plain);
            frame.add(panel);
            frame.setSize(400, 200);
            frame.setVisible(true);
        });
        try {
            // from a plain button nothing shows
            edt(() -> focus(c[1], true, plain));
            Thread.sleep(100);
            // Still the two components and the button, so no tooltip label was added.
            assertEquals(3, panel.getComponentCount());

            // Focus coming from another animated component shows the tip, as a JLabel placed first
            // in the panel.
            edt(() -> focus(c[1], true, c[0]));
            waitFor("tooltip", () -> panel.getComponent(0) instanceof JLabel && panel.getComponent(0).isVisible());
            JLabel tip = (JLabel) panel.getComponent(0);
            assertEquals("Frog 1", tip.getText());
            // right and bottom edges meet the component's
            assertEquals(240, tip.getX() + tip.getWidth());
            assertEquals(80, tip.getY() + tip.getHeight());
            // it hides after the dismiss delay
            waitFor("tooltip hidden", () -> !tip.isVisible());

            // an instruction always shows its tip; losing focus hides it
            c[1].setAlwaysShown(true);
            edt(() -> focus(c[1], true, null));
            waitFor("tooltip again", tip::isVisible);
            edt(() -> focus(c[1], false, null));
            assertFalse(tip.isVisible());
        } finally {
            // Disposed even when an assertion fails, so no frame is left open for later tests.
            edt(frame::dispose);
        }
    }

    @Test
    public void pushButtonFiresOnEnter() throws Exception {
        PushButton b = new PushButton("Go", "Press to go");
        int[] fired = {0};
        b.addActionListener(e -> fired[0]++);
        KeyEvent[] keys = new KeyEvent[3];
        JFrame frame = new JFrame();
        edt(() -> {
            frame.add(b);
            frame.pack();
            frame.setVisible(true);
            // Three presses: Enter while enabled, A while enabled, and Enter after the button is
            // disabled.
            for (int i = 0; i < 3; i++) {
                b.setEnabled(i != 2);
                keys[i] = new KeyEvent(b, KeyEvent.KEY_PRESSED, 0, 0, i == 1 ? KeyEvent.VK_A : KeyEvent.VK_ENTER, 'x');
                b.dispatchEvent(keys[i]);
            }
            frame.dispose();
        });
        // only Enter on the enabled button fires, and that key is used up
        assertEquals(1, fired[0]);
        assertTrue(keys[0].isConsumed());
        assertFalse(keys[2].isConsumed());
    }

    @Test
    public void textComponentsForScreenReaders() throws Exception {
        edt(() -> {
            // focus only with a screen reader; then focus shows the caret at the start
            AccessibleTextArea a = new AccessibleTextArea("text", false);
            assertFalse(a.isFocusable());
            a.setScreenReader(true);
            assertTrue(a.isFocusable());
            a.setEditable(false);
            // Focus moves the caret from 3 back to 0 and makes it visible.
            a.setCaretPosition(3);
            focus(a, true, null);
            assertEquals(0, a.getCaretPosition());
            assertTrue(a.getCaret().isVisible());

            // rows fit the text: one a line, or one for each 100 characters of a single line
            DialogTextArea d = new DialogTextArea("one\ntwo\nthree");
            d.setSize();
            assertEquals(3, d.getRows());
            java.awt.FontMetrics fm = d.getFontMetrics(d.getFont());
            // The width fits the widest line, "three", plus the width of one "m" and 2 pixels.
            assertEquals(fm.stringWidth("three") + fm.stringWidth("m") + 2, d.getWidth());
            // once laid out, and before setSize(), the width is the real one
            d.setBounds(0, 0, 300, 40);
            assertEquals(300, d.getWidth());
            // An area that was never laid out reports width 0.
            assertEquals(0, new DialogTextArea("x").getWidth());
            // an area that is focusable for a screen reader keeps the focus it gains
            boolean[] moved = {false};
            // Overriding transferFocus records any attempt to pass the focus on.
            d = new DialogTextArea("read me") {
                public void transferFocus() {
                    moved[0] = true;
                }
            };
            d.setScreenReader(true);
            focus(d, true, null);
            assertFalse(moved[0]);
            // One line of 250 characters gives 3 rows, so a part-filled 100 still counts as a row.
            d = new DialogTextArea(new String(new char[250]).replace('\0', 'w'), true);
            d.setSize();
            assertEquals(3, d.getRows());

            DisplayAccessibleTextArea t = new DisplayAccessibleTextArea("Display Pane", "output");
            // The first argument becomes the accessible name that a screen reader announces.
            assertEquals("Display Pane", t.getAccessibleContext().getAccessibleName());
            assertTrue(t.isFocusable() && !t.isEditable() && t.getLineWrap() && t.getWrapStyleWord());
            focus(t, true, null);
            // The caret shows while the area has focus and hides when it loses it.
            assertTrue(t.getCaret().isVisible());
            focus(t, false, null);
            assertFalse(t.getCaret().isVisible());

            DisplayAccessibleTextPane p = new DisplayAccessibleTextPane();
            p.setText("styled");
            assertTrue(p.isFocusable() && !p.isEditable());
            focus(p, true, null);
            assertEquals(0, p.getCaretPosition());
            assertTrue(p.getCaret().isVisible());
        });
    }
}
