package ou.bsh;

import java.io.File;

import javax.swing.JFrame;

/** The workspace jobs on the BeanShell interpreter. */
public class BshWorkspaceTest extends WorkspaceJobs {

	@Override
	JFrame create(File dir, boolean bj) {
		return new OUWorkspace_bsh(dir, dir.getName(), bj, "");
	}

	@Override
	void evaluate(String statement) {
		((OUWorkspace_bsh) ws).evaluateInInterpreter(statement);
	}

	@Override
	boolean compiling() {
		return false;
	}
}
