/*
 * Compiles a Java source string in memory with the system compiler and loads the class through one
 * shared in-memory loader, which also accepts ready-made class bytes. On failure all diagnostics
 * go to the logger and, if asked, a condensed list goes to standard output with line numbers made
 * relative to the user's snippet, using the caller's count of generated lines before it.
 */
package ou.dynamic_compile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import ou.bsh.OUInterpreterLogger;

public class DynamicCompiler
{
    private JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    /**
     * Every compile and addClassFile call on this instance shares one loader, so a reused class
     * name would load the class already defined, not the new bytes.
     */
    private JavaFileManager manager = new DynamicCompileFileManager<JavaFileManager>(compiler.getStandardFileManager(null, null, null));

    public byte[] getClassByteCode(String name) throws ClassNotFoundException
    { return ((DynamicCompileClassLoader)manager.getClassLoader(null)).getClassBytes(name); }

    public Class<?> addClassFile(final String className, byte[] classBytes)
    throws IOException, ClassNotFoundException
    {
    	// Writing through the manager's output object stores the bytes in the shared loader, from
    	// which loadClass can then load the class.
    	JavaFileObject output = manager.getJavaFileForOutput(StandardLocation.CLASS_OUTPUT, className, JavaFileObject.Kind.CLASS, null);
    	OutputStream os = output.openOutputStream();
    	os.write(classBytes);
    	os.close();
    	Class<?> cls = manager.getClassLoader(null).loadClass(className);
    	return cls;
    }
    
    public Class<?> compileClass(final String fullName, final String javaCode, final Vector<String> classPath,
        final OUInterpreterLogger logger,
        final int firstLineNumber,
        final int snippetLineCount,
        final boolean printErrors
    )
    {
      DiagnosticCollector<JavaFileObject> collector = new DiagnosticCollector<JavaFileObject>();
      Class<?> cls                                  = null;
      SourceFileObject strFile             = new SourceFileObject(fullName,javaCode);
      Iterable<? extends JavaFileObject> units = Arrays.asList(strFile);
      
      ArrayList<String> options = new ArrayList<String>();
      // -g keeps full debug information, including the local variable table that Runner's bytecode
      // scan reads.
      options.add("-g");
      
      if ( classPath.size() > 0 ) {
    	  options.add("-classpath");
    	  String cp = "";
    	  // Each entry is prefixed with the path separator, so ["a.jar","lib"] gives ":a.jar:lib"
    	  // on Unix.
    	  for ( String c : classPath ) cp += File.pathSeparatorChar + c;
    	  options.add(cp);
      }
          
      JavaCompiler.CompilationTask task = compiler.getTask(
             null,
             manager,
             collector,
             options,
             null,
             units
             );
      boolean status = task.call();
      if (status)
      {
		try
		{
		    // fullName must match the class declared in the source, package included; otherwise
		    // the error is logged and null is returned.
		    cls = manager.getClassLoader(null).loadClass(fullName);
		}
		catch ( Exception e )
		{
			logger.printf( "***** Compilation failed\nFailed to load class: %s\n", e.getMessage() );
			logger.printStacktrace( e );
		}
      }
      else
      {
    	logger.printf("***** Compilation failed. firstLineNumber=%d\n", firstLineNumber);
    	logger.printf("Message:\n");
        for (Diagnostic<?> d : collector.getDiagnostics())
        {
            logger.printf("%s\n",d.getMessage(null));
        }
        
        if (printErrors)
        {
        	SimpleDateFormat sdf = new SimpleDateFormat("(dd/MM/yyyy HH:mm:ss)");
	        String dateString = sdf.format(new Date());
        	
        	System.out.println("Compilation failed " + dateString);

        	boolean havePrintedSyntaxError = false;
        	
        	HashSet<String> previousMessages = new HashSet<String>();
        	
	        for (Diagnostic<?> d : collector.getDiagnostics())
	        {
	        	String msg = d.getMessage(null);
	        	
	        	if ( previousMessages.contains(msg) ) continue;
	        	previousMessages.add(msg);
	        	
	        	// Definite-assignment errors are shown whatever line they point at, without a line
	        	// number.
	        	if ( msg.contains("might not have been initialized") ) {
	        		System.out.println("Error: " + msg );
	        		continue;
	        	}

	        	int lineNo = (int)d.getLineNumber() - firstLineNumber;
	        	// An error on the first line past the snippet range is reported once, as a likely
	        	// missing brace, in place of javac's text.
	        	if ( lineNo == snippetLineCount+1 && !havePrintedSyntaxError ) {
	        		System.out.println("Error: line " + lineNo + " - Syntax error, probably missing }");
	        		havePrintedSyntaxError = true;
	        		continue;
	        	}
	        	
	        	// Other errors outside the snippet's lines are not printed here; they reach only
	        	// the logger above.
	        	if ( lineNo > 0 && lineNo <= snippetLineCount )
	        	{
	        		String src = "";
	        		// src is the text up to and including ".java" when a file name starts the
	        		// message, e.g. "X.java:17: cannot find symbol" gives "X.java".
	        		if ( msg.indexOf(".java:") > 0 ) src = msg.substring(0, msg.indexOf(".java:") + 5);
	        		
	        		String bjmsg;
	        		try {
	        			bjmsg = processMessage(src,(int)d.getLineNumber(), msg);
	        		}
	        		catch ( Exception e ) {
	        			logger.printf("EXCEPTION IN BJMSG: %s\n", e.getMessage());
	        			bjmsg = null;
	        		}
	        		
	        		// Fallback: drop the file name and its colon, a leading line number with its
	        		// colon, and the location line.
	        		if ( bjmsg == null ) {
	        			if ( src.length() > 0 ) msg = msg.substring(src.length()+1);
	        			msg = msg.replaceFirst("^ *\\d*:\\s*", "");
	        			msg = msg.replaceFirst("\\n *location:[^\\n]*", "");
	        		}
	        		else
	        			msg = bjmsg;
	        		
	        		System.out.println("Error: line " + lineNo + " - " + msg);
	        	}
	        }
	        System.out.println();
        }
      }

      return cls;
    }
    
    /**
     * Returns a one-line rewrite of known javac messages, or null so the caller falls back to
     * plain stripping; e.g. where the version character is not '7', "incompatible types\nfound   :
     * int\nrequired: java.lang.String" becomes "incompatible types - found int but expected
     * java.lang.String".
     */
    protected String processMessage(String src, int pos, String message)
    {
    	String expected = src + ":" + pos + ": ";
    	
    	// Remove line number and file name from start of message
    	if ( message.startsWith(expected) ) message = message.substring(expected.length());

    	// Found variable declared already
    	if ( message.contains(" is already defined in ") ) {
    		// Keeps only the text before the first " in ", e.g. "variable x is already defined in
    		// method run()" gives "variable x is already defined".
    		int index1 = message.indexOf(" in ");
    		if ( index1 < 0 ) return null;
    		return message.substring(0,index1);
    	}
    	
    	if ( !message.contains("cannot resolve symbol") && !message.contains("cannot find symbol") && !message.contains("incompatible types") )
    		return null;
    	
    	// For a version string such as "1.7.0_80" this reads '7', which swaps which detail line is
    	// checked for found and which for required.
    	char javaVersion = System.getProperty("java.version").charAt(2);
    	
    	int index1 = message.indexOf('\n');
    	if ( index1 == -1 ) return null;
    	int index2 = message.indexOf('\n', index1+1);
    	
    	String line2, line3;
    	// index2 is -1 when there is no second newline, so the detail is a single line and line3
    	// stays empty.
    	if ( index2 < index1 )
    	{
    		line2 = message.substring(index1).trim();
    		line3 = "";
    	}
    	else
    	{
    		line2 = message.substring(index1, index2).trim();
    		line3 = message.substring(index2).trim();
    	}
    	
    	message = message.substring(0, index1);
    	
    	String l2,l3;
    	if ( javaVersion == '7' )
    	{
    		l2 = line3;
    		l3 = line2;
    	}
    	else
    	{
    		l2 = line2;
    		l3 = line3;
    	}
    	
    	if ( l2.startsWith("found") && l2.indexOf(':') != -1 )
    	{
    		message += " - found " + l2.substring(l2.indexOf(':')+2,l2.length());
    	}
    	
    	if ( l3.startsWith("required") && l3.indexOf(':') != -1 )
    	{
    		message += " but expected " + l3.substring(l3.indexOf(':')+2,l3.length());
    	}
    	
    	// The symbol line is taken from line2 on any version, so "cannot find symbol\nsymbol  :
    	// variable y" gives "cannot find symbol - variable y".
    	if ( line2.startsWith("symbol") && line2.indexOf(':') != -1 )
    	{
    		message += " - " + line2.substring(line2.indexOf(':')+2,line2.length());
    	}
    	
    	message = message.replaceAll(" +", " ");
    	
    	return message;
    }
    
}
