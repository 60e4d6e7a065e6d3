/*
 * Operations that each interpreter back end supplies; OUInterpreter holds one implementation and
 * forwards its calls to it.
 */
package ou.bsh;

import java.io.InputStream;
import java.io.PrintStream;

public interface OUInterpreter_base {
        void setInterpreterStrictJava(boolean b);
        
        
        PrintStream getOut();
	void setOut(PrintStream out);        

        PrintStream getErr();
	void setErr(PrintStream err);
        
	Object eval(String statements) throws OUError;
        /**
         * The wrapper never calls this two-argument form; it exposes only eval(String).
         */
        Object eval(String statements, boolean wantResult) throws OUError;
        Object get(String name) throws OUError;
        String[] getVariableNames();
	Object getVariableImpl(String name, boolean recurse);
	void set(String name, Object value) throws OUError; 
        void unset(String name) throws OUError;
        
	Class<?> loadProjectClass(String name, String projectDirectory);
	Class<?> loadJarClass(String name, InputStream contents);
        
}
