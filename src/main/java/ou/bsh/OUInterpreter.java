/*
 * Hides the choice of interpreter behind one class: each constructor picks a back end once, bsh or
 * dynamic, and every later method logs through the shared logger and then passes the call to that
 * back end. The logger must exist before the back end is built, because the back end receives it.
 * Output streams, evaluation, variable access and class loading all go to the same back end.
 */
package ou.bsh;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * <p>This class is used in order to distance the rest of the project
 * from the particular interpreter implementation.</p>
 */
public class OUInterpreter {
    /**
     * Selects the back end at construction; useDynamic ignores any file, package or full argument
     * the constructor receives.
     */
    public enum WhichInterpreter {
	useBsh,
	useDynamic
    }

    private OUInterpreter_base interpreter;
    private OUInterpreterLogger logger;
    
    // allows multiple call types without breaking anything
    private void setUpLogger(OUInterpreterLogger logger) {
	// A null logger is replaced with one whose writer is cleared, so every logging call in this
	// class does nothing and needs no null check.
	if (logger == null) {
	    this.logger = new OUInterpreterLogger(); // default logger
	    this.logger.disableLogging();
	} else
	    this.logger = logger;
    }

    public OUInterpreter(WhichInterpreter which, OUInterpreterLogger useLogger) {
        this.setUpLogger(useLogger);
        logger.printf("[init OUInterpreter()]");
        
        // Any value other than useBsh, including null, falls through to the dynamic back end.
        if (which == WhichInterpreter.useBsh)
            this.interpreter = new OUInterpreter_bsh(logger);
        else // which == WhichInterpreter.useDynamic
            this.interpreter = new OUInterpreter_dynamic(logger);
    }
    
    public OUInterpreter(WhichInterpreter which, File f, OUInterpreterLogger useLogger) {
        this.setUpLogger(useLogger);
        logger.printf("[init OUInterpreter(File f)]");
        
        if (which == WhichInterpreter.useBsh)
            this.interpreter = new OUInterpreter_bsh(f, logger);
        else // which == WhichInterpreter.useDynamic
            this.interpreter = new OUInterpreter_dynamic(logger);
    }

    public OUInterpreter(WhichInterpreter which, File f, boolean namedPackage, OUInterpreterLogger useLogger) {
        this.setUpLogger(useLogger);
        logger.printf("[init OUInterpreter(File f, boolean namedPackage)]");
        
        if (which == WhichInterpreter.useBsh)
            this.interpreter = new OUInterpreter_bsh(f, namedPackage, logger);
        else // which == WhichInterpreter.useDynamic
            this.interpreter = new OUInterpreter_dynamic(logger);
    }
    
    public OUInterpreter(WhichInterpreter which, boolean full, OUInterpreterLogger useLogger) {
        this.setUpLogger(useLogger);
        logger.printf("[init OUInterpreter(boolean full)] %b", full);
        
        if (which == WhichInterpreter.useBsh)
            this.interpreter = new OUInterpreter_bsh(full, logger);
        else // which == WhichInterpreter.useDynamic
            this.interpreter = new OUInterpreter_dynamic(logger);
    }
    
    public void setInterpreterStrictJava(boolean b) {	
        logger.printf("[setInterpreterStrictJava] %b", b);
        interpreter.setInterpreterStrictJava(b);
    }
    
    public PrintStream getOut() {
	logger.printf("[getOut]");
        return interpreter.getOut();
    }

    public void setOut(PrintStream out) {
	logger.printf("[setOut]");
        interpreter.setOut(out);
    }
    
    public PrintStream getErr() {
	logger.printf("[getErr]");
        return interpreter.getErr();
    }
    
    public void setErr(PrintStream err) {
	logger.printf("[setErr]\n");
        interpreter.setErr(err);
    }
    
    /**
     * The statements are logged first, along with a couple of caller frames, so the log shows what
     * ran even if evaluation throws OUError.
     */
    public Object eval(String statements) throws OUError {
	logger.printf("[eval] %s\n", statements);
	logger.printStacktrace();
        return interpreter.eval(statements);
    }
    
    public Object get(String name) throws OUError {
        // The value is fetched before logging so that the log records the result; an OUError from
        // the back end skips the log entry.
        Object o = interpreter.get(name);
        logger.logValue("[get]", name, o);
        return o;
    }

    public String[] getVariableNames() {
	logger.printf("[getVariableNames]\n");
        return interpreter.getVariableNames();
    }
    
    public Object getVariableImpl(String name, boolean recurse) {
	logger.printf("[getVariableImpl] %s\n", name);
        return interpreter.getVariableImpl(name, recurse);
    }
 
    public void set(String name, Object value) throws OUError {
        logger.logValue("[set]", name, value);
        // Logs which back end instance is in use, which helps when several wrappers are alive at
        // once.
        logger.printf("interpreter is %s\n", interpreter);
        interpreter.set(name,value);
    }
          
    public void unset(String name) throws OUError {
	logger.printf("[unset] %s\n", name);
        interpreter.unset(name);
    }
    
    public Class<?> loadProjectClass(String name, String projectDirectory) {
	logger.printf("[loadProjectClass] %s\n", name);
        return interpreter.loadProjectClass(name, projectDirectory);
    }
    
    /**
     * Loads the named class from the given stream via the underlying interpreter.
     *
     * @param name the name of the class to load
     * @param contents the stream supplying the class
     * @return the loaded class
     */
    public Class<?> loadJarClass(String name, InputStream contents) {
        logger.printf("[loadJarClass] %s\n", name);
        return interpreter.loadJarClass(name, contents);
    }


}
