package ou.bsh;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Set;

import ou.dynamic_compile.Runner;
import ou.dynamic_compile.VariableDescription;
import ou.dynamic_compile.VariableMap;

/**
 * Keeps user variables in a VariableMap across eval calls and hands each statement to Runner to
 * compile and run.
 */
public class OUInterpreter_dynamic implements OUInterpreter_base {

	private VariableMap variables;
	private Runner runner;
	private OUInterpreterLogger logger;
	private boolean logSource = true;
	private boolean logVariables = false;
  
	public OUInterpreter_dynamic() {
		init(new OUInterpreterLogger(),"[DYN init()] ");
	}
	
	public OUInterpreter_dynamic( OUInterpreterLogger logger ) {
		// A null logger is replaced by a disabled one, so later logger calls never see null.
		if( logger == null ) {
			this.logger = new OUInterpreterLogger();
			this.logger.disableLogging();
		}
		else
			this.logger = logger;
		init(this.logger, "[DYN init(logger)] ");
	}

	public void init(OUInterpreterLogger logger, String message)
	{
		this.logger = logger;
		// The logging flags are applied before Runner is built, since Runner takes logVariables at
		// construction.
		logger.setVariableLogging( logVariables );
		logger.printf( message );
		variables = new VariableMap();
		runner = new Runner( logVariables );
		/*
		 * find ou.jar and add it to the classpath
		 * ou.jar may be found either in the classpath variable
		 * or in the userlib directory next to the BlueJ jar
		 */
		String ouJar = "";
		String[] classpaths = System.getProperty("java.class.path").split(File.pathSeparator);
		for( String path : classpaths ) {
			if( path.endsWith( "ou.jar" ) == true ) {
				ouJar = path;
				break;
			}
		}
		// Fallback when no class path entry ends in "ou.jar": "/opt/bluej/lib/bluejcore.jar" gives
		// the probe "/opt/bluej/lib/userlib/ou.jar".
		if( ouJar.length() == 0) {
			for( String path : classpaths ) {
				int pos = path.indexOf( "bluejcore.jar");
				if( pos < 0 )
					pos = path.indexOf( "bluej.jar" );
				// pos must be above 0, so an entry that starts with the jar name itself is
				// skipped.
				if( pos > 0 ) {
					File probe = new File( path.substring(0,pos) + "userlib/ou.jar" );
					if( probe.exists() ) {
						ouJar = path.substring(0,pos) + "userlib/ou.jar";
						break;
					}
				}
			}
		}
		// If ou.jar is not found, nothing is added and no error is raised.
		if( ouJar.length() > 0 )
			addToClassPath( ouJar );
	}

	/**
	 * For compatibility with bsh, dummy implementation
	 **/
	@Override
	public Object getVariableImpl(String var, boolean b) {
		logger.printf( "[DYN setInterpreterStrictJava] %s %b\n", var, b );
		// Always null.
		return null;
	}

	/**
	 * For compatibility with bsh, dummy implementation
	 **/
	@Override
	public void setInterpreterStrictJava(boolean b) {
		logger.printf( "[DYN setInterpreterStrictJava] %b\n", b );
	}

	/**
	 * Disable logging
	 */
	public void disableLogging() {
		logger.disableLogging();
	}
	
	/**
	 * Set current package
	 */
	public void setPackageName( String packageName ) {
		logger.printf( "[DYN setCurrentPackage] %s\n", packageName );
		runner.setPackageName( packageName );
	}

	/**
	 * Get a the current output stream, for compatibiliyt with bsh interpreter
	 */
	public PrintStream getOut() {
		logger.printf( "[DYN getOut]\n" );
		// There is no private stream. This is the process-wide System.out, and setOut replaces it
		// for all code in the JVM.
		return System.out;
	}

	/**
	 * Set the output stream, for compatibiliyt with bsh interpreter
	 */
	public void setOut(PrintStream out) {
		logger.printf( "[DYN setOut]\n" );
		// A null stream is ignored and the current one is kept.
		if( out != null )
			System.setOut( out );
	}

	/**
	 * Get a the current err stream, for compatibiliyt with bsh interpreter
	 */
	public PrintStream getErr() {
		logger.printf( "[DYN getErr]\n" );
		return System.err;
	}

	/**
	 * Set the err stream, for compatibiliyt with bsh interpreter
	 */
	public void setErr(PrintStream err) {
		logger.printf( "[DYN setErr]\n" );
		if( err != null )
			System.setErr( err );
	}

	@Override
	public Object eval(String statements) {
		// Always asks for the result.
		return eval( statements, true );
	}
	
	@Override
	public VariableDescription eval(String statements, boolean returnResult) {
		logger.printf( "[DYN eval] %s\n", statements );
		VariableDescription retVal = null;
		try {
			// Exceptions are logged and swallowed. The caller gets null, never an OUError.
			retVal = runner.runonce( variables, statements, returnResult, logSource, logger );
		}
		catch (Exception e) {
			logger.printf( "[DYN eval] Exception %s\n", e.getMessage() );
			logger.printStacktrace( e );
		}
		if( retVal == null )
			logger.printf( "[DYN eval] done. retVal is null.\n" );
		else
			logger.printf( "[DYN eval] done. retVal = %b, %s\n", retVal.isInitialized(), retVal.getValue() );
		return retVal;
	}

	/**
	 * Get a variable value by name
	 * @param name
	 * @return value of variable (or null)
	 */
	public Object get(String name) {
		Object o = null;
		// Null is returned both for an unknown name and for a known variable holding null.
		if( variables.containsKey( name )) {
			VariableDescription v = variables.get( name );
			o = v.getValue();
			logger.logValue( "[DYN get]", name, o );
		}
		else
			logger.printf( "[DYN get] notfound %s\n", name );
		return o;
	}

	/**
	 * Get a String array of the defined variables
	 * @return String array of variables
	 */
	public String[] getVariableNames() {
		Set<String> keys = variables.keySet();
		// A copy of the names at this moment. Later changes to the map do not affect it.
		return keys.toArray( new String[0]);
	}

	/**
	 * Returns the value of the specified variable, logging what happens...
	 * @param name
	 * @return
	 */
	public Object getVariableValue( String name ) {
		VariableDescription v = variables.get( name );
		if( v != null ) {
			logger.logValue( "[DYN getVariableValue]", name, v.getValue() );
			return v.getValue();
			
		}
		logger.printf( "[DYN getVariableValue] %s: unknown variable\n", name );
		return null;
	}

	/**
	 * Returns the signature of the specified variable, logging what happens...
	 * @param name
	 * @return
	 */
	public String getVariableSignature( String name ) {
		VariableDescription v = variables.get( name );
		if( v != null ) {
			logger.printf( "[DYN getVariableValue] %s: %s\n", name, v.getSignature() );
			return v.getSignature();

		}
		logger.printf( "[DYN getVariableValue] %s: unknown variable\n", name );
		return null;
	}

	/**
	 * Returns true if the value of the specified variable
	 * is an instance of cls, logging what happens
	 * @param name
	 * @return
	 */
	public boolean varIsInstance( String name, Class<?> cls ) {
		VariableDescription v = variables.get( name );
		if( v != null ) {
			logger.printf( "[DYN varIsInstance] %s isinstance %s: %s\n", name, cls.getName(), cls.isInstance( v.getValue() ));
			return cls.isInstance( v.getValue() );
		}
		logger.printf( "[DYN varIsInstance] %s: unknown variable\n", name );
		return false;
	}

	/**
	 * Returns true if the type of the specified variable
	 * is primitive , logging what happens
	 * @param name
	 * @return
	 */
	public boolean varIsPrimitive( String name ) {
		VariableDescription v = variables.get( name );
		if( v != null ) {
			logger.printf( "[DYN varIsPrimitive] %s: %s\n", name, v.isPrimitive() );
			return v.isPrimitive();
		}
		logger.printf( "[DYN varIsPrimitive] %s: unknown variable\n", name );
		return false;
	}

	/**
	 * Returns true if the value of the specified variable is an array, logging what happens
	 * @param name
	 * @return
	 */
	public boolean varIsArray( String name ) {
		VariableDescription v = variables.get( name );
		if( v != null ) {
			logger.printf( "[DYN varIsArray] %s: %s\n", name, v.isArray() );
			return v.isArray();
		}
		logger.printf( "[DYN varIsArray] %s: unknown variable\n", name );
		return false;
	}

	/**
	 * Returns true if the specified variable has been initialized, logging what happens
	 * @param name
	 * @return
	 */
	public boolean varIsInitialized( String name ) {
		VariableDescription v = variables.get( name );
		if( v != null ) {
			logger.printf( "[DYN varIsInitialized] %s: %s\n", name, v.isInitialized() );
			return v.isInitialized();
		}
		logger.printf( "[DYN varIsInitialized] %s: unknown variable\n", name );
		return false;
	}
	
	/**
	 * Returns true if the value of the specified variable is null, logging what happens
	 * @param name
	 * @return
	 */
	public boolean varIsNull( String name ) {
		VariableDescription v = variables.get( name );
		boolean rv;
		if( v != null ) {
			if( v.getValue() != null ) {
				logger.printf( "[DYN varIsNull] %s exists and is not null\n", name );
				rv = false;
			}
			else {
				logger.printf( "[DYN varIsNull] %s exists and is null\n", name );
				rv = true;
			}
			
		}
		else {
			logger.printf( "[DYN varIsNull] %s does not exist\n", name );
			// An unknown variable also counts as null.
			rv = true;
		}
		
		return rv;
	}
	
	/**
	 * Set a variable by name and value 
	 * @param name
	 * @param value
	 */
	public void set(String name, Object value) {
		String msg = "[DYN set variable]";
		// A new variable takes its type from the runtime class of value, so value must not be
		// null. An existing variable keeps its type and only its value is replaced.
		if( variables.containsKey(name) == false ) {
			// Must be a new variable
			String typ = value.getClass().toString();
			// Class.toString gives "interface ..." for interfaces; such values are rejected and
			// nothing is stored.
			if( typ.startsWith( "class " ) == false ) {
				logger.printf( "[DYN set variable] %s is not a class (%s)\n", name, typ );
				return;
			}
			// This strips "class ": "class java.lang.Integer" becomes "java.lang.Integer". An
			// array takes the name Java source gives it: "[I" becomes "int[]".
			typ = value.getClass().isArray() ? value.getClass().getCanonicalName() : typ.substring( 6 );
			msg = "[DYN set variable] new var";
			VariableDescription var = new VariableDescription( name, typ, 0, false );
			variables.put( name, var );
		}
		logger.logValue(msg, name, value);
		variables.get( name ).setValue( value );
	}
	
	/**
	 * Unset a variable
	 * @param name
	 */
	public void unset(String name) {
		if( variables.containsKey(name) == true ) {
			logger.printf( "[DYN unset] %s", name );
			variables.remove( name );
		}
		else
			logger.printf( "[DYN unset] no such variable %s\n", name );
	}

	/**
	 * Read the contents of a file into a byte array
	 * @param fileName name of the file from which to read data
	 * @return byte array of file contents
	 */
	private byte[] getBytesFromFile( String fileName ) throws IOException
	{
		byte[] b = null;
		File file = new File( fileName );

		InputStream is = new FileInputStream( file );
		b = getBytesFromStream( is );
		is.close();
		return b;
	}

	/**
	 * Read the contents of an InputStream into a byte array
	 * @param stream stream from which to read data
	 * @return byte array of stream contents
	 */
	private byte[] getBytesFromStream( InputStream stream ) throws IOException
	{
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int numRead = 0;
		// Reads in 4096-byte chunks until read returns -1.
		while (( numRead = stream.read( bytes, 0, bytes.length )) >= 0 )
			bb.write( bytes, 0, numRead );
		return bb.toByteArray();
	}
	
	/**
	 * Add a precompiled class to be loaded by the classloader
	 * @param name
	 */
	@Override
	public Class<?> loadProjectClass(String name, String projectDirectory) {
		logger.printf( "[DYN loadProjectClass] start name = %s\n", name );
		Class<?> aClass = null;
		try {
			// name is a slash path without ".class": "shapes/Circle" reads projectDirectory +
			// "/shapes/Circle.class" and defines "shapes.Circle".
			byte[] classBytes = getBytesFromFile( projectDirectory + "/" + name + ".class" );
			// convert file name to Java class name
			aClass = runner.addClassFile( name.replace( '/', '.' ), classBytes );
			logger.printf( "[DYN loadProjectClass] ClassLoader class name = %s\n", aClass.getName() );
		} catch (Exception e) {
			logger.printf( "[DYN loadProjectClass] exception %s\n", e.getMessage() );
			aClass = null;
		}
		return (aClass);
	}

	/**
	 * Add a precompiled class to be loaded by the classloader
	 * @param name name of class from within jar file
	 * @param contents input stream for class contents 
	 */
	@Override
	public Class<?> loadJarClass(String name, InputStream contents) {
		// convert file name to Java class name
		String className = name.substring( 0, name.lastIndexOf( '.' )).replace( '/', '.' );
		// The entry "shapes/Circle.class" gives "shapes.Circle". name must contain a '.';
		// otherwise substring throws before the try.
		logger.println( className );
		Class<?> aClass;
		try {
			byte[] classBytes = getBytesFromStream( contents );
			// The caller's stream is consumed and closed here.
			contents.close();
			aClass = runner.addClassFile( className, classBytes );
			logger.printf( "[DYN loadJarClass] ClassLoader class name = %s\n", aClass.getName() );
		} catch (Exception e) {
			logger.printf( "[DYN loadJarClass] exception %s\n", e.getMessage() );
			aClass = null;
		}
		return (aClass);
	}

	/**
	 * Any failure is silently ignored.
	 */
	public void addToClassPath( File directory ) {
		try {
			logger.printf( "[DYN addToClassPath] name = %s\n", directory.getCanonicalPath());
			runner.addClassPathItem( directory.getCanonicalPath() );
		}
		catch( Exception e ) {}
	}

	public void addToClassPath( String path ) {
		logger.printf( "[DYN addToClassPath String] path = %s\n", path);
		try {
			// If canonicalization fails, the path is still added as given.
			path = new File( path ).getCanonicalPath();
		}
		catch( Exception e ) {}
		runner.addClassPathItem( path );
	}

}
