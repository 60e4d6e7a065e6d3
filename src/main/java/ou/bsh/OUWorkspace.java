/*
 * Forwards each constructor's arguments and each evaluateInInterpreter call unchanged to
 * OUWorkspace_dynamic, adding no state of its own.
 */
package ou.bsh;

import java.io.File;

public class OUWorkspace extends OUWorkspace_dynamic {

	public OUWorkspace(String ouJar, OUInterpreterLogger logger) {
		super(ouJar, logger);
	}

	/**
	 * Package-private, so only code in ou.bsh can use this constructor.
	 */
	OUWorkspace(String projectName, String ouJar) {
		super(projectName, ouJar);
	}
	
	public OUWorkspace(File cwd, String projectName,	boolean bj, String ouJar) {
		super(cwd, projectName, bj, ouJar);
	}
	
	public OUWorkspace(File cwd, String projectName, boolean bj, String namedPackage, String ouJar) {
		super(cwd, projectName, bj, namedPackage, ouJar);
	}
	
	@Override
	public void evaluateInInterpreter(String statement) {
		super.evaluateInInterpreter(statement);
	}
}
