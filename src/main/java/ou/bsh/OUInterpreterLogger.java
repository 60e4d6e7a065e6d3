/*
 * Writes timestamped trace lines to a PrintWriter, which is standard error by default or a file.
 * Clearing the writer turns every method into a no-op, and the interpreter wrapper relies on this
 * to switch logging off.
 */
package ou.bsh;

import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OUInterpreterLogger {
    
    private PrintWriter logfile;
    private SimpleDateFormat date_formatter;
    /**
     * When false, logValue records only the class of a value and not its text.
     */
    private boolean logValues;

    public OUInterpreterLogger() {	
        date_formatter = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
	logValues = true;
	
	logfile = new PrintWriter(System.err);
    }
    
    public OUInterpreterLogger(File logTo) {
        date_formatter = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
        logValues = true;
          
	// If the path cannot be resolved or the file cannot be opened, the writer stays null and
	// logging is silently off.
	try {
            System.out.println(logTo.getCanonicalPath());
            logfile = new PrintWriter(logTo);
            Date t = new Date(System.currentTimeMillis());
            this.println(DateFormat.getInstance().format(t));
        } catch (Exception e) {
            logfile = null;
        }
    }

    // turns whole thing into a null op.
    public void disableLogging() {
	logfile = null;
    }
    
    public void setVariableLogging(boolean toWhat) {
	logValues = toWhat;
    }
    
    // Essentially a C formatted string.
    public void printf(String format, Object... args) {
	if (logfile == null) return;

        long t = System.currentTimeMillis();
	Date dt = new Date(t);
        // The milliseconds are padded to three digits; for example, a time ending in 1234005 ms
        // gives ".005". No newline is added, so callers must end the format with one.
        logfile.printf("%s.%03d: ",  date_formatter.format(dt).toString(), (t % 1000));
        logfile.printf(format, args);

	logfile.flush();
    }

    public void println(String txt) {
	this.print(txt + '\n');
    }

    public void print(String txt) {
	if (logfile == null) return;

        long t = System.currentTimeMillis();
	Date dt = new Date(t);
        logfile.printf("%s.%03d: ",  date_formatter.format(dt).toString(), (t % 1000));
	logfile.print(txt);
	logfile.flush();
    }    
    
    public void logValue(String caller, String name, Object obj) {
	if (logfile == null) return;
	
	// A null value is logged as null in either mode, because there is no class to report.
	if (!logValues) {
	    if (obj != null)
		printf("%s %s:%s:[value logging disabled]\n", caller, name, obj.getClass());
	    else
		printf("%s %s:null\n", caller, name);
	}
	else {
	    if (obj != null)
		printf("%s %s:%s:%s\n", caller, name, obj.getClass(), obj.toString());
	    else
		printf("%s %s:null\n", caller, name);
	}
    }
    
    public void printStacktrace() {
        if ( logfile == null ) return;
        
        // Only indices 3 and 4 are printed, so at most two frames appear, taken from beyond the
        // logger and its immediate caller.
        StackTraceElement[] s = Thread.currentThread().getStackTrace();
        
        // skip the frames of getStackTrace and the logger itself
        for (int i = 3; i < Math.min(5, s.length); i++) {
            printf("stacktrace: %s", s[i]);
        }
    }
    
    public void printStacktrace(Throwable e) {
	if (logfile != null)
	    e.printStackTrace(logfile);
    }

    // No timestamp is added.
    public void printRaw(String txt) {
        // Unlike print, this writes no timestamp and does not flush.
        if ( logfile != null)
            logfile.print(txt);
    }

}
