/*
 * Runs the shared WorkspaceJobs tests on OUWorkspace with its compiling interpreter, and adds
 * tests for menu-key shortcuts, the host's switch over execution, and F12 in an OUDialog. The
 * tests work on the inherited workspace ws and its code, display and vars panes. They fire keys at
 * the root pane and poll with waitFor.
 */
package tests.ou.bsh;

import ou.bsh.*;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.Test;

/** The workspace jobs on the compiling interpreter, through ou.bsh.OUWorkspace as a host uses it. */
public class DynamicWorkspaceTest extends WorkspaceJobs {

	@Override
	JFrame create(File dir, boolean bj) {
		return new OUWorkspace(dir, dir.getName(), bj, "");
	}

	@Override
	void evaluate(String statement) {
		((OUWorkspace) ws).evaluateInInterpreter(statement);
	}

	@Override
	boolean compiling() {
		return true;
	}

	@Test
	public void menuKeyMovesBetweenPanesAndSizesTheFont() {
		// The platform's menu modifier, so the shortcuts match what a user presses on that system.
		int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		fire(ws.getRootPane(), KeyEvent.VK_D, menuKey);
		waitFor("focus in the Display Pane", display::isFocusOwner);
		fire(ws.getRootPane(), KeyEvent.VK_V, menuKey);
		waitFor("focus in the Variables pane", vars::isFocusOwner);
		fire(ws.getRootPane(), KeyEvent.VK_C, menuKey);
		waitFor("focus in the Code Pane", code::isFocusOwner);

		fire(ws.getRootPane(), KeyEvent.VK_EQUALS, menuKey);
		// 17 after one increase and 15 after two decreases shows that each press moves the size by
		// 1, and that all three panes change together.
		assertEquals(17, size(code));
		fire(ws.getRootPane(), KeyEvent.VK_MINUS, menuKey);
		fire(ws.getRootPane(), KeyEvent.VK_MINUS, menuKey);
		assertEquals(15, size(display));
		assertEquals(15, size(vars));
		// The size stays within 8 to 40.
		for (int i = 0; i < 40; i++)
			fire(ws.getRootPane(), KeyEvent.VK_EQUALS, menuKey);
		assertEquals(40, size(code));
		for (int i = 0; i < 40; i++)
			fire(ws.getRootPane(), KeyEvent.VK_MINUS, menuKey);
		assertEquals(8, size(code));
	}

	@Test
	public void hostCanForbidExecution() {
		edt(() -> ((OUWorkspace) ws).allowWorkspaceExecution(false));
		run("System.out.println(\"ran\");");
		// A forbidden run answers with an OK dialog and prints nothing. Allowing execution again
		// lets the same code print.
		assertEquals("Error: Uncompiled source code", answer("OK"));
		assertEquals("", onEdt(display::getText));
		edt(() -> ((OUWorkspace) ws).allowWorkspaceExecution(true));
		run("System.out.println(\"ran\");");
		waitShown("ran");
	}

	@Test
	public void f12InAnOUDialogClosesItAndEndsTheRun() {
		run("String nm = OUDialog.request(\"name?\");");
		JDialog d = (JDialog) waitWindow("the request", w -> w.getClass().getName().equals("ou.OUDialog"));
		fire(d.getRootPane(), KeyEvent.VK_F12, 0);
		// Once the dialog closes, the next run must execute, which only happens if F12 also ended
		// the waiting run.
		waitFor("the request closed", () -> !d.isShowing());
		// Were the run still going, Execute Selected would keep asking to stop it and run() fail.
		run("System.out.println(\"next\");");
		waitShown("next");
	}

	/** The font size, read once the pending key actions have run. */
	static int size(Component c) {
		return onEdt(() -> c.getFont().getSize());
	}
}
