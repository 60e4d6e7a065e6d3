/*
 * Each dialog test calls ask, which first starts a thread that looks for a showing Dialog with the
 * expected title and answers it, then calls the dialog's show method on the test thread. The
 * answering thread checks Window.getWindows every 50 ms for up to 20 seconds. On the event
 * dispatch thread it then may type into the first text field and presses a labelled button, Enter,
 * F12 or the window close. The static fields last and failure pass the answered dialog and any
 * error back to the test. The mains of the dialog classes run in a child JVM, where main starts
 * the same answering thread before calling them.
 */
package tests.ou.dialog;

import ou.dialog.*;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import ou.OUDialog;
import ou.OUFileChooser;
import tests.ou.bsh.WorkspaceJobs;

public class DialogsTest {

    // a dialog nobody answers would block for ever
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /** The last dialog answered and what went wrong while answering it. */
    private static volatile Dialog last;
    /**
     * Both fields are written on the answering thread and read on the test thread once ask has
     * joined it.
     */
    private static volatile Throwable failure;

    @After
    public void closeDialogs() throws Exception {
        // Every window is disposed on the event dispatch thread, including any dialog left showing
        // by a failed answer, so the next test starts with none.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    /**
     * Answers the next dialog titled title from another thread, once it shows: types text into
     * its field (if not null), then presses the button labelled button, Enter in the field, F12,
     * or closes the window when button is null.
     */
    private static Thread answer(String title, String text, String button) {
        // Cleared before the thread starts, so a result left over from an earlier ask cannot be
        // mistaken for this one.
        last = null;
        failure = null;
        Thread t = new Thread(() -> {
            try {
                Dialog d = null;
                // The assertion throws after 20 seconds, and the catch below records it as
                // failure. If several windows match, the last one in getWindows order is kept.
                for (long end = System.currentTimeMillis() + 20000; d == null; Thread.sleep(50)) {
                    assertTrue("no dialog " + title, System.currentTimeMillis() < end);
                    for (Window w : Window.getWindows())
                        if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
                            d = (Dialog) w;
                }
                Dialog dialog = last = d;
                // Components are touched only on the event dispatch thread; an exception thrown
                // there comes back wrapped by invokeAndWait and reaches the catch.
                SwingUtilities.invokeAndWait(() -> {
                    // With a null text, find takes the first JTextField in depth-first order.
                    JTextField f = find(dialog, JTextField.class, null);
                    if (text != null)
                        f.setText(text);
                    if (button == null)
                        dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
                    else if (button.equals("Enter"))
                        f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
                    else if (button.equals("F12")) {
                        // F12 is sent as a key press to the first button, so a binding on that
                        // button or one of its ancestors decides what it does.
                        AbstractButton ok = find(dialog, AbstractButton.class, null);
                        ok.dispatchEvent(new KeyEvent(ok, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED));
                    }
                    else
                        find(dialog, AbstractButton.class, button).doClick();
                });
            } catch (Throwable e) {
                // Showing dialogs are disposed here so that show on the test thread can return
                // rather than block until the 60-second Timeout.
                failure = e;
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing())
                        w.dispose();
            }
        });
        t.start();
        return t;
    }

    /** Shows a dialog by show and answers it as answer does; gives show's result. */
    private static <T> T ask(String title, String text, String button, Callable<T> show) throws Exception {
        Thread t = answer(title, text, button);
        // The answerer is already polling before show runs, so a show call that blocks until its
        // dialog is answered still returns.
        T result = show.call();
        // Joining before failure is read ensures the answering thread has finished writing it.
        t.join();
        if (failure != null)
            throw new AssertionError("answering failed", failure);
        return result;
    }

    /** The first component of the type (with the text, if not null) in c, depth first. */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        // The lambda casts to AbstractButton only when text is not null, so searches for other
        // types must pass null.
        return WorkspaceJobs.find(c, type, k -> text == null || text.equals(((AbstractButton) k).getText()));
    }

    /** All the text the last dialog shows in its text areas. */
    private static String shown(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component k : c.getComponents()) {
            // Text fields are skipped, so the typed answer never shows up. Each text area adds its
            // text plus '/', for example "Disk low/42/" for a message and a number.
            if (k instanceof JTextComponent && !(k instanceof JTextField))
                sb.append(((JTextComponent) k).getText()).append('/');
            if (k instanceof Container)
                sb.append(shown((Container) k));
        }
        return sb.toString();
    }

    @Test
    public void ouDialogAlertConfirmAndRequest() throws Exception {
        ask("Alert", null, "OK", () -> { OUDialog.alert("Hello there"); return null; });
        assertEquals("Hello there/", shown(last));
        // F12 closes it too
        ask("Alert", null, "F12", () -> { OUDialog.alert("Hello there"); return null; });

        // F12 and closing the window must both give false, the same as No.
        assertFalse(ask("Confirm", null, "No", () -> OUDialog.confirm("Sure?")));
        assertTrue(ask("Confirm", null, "Yes", () -> OUDialog.confirm("Sure?")));
        // F12 is No, whatever the dialog before recorded
        assertFalse(ask("Confirm", null, "F12", () -> OUDialog.confirm("Sure?")));
        // closing the window is No
        assertFalse(ask("Confirm", null, null, () -> OUDialog.confirm("Sure?")));

        assertEquals("Bob", ask("Input answer", "Bob", "OK", () -> OUDialog.request("Name?")));
        assertEquals("Name?/", shown(last));
        assertNull(ask("Input answer", "Bob", "Cancel", () -> OUDialog.request("Name?")));
        // Enter in the field accepts the initial answer
        assertEquals("Ann", ask("Input answer", null, "Enter", () -> OUDialog.request("Name?", "Ann")));
        assertNull(ask("Input answer", null, "F12", () -> OUDialog.request("Name?", "Ann")));
        assertNull(ask("Input answer", null, null, () -> OUDialog.request("Name?", "Ann")));
    }

    @Test
    public void messageDialogShowsBothMessagesAndItsIcon() throws Exception {
        // The number 42 is shown as a second text after the message, and WARNING selects the look
        // and feel's warning icon.
        ask("Note", null, "OK", () -> { MessageDialog.display(MessageDialog.WARNING, "Note", "Disk low", 42); return null; });
        assertEquals("Disk low/42/", shown(last));
        assertSame(UIManager.getIcon("OptionPane.warningIcon"), find(last, JLabel.class, null).getIcon());

        ask("Note", null, null, () -> { MessageDialog.display("Note", 7); return null; });
        assertEquals("7/", shown(last));
        assertSame(UIManager.getIcon("OptionPane.informationIcon"), find(last, JLabel.class, null).getIcon());
    }

    @Test
    public void confirmDialogAnswers() throws Exception {
        assertTrue(ask("Q", null, "OK", () -> ConfirmDialog.display("Q", "Go on?")));
        assertEquals("Go on?/", shown(last));
        assertFalse(ask("Q", null, "Cancel", () -> ConfirmDialog.display("Q", "Go on?")));
        assertTrue(ask("Q", null, "Yes", () -> ConfirmDialog.display("Q", "Go on?", false)));
        assertFalse(ask("Q", null, null, () -> ConfirmDialog.display("Q", "Go on?", true)));
    }

    @Test
    public void yesNoCancelDialogAnswers() throws Exception {
        // Yes gives 1 and Cancel 0. With the labels {"All", "Selected"}, pressing Selected gives
        // 2.
        assertEquals(1, (int) ask("Q", null, "Yes", () -> YesNoCancelDialog.display("Q", "Save?")));
        assertEquals(0, (int) ask("Q", null, "Cancel", () -> YesNoCancelDialog.display("Q", "Save?")));
        String[] labels = {"All", "Selected"};
        assertEquals(2, (int) ask("Q", null, "Selected", () -> YesNoCancelDialog.display("Q", "Which?", labels)));
        // The mnemonic is expected to be the label's first letter.
        assertEquals('S', find(last, AbstractButton.class, "Selected").getMnemonic());
        assertEquals(0, (int) ask("Q", null, null, () -> YesNoCancelDialog.display("Q", "Which?", labels)));
    }

    /** Runs a dialog's main in its own JVM (it calls System.exit), answered by button. */
    private static String runMain(Class<?> c, String title, String button) throws Exception {
        // The child JVM uses the same java.home and classpath, with this class as main and the
        // dialog class, title and button as arguments. Stderr is merged into stdout, so the output
        // holds everything the child printed.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), DialogsTest.class.getName(), c.getName(), title, button)
                .redirectErrorStream(true).start();
        // Forty seconds stays inside the test's 60-second Timeout.
        assertTrue(c + " did not exit", p.waitFor(40, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        // The child's output is the assertion message, so a stack trace from the child shows up
        // when its exit code is not 0.
        assertEquals(out, 0, p.exitValue());
        return out.trim();
    }

    public static void main(String[] args) throws Exception {
        answer(args[1], null, args[2]);
        // The cast to Object passes the empty array as the single argument, rather than as varargs
        // with no elements.
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    }

    @Test
    public void mainsShowTheirDialogAndPrintTheAnswer() throws Exception {
        // Trimmed output: nothing for the message, "true" for OK on the confirm dialog, and "2"
        // for the second custom label.
        assertEquals("", runMain(MessageDialog.class, "Message", "OK"));
        assertEquals("true", runMain(ConfirmDialog.class, "Question?", "OK"));
        assertEquals("2", runMain(YesNoCancelDialog.class, "Question?", "Selected"));
    }

    @Test
    public void fileChooserGivesTheChosenFileOrNull() throws Exception {
        // The canonical path keeps the comparisons below from being thrown off by links in the
        // temporary folder's path.
        File dir = Files.createTempDirectory("chooser").toFile().getCanonicalFile();
        File f = new File(dir, "a.txt");
        f.createNewFile();
        // The chooser opens in dir, so the typed "a.txt" resolves to f.
        OUFileChooser.setPath(dir.getPath());
        // the name typed is taken in the folder the chooser opened in
        assertEquals(f.getAbsolutePath(), ask("Select file", "a.txt", "OK", OUFileChooser::getFilename));
        assertNull(ask("Select file", null, "Cancel", OUFileChooser::getFilename));

        // a plain name is taken in the folder, without a dialog
        assertEquals(new File(dir, "data.txt").getAbsolutePath(), OUFileChooser.getFilename("data.txt"));
        // A name containing a space or a path separator gives null, and no dialog is shown.
        assertNull(OUFileChooser.getFilename("my file.txt"));
        assertNull(OUFileChooser.getFilename("sub/data.txt"));
    }
}
