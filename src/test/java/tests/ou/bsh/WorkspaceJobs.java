package tests.ou.bsh;

import ou.bsh.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ou.inspector.Inspector;
import ou.text.DisplayAccessibleTextArea;

/**
 * The workspace jobs, driven through the menus as a user does. Each subclass builds the workspace
 * on one interpreter; the same tests run on both.
 */
public abstract class WorkspaceJobs {

	static final PrintStream OUT = System.out, ERR = System.err;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;
	JFrame ws;
	JTextArea code;
	DisplayAccessibleTextArea display;
	JList<?> vars;

	/** Builds the workspace on a project folder, as a host does. */
	abstract JFrame create(File dir, boolean bj);

	/** The host's evaluateInInterpreter. */
	abstract void evaluate(String statement);

	abstract boolean compiling();

	@Before
	public void open() throws Exception {
		dir = tmp.newFolder("proj");
		reopen(false);
	}

	@After
	public void close() {
		// Every window goes, also dialogs left by a failing test, so nothing stays blocked.
		edt(() -> {
			Inspector.closeAllInspectors();
			for (Window w : Window.getWindows())
				w.dispose();
		});
		System.setOut(OUT);
		System.setErr(ERR);
	}

	void reopen(boolean bj) {
		edt(() -> {
			if (ws != null)
				ws.dispose();
			ws = create(dir, bj);
		});
		code = find(ws.getContentPane(), JTextArea.class, c -> true);
		display = find(ws.getContentPane(), DisplayAccessibleTextArea.class, c -> true);
		vars = find(ws.getContentPane(), OUScrollingList.class, c -> true).getList();
	}

	// Execute Selected

	@Test
	public void executeSelectedShowsOutputAndValueAndKeepsVariables() {
		run("int x = 5;\nSystem.out.println(\"hi \" + x);\nx = x + 1;");
		waitShown("hi 5\n6\n");
		run("x = x * 10;");
		waitShown("60");
		edt(() -> code.select(0, 0));
		menu("Execute Selected");
		assertEquals("Warning", answer("OK")); // nothing selected
	}

	@Test
	public void commentsAreLeftOutOfTheRun() {
		run("int a = 1; // one\n// two\n/* three\n */ a = a + 1;");
		waitShown("2");
		// Slashes in a string are no comment.
		run("String u = \"http://x\"; // web\nSystem.out.println(u + \"//y\");");
		waitShown("http://x//y");
	}

	@Test
	public void errorsNameTheSnippetLine() {
		run("int y = 3;\nint z = ;");
		waitShown("line 2");
		run("int k = 1;\nInteger.parseInt(\"abc\");");
		waitShown("NumberFormatException");
		waitShown("For input string: \"abc\"");
		waitShown(compiling() ? "(OUWorkspace:2)" : "line 2");
	}

	@Test
	public void showResultsOffPrintsNoValue() {
		JCheckBox results = find(ws.getContentPane(), JCheckBox.class, c -> true);
		edt(results::doClick);
		run("int q = 3;\nq = q * 7;\nSystem.out.println(\"off\");");
		waitFor("q in the Variables pane", () -> vars().contains("q"));
		// Switched back on (the compiling workspace also has a menu item for it), its value shows
		// and the earlier one did not.
		if (compiling())
			menu("Show Results (on/off)");
		else
			edt(results::doClick);
		run("q = q + 1;");
		waitShown("22");
		assertFalse(display.getText(), display.getText().contains("21"));
	}

	// Variables pane

	@Test
	public void variablesListedOnceSortedAndOpenInspectors() {
		run("int b = 1;\nString a = \"s\";\nint[] c = {1, 2};");
		waitFor("a, b, c", () -> vars().size() == 3);
		run("b = 2;\na = \"t\";");
		waitShown("t");
		assertEquals(Arrays.asList("a", "b", "c"), vars());
		// Enter on a row, then a double click on another, each open an inspector.
		edt(() -> {
			vars.setSelectedValue("a", false);
			vars.dispatchEvent(new KeyEvent(vars, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		});
		waitFor("an inspector on a", () -> inspector("a") != null);
		edt(() -> {
			vars.setSelectedValue("c", false);
			Rectangle r = vars.getCellBounds(2, 2);
			vars.dispatchEvent(new MouseEvent(vars, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
		});
		waitFor("an inspector on c", () -> inspector("c") != null);
	}

	// File

	@Test
	public void saveAsSaveAndOpenInsertOrReplace() throws Exception {
		edt(() -> code.setText("int a = 1;\n"));
		menu("Save As");
		choose(new File(dir, "prog"));
		File prog = new File(dir, "prog.txt");
		waitFor("prog.txt", () -> prog.exists() && read(prog).equals("int a = 1;\n"));
		edt(() -> code.setText("int a = 2;\n"));
		menu("Save");
		assertEquals("File Saved", answer("OK"));
		assertEquals("int a = 2;\n", read(prog));

		edt(() -> code.setText("// top\n"));
		menu("Open");
		answer("Insert");
		choose(prog);
		waitFor("the file inserted", () -> text().equals("// top\nint a = 2;\n"));
		menu("Open");
		answer("Replace");
		answer("No"); // the inserted file changed the code: not saved
		choose(prog);
		waitFor("the file alone", () -> text().equals("int a = 2;\n"));
	}

	@Test
	public void exitOffersToSaveChangedCode() throws Exception {
		reopen(true);
		edt(() -> code.setText("int e = 1;"));
		type(' ');
		menu("Exit");
		answer("Cancel");
		assertTrue(onEdt(ws::isDisplayable));
		// A save that fails keeps the workspace open.
		menu("Exit");
		answer("Yes");
		choose(new File(dir, "none/exit"));
		if (!compiling())
			assertEquals("Error: file not saved", answer("OK"));
		edt(() -> { });
		assertTrue(onEdt(ws::isDisplayable));
		menu("Exit");
		answer("Yes");
		choose(new File(dir, "exit"));
		waitFor("the workspace closed", () -> !ws.isDisplayable());
		assertEquals("int e = 1; ", read(new File(dir, "exit.txt")));

		// Code pasted, from the Edit menu or with its key, is a change too.
		for (boolean key : new boolean[] { false, true }) {
			reopen(true);
			edt(() -> {
				code.setText("int p = 1;");
				code.selectAll();
				code.cut();
			});
			if (key) {
				focus(code);
				ctrl(KeyEvent.VK_V);
			} else
				menu("Paste");
			menu("Exit");
			answer("Cancel");
			assertEquals("int p = 1;", text());
		}
	}

	// Edit

	@Test
	public void editMenu() {
		edt(() -> {
			code.setText("abc def");
			code.select(4, 7);
		});
		menu("Copy");
		edt(() -> code.setCaretPosition(7));
		menu("Paste");
		assertEquals("abc defdef", text());
		menu("Select All");
		assertEquals("abc defdef", onEdt(code::getSelectedText));
		menu("Cut");
		assertEquals("", text());
		menu("Paste");
		assertEquals("abc defdef", text());
		menu("Undo");
		assertEquals("Edit > Undo", "", text());
		menu("Redo");
		assertEquals("Edit > Redo", "abc defdef", text());
		edt(() -> code.setText(""));
		menu("System.out.println(...);");
		assertEquals("System.out.println();\n", text());
		assertEquals(19, (int) onEdt(code::getCaretPosition));
	}

	@Test
	public void ctrlZUndoesOneEdit() {
		edt(() -> "abc".chars().forEach(c -> code.append("" + (char) c))); // three edits
		// Focus leaves the Code Pane and comes back, as after a click elsewhere.
		focus(display);
		focus(code);
		ctrl(KeyEvent.VK_Z);
		assertEquals("ab", text());
	}

	// Action

	@Test
	public void clearPanesAndRestoreFromBackup() throws Exception {
		String snippet = "int r = 4;\nr = r + 1;";
		run(snippet);
		waitShown("5");
		assertEquals(snippet, read(new File(dir, "backup.txt")));
		menu("Clear Display Pane");
		assertEquals("", onEdt(display::getText));
		menu("Clear Code Pane");
		assertEquals("", text());
		menu("Restore Code Pane");
		assertEquals(snippet, text());
		// Changed code is not cleared without asking.
		type(' ');
		menu("Clear Code Pane");
		answer("Cancel");
		assertEquals(snippet + " ", text());
	}

	@Test
	public void resetKeepsOrClearsCodeAndDropsVariables() {
		run("int v = 1;");
		waitFor("v", () -> vars().contains("v"));
		menu("Reset OUWorkspace");
		answer("No"); // do not clear the code pane
		waitFor("no variables", () -> vars().isEmpty());
		assertEquals("int v = 1;", text());
		assertEquals("", onEdt(display::getText));
		// Only the new variable comes back: the interpreter forgot v.
		run("int w = 2;");
		waitFor("w", () -> vars().contains("w"));
		assertEquals(Arrays.asList("w"), vars());
		menu("Reset OUWorkspace");
		answer("Yes");
		answer("OK");
		waitFor("an empty code pane", () -> text().isEmpty());
		assertTrue(vars().isEmpty());
	}

	// F12

	@Test
	public void f12StopsARunningExecution() {
		run("System.out.println(\"warm\");");
		waitShown("warm");
		// The loops, one printing, run once the snippet's class, or BeanShell's while statement, is
		// on a stack; stopped, their thread ends.
		for (String loop : new String[] { "while (true) { }", "while (System.out != null) System.out.println(\"loop\");" }) {
			run(loop);
			waitFor("the endless loop", () -> looping());
			fire(ws.getRootPane(), KeyEvent.VK_F12, 0);
			assertTrue(answer("OK").startsWith("Warning"));
			if (!compiling()) // BeanShell resets too and says so
				assertTrue(answer("OK").endsWith("Reset"));
			waitFor("the loop's thread ended", () -> !looping());
		}
		run("System.out.println(\"after\");");
		waitShown("after");
	}

	static boolean looping() {
		return Thread.getAllStackTraces().values().stream().anyMatch(
				s -> Arrays.stream(s).anyMatch(f -> f.getClassName().contains("MyClass") || f.getClassName().endsWith("BSHWhileStatement")));
	}

	// Calls a host makes

	@Test
	public void hostCalls() {
		OUWorkspaceInterface host = (OUWorkspaceInterface) ws;
		evaluate("int h = 2;");
		waitFor("h", () -> vars().contains("h"));
		edt(() -> display.setText("text"));
		edt(() -> host.resetOnCompileOUWorkspace(true));
		assertTrue(vars().isEmpty());
		assertEquals("", onEdt(display::getText));

		SwingUtilities.invokeLater(() -> create(dir, false));
		assertTrue(answer("OK").contains("Only One"));

		reopen(true);
		edt(((OUWorkspaceInterface) ws)::definitelyCloseOUWorkspace);
		assertFalse(ws.isDisplayable());
	}

	@Test
	public void opensOnAFolderThatCannotBeListed() {
		edt(() -> {
			ws.dispose();
			ws = create(new File(dir, "gone"), true);
		});
		assertTrue(onEdt(ws::isDisplayable));
	}

	// Helpers

	void run(String snippet) {
		edt(() -> {
			display.setText("");
			code.setText(snippet);
			code.selectAll();
		});
		menu("Execute Selected");
		// The last run may still be finishing; then the workspace asks whether to stop it: no, retry.
		for (int i = 0; onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(
				w -> w.isShowing() && w instanceof Dialog && "OUWorkspace is busy".equals(((Dialog) w).getTitle()))); i++) {
			assertTrue("the last run does not end", i < 100);
			answer("No");
			sleep(100);
			menu("Execute Selected");
		}
	}

	void waitShown(String s) {
		waitFor("\"" + s + "\" in the Display Pane", () -> display.getText().contains(s));
	}

	void waitFor(String what, BooleanSupplier ok) {
		long end = System.currentTimeMillis() + 20000;
		while (!ok.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + "; Display Pane: " + display.getText());
			sleep(50);
		}
	}

	String text() {
		return onEdt(code::getText);
	}

	List<Object> vars() {
		return onEdt(() -> {
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < vars.getModel().getSize(); i++)
				l.add(vars.getModel().getElementAt(i));
			return l;
		});
	}

	/** Picks a menu item later, so the test thread is free to answer its dialogs. */
	void menu(String text) {
		JMenuItem item = onEdt(() -> {
			JMenuBar bar = ws.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenu m = bar.getMenu(i);
				for (int j = 0; j < m.getItemCount(); j++) {
					String t = m.getItem(j).getText();
					// Undo and Redo take the name of the edit, e.g. "Undo addition".
					if (t.equals(text) || t.startsWith(text + " ") && text.endsWith("do"))
						return m.getItem(j);
				}
			}
			return null;
		});
		assertNotNull("no menu item " + text, item);
		SwingUtilities.invokeLater(item::doClick);
		edt(() -> { }); // let the click run unless it blocks in a dialog
	}

	/** Types a key into the code pane, as the key events of a user do. */
	void type(char c) {
		edt(() -> {
			code.dispatchEvent(new KeyEvent(code, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			code.dispatchEvent(new KeyEvent(code, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
		});
	}

	/** Presses and releases Ctrl with a key in the focused code pane, as a user does. */
	void ctrl(int key) {
		EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
			q.postEvent(new KeyEvent(code, id, 0, InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED));
		edt(() -> { });
	}

	void focus(Component c) {
		edt(c::requestFocusInWindow);
		waitFor("focus in " + c.getAccessibleContext().getAccessibleName(), c::isFocusOwner);
	}

	/** Fires, later, the root pane's action for a key. */
	static void fire(JRootPane root, int key, int modifiers) {
		Object name = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(key, modifiers));
		assertNotNull("no binding for key " + key, name);
		SwingUtilities.invokeLater(() -> root.getActionMap().get(name).actionPerformed(new ActionEvent(root, 0, name.toString())));
	}

	/** Waits for a dialog with a button labelled label, presses it and gives the dialog's title. */
	static String answer(String label) {
		Object[] found = new Object[2];
		waitWindow("a dialog with " + label, w -> {
			found[0] = find(w, AbstractButton.class, b -> label.equals(b.getText()));
			found[1] = w instanceof Dialog ? ((Dialog) w).getTitle() : null;
			return found[0] != null && found[1] != null;
		});
		SwingUtilities.invokeLater(((AbstractButton) found[0])::doClick);
		return (String) found[1];
	}

	/** Answers the showing file chooser with a file. */
	static void choose(File f) {
		JFileChooser[] fc = new JFileChooser[1];
		waitWindow("a file chooser", w -> (fc[0] = find(w, JFileChooser.class, c -> true)) != null);
		SwingUtilities.invokeLater(() -> {
			fc[0].setSelectedFile(f);
			fc[0].approveSelection();
		});
	}

	/** The inspector window on a variable; BeanShell loads its own copy of the class, so by name. */
	static Frame inspector(String var) {
		return onEdt(() -> {
			for (Frame f : Frame.getFrames())
				if (f.getClass().getName().equals(Inspector.class.getName()) && f.isShowing() && f.getTitle().endsWith(": " + var))
					return f;
			return null;
		});
	}

	/** Waits for a showing window that passes p and gives it. */
	static Window waitWindow(String what, Predicate<Window> p) {
		long end = System.currentTimeMillis() + 20000;
		Window w;
		while ((w = onEdt(() -> Arrays.stream(Window.getWindows()).filter(x -> x.isShowing() && p.test(x)).findFirst().orElse(null))) == null) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(50);
		}
		return w;
	}

	public static <T> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && p.test(type.cast(x)))
				return type.cast(x);
			if (x instanceof Container) {
				T t = find((Container) x, type, p);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return null;
		}
	}

	public static void edt(Runnable r) {
		onEdt(() -> {
			r.run();
			return null;
		});
	}

	static <T> T onEdt(Callable<T> c) {
		try {
			if (SwingUtilities.isEventDispatchThread())
				return c.call();
			Object[] r = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					r[0] = c.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			@SuppressWarnings("unchecked")
			T t = (T) r[0];
			return t;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
