/*
 * Runs the WorkspaceJobs tests on OUWorkspace_bsh, reaching its protected evaluator by reflection,
 * and marks it as not compiling.
 */
package tests.ou.bsh;

import ou.bsh.*;

import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JFrame;

/** The workspace jobs on the BeanShell interpreter. */
public class BshWorkspaceTest extends WorkspaceJobs {

	@Override
	JFrame create(File dir, boolean bj) {
		return new OUWorkspace_bsh(dir, dir.getName(), bj, "");
	}

	@Override
	void evaluate(String statement) {
		// evaluateInInterpreter is protected on this workspace
		try {
			// getDeclaredMethod finds only methods declared on OUWorkspace_bsh itself. Any
			// reflective failure fails the test.
			Method m = OUWorkspace_bsh.class.getDeclaredMethod("evaluateInInterpreter", String.class);
			m.setAccessible(true);
			m.invoke(ws, statement);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	boolean compiling() {
		return false;
	}
}
