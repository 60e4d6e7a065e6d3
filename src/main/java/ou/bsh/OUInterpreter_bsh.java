package ou.bsh;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ou.OUDialog;
import ou.util.DirFilter;
import ou.util.LocalBlueJProperties;

/**
 * An implementation of the OUInterpreter over the bsh interpreter
 * 
 */
public class OUInterpreter_bsh implements OUInterpreter_base {
	/**
	 * Each instance owns one bsh Interpreter. Every import, classpath change and variable below
	 * acts on that single namespace.
	 */
	private Interpreter bsh;
	private OUInterpreterLogger logger;
	
	/**
	 * Create a new bsh interpreter, with the logger being the logger object
	 * and with no current project.
	 * @param log
	 */
	public OUInterpreter_bsh(OUInterpreterLogger log) {
		logger = log;
		bsh = new Interpreter();
		init(null);
	}
	
	/**
	 * Create a new bsh interpreter, with the logger being the logger object
	 * and from the project "cwd"
	 * @param cwd
	 * @param log
	 */
	public OUInterpreter_bsh(File cwd, OUInterpreterLogger log) {
		logger = log;
		bsh = new Interpreter();
		init(cwd);
	}
	
	/**
	 * Create a new bsh interpreter, with the logger being the logger object
	 * and from the project "cwd". 
	 * @param cwd associated project directory
	 * @param namedPackage if true, the project directory of cwd contains a named package
	 * @param log
	 */
	public OUInterpreter_bsh(File cwd, boolean namedPackage, OUInterpreterLogger log) {
		logger = log;
		bsh = new Interpreter();
		init(cwd, namedPackage);		
	}
	
	/**
	 * Create a new bsh interpreter, with the logger being the logger object. If full is false, only add the standard ou imports; if
	 * full is true create as for the ouworkspace constructor.
	 * @param full
	 * @param log
	 */
	public OUInterpreter_bsh (boolean full, OUInterpreterLogger log) {
		logger = log;
		bsh = new Interpreter();
		if (full) {
			init(null);
		} else {
			// This reduced setup only imports the ou packages. No working directory, classpath or
			// strict mode is set, so project classes are not visible.
			try {
				bsh.eval("import ou.dialog.*");
				bsh.eval("import ou.inspector.*");
				bsh.eval("import ou.extra.*");
				bsh.eval("import ou.*");
			} catch (Exception e) { System.out.println("Error (OUInterpreter constructor): " + e.getMessage()); }		
		}
	}
	
	/**
	 * Evaluate statements in the interpreter, returning the result (if any)
	 * @param statements
	 * @param returnResult (only used for Dynamic interpreter, not bsh)
	 * @return the result (or null)
	 * @throws OUError
	 */
	public Object eval(String statements, boolean returnResult) throws OUError {
		return eval(statements);
	}

	/**
	 * Evaluate statements in the interpreter, returning the result (if any)
	 * @param statements
	 * @return the result (or null)
	 * @throws OUError
	 */
	public Object eval(String statements) throws OUError {
		try {
			return bsh.eval(statements);
		} catch (EvalError e) {
			// EvalError is wrapped with the bsh parser, so callers see OUError from both
			// interpreter kinds.
			throw new OUError(e, new OUErrorParser_bsh());
		}
	}
	
	/**
	 * Get a String array of the defined variables
	 * @return String array of variables
	 */
	public String[] getVariableNames() {
		// The names come from evaluating "this.variables" inside the interpreter. On any failure
		// the result is an empty array, never null.
		try { return (String[])bsh.eval("this.variables"); }
		catch (Exception e) {
			System.out.println("Error (OUInterpreter.getVariableNames): " + e.getMessage());
			return new String[0];
		}
	}
	
	/**
	 * Import stuff from cwd
	 * @param cwd
	 */
	private void init(File cwd) {

		try {
			bsh.eval("import ou.dialog.*");	//always import	
			bsh.eval("import ou.inspector.*");
			bsh.eval("import ou.extra.*");
			bsh.eval("import ou.*");
			// pdir must be set before cd(pdir), and cd must run before the uses of bsh.cwd below,
			// which then point at the project directory.
			if (cwd != null) {
				set("pdir", cwd.getAbsolutePath()); //Set up for the bsh builtin function cd and addClassPath
				bsh.eval("cd(pdir)"); //change to the script directory
			} else cwd = new File((String)get("bsh.cwd"));
			bsh.eval("addClassPath(bsh.cwd)"); //add class path for the project classes and any jars in libs
			addResourceToClassPath("/ou/");	
			addResourceToClassPath("/junit/");
			bsh.eval("OUFileChooser.setPath(bsh.cwd)"); //set the OU file chooser path
		} catch (Exception e) {
				OUDialog.alert(e.getClass().getName() + e.getMessage()); 
				System.out.println("Error (OUInterpreter.init 1): " + e.getMessage()); 
		}
		// This runs even when the setup above threw.
		File f = new File(cwd, "+libs");	//'+' to make the ordering right
		String iStr;
		if (f.exists()) {
			String[] flist = f.list(new DirFilter("jar"));
			for (int i = 0; i < flist.length; i++) {
				try {
					// The relative path resolves against bsh.cwd, which cd has already set to the
					// project.
					String path = "+libs/" + flist[i];
					bsh.eval("addClassPath(\"" + path + "\")");
					// The package imported is the jar name up to its first dot: "shapes.jar" gives
					// "import shapes.*", and "a.b.jar" gives "import a.*".
					iStr = "import "+flist[i].substring(0, flist[i].indexOf('.'))+".*";
					bsh.eval(iStr);
					System.out.printf("In constructor (cwd): add and import jar %s\n", path);
				} catch (Exception ee) { System.out.println(ee.getMessage()); }
			}
		}

		// A directory that is unknown or cannot be listed imports nothing more.
		File[] dirList = cwd == null ? null : cwd.listFiles();
		for (int i = 0; dirList != null && i < dirList.length; i++) {			//check for others to import
			// Each other top-level directory is imported as a package. A failure is reported and
			// the loop goes on with the next directory.
			if (dirList[i].isDirectory() && dirList[i].getName().compareToIgnoreCase("doc") != 0 && dirList[i].getName().compareToIgnoreCase("+libs") != 0 && dirList[i].getName().compareToIgnoreCase("extensions") != 0) { //import all dir's that aren't doc, +libs or extensions.
				try {
					iStr = "import " + dirList[i].getName() + ".*";
					bsh.eval(iStr);	//default is import anything at top level (like ou or junit)
					System.out.printf("In constructor (cwd): import iStr %s\n", iStr);
				} catch (Exception ee) {
						OUDialog.alert(ee.getClass().getName() + ee.getMessage()); 
						System.out.println("init: " + ee.getMessage()); }
			}
		}
		// Strict Java is switched on only after all imports and builtin calls above, and stays on
		// for every later eval.
		bsh.setStrictJava(true);  //helps avoid nasty mistakes when importing
	}

	/**
	 * Import stuff from cwd, depending on whether the package is named or not
	 * @param cwd associated project directory
	 * @param namedPackage if true, the project directory of cwd contains a named package
	 */
	private void init(File cwd, boolean namedPackage) {
		if (namedPackage) {
			try {
				bsh.eval("import ou.dialog.*");	//always import	
				bsh.eval("import ou.inspector.*");
				bsh.eval("import ou.extra.*");
				bsh.eval("import ou.*");
				if (cwd != null) {
					set("pdir", cwd.getParentFile().getAbsolutePath()); //Set up for the bsh builtin function cd and addClassPath
					bsh.eval("cd(pdir)"); //change to the project directory
				} else cwd = new File((String)get("bsh.cwd"));
				bsh.eval("addClassPath(bsh.cwd)"); //add class path for the project classes
				addResourceToClassPath("/ou/");	
				addResourceToClassPath("/junit/");
				bsh.eval("OUFileChooser.setPath(bsh.cwd)"); //set the OU file chooser path
				String iStr = "import "+cwd.getName()+".*";
				bsh.eval(iStr);	//default is import project directory name (named package)
			} catch (Exception e) {
					System.out.println("Error (OUInterpreter.init 2): " + e.getMessage()); }
			// Strict mode is set even if the setup above failed part way.
			bsh.setStrictJava(true);  //helps avoid nasty mistakes when importing
		} else init(cwd);
	}
	
	/**
	 * Add the jar where the resource resource is to the classpath of the interpreter
	 * @param resource (e.g. /ou/)
	 */
	private void addResourceToClassPath(String resource) {
		URL jarURL = null;
		String path = null;
		
		// Any resource except "/junit/" is located through this interface's class loader and must
		// sit inside a jar.
		if (resource.compareTo("/junit/") != 0) { //jar for OU objects
			jarURL = ou.bsh.OUInterpreter_base.class.getResource(resource);
			path = jarURL.getFile();
			// A jar URL file reads like "file:/x/ou.jar!/ou/". Cutting at '!' leaves
			// "file:/x/ou.jar".
			path = path.substring(0, path.indexOf('!'));
			try {
				set("path", path);
				bsh.eval("addClassPath(new URL(path))");
				unset("path");
			}
			catch (Exception e) { OUDialog.alert(e.getMessage()+" unable to add resource "+resource); System.out.println(e.getMessage()+" unable to add resource "+resource); }	
		} else {
			try {
				File f;
				// "." is the process working directory.
				f = new File(".");	//get our BlueJ installation directory
				File ojf = new File(f,"lib"+File.separator+"junit.jar").getCanonicalFile();
				if (ojf.exists()) path = "file:"+ojf.toURL().getFile();
				else	{
					//use the directory to ou.jar since we also know junit.jar is there
					LocalBlueJProperties<String,String> lbjp = new LocalBlueJProperties<String,String>();
					String url;
					url = lbjp.get("bluej.help.ouInfo.url");
					if (url != null) {
						url = url.replaceAll("\\\\","");	//get rid of "\" because BlueJ really messes up the properties
						url = url.replaceAll("%20", " ");	//if there are spaces BlueJ really messes up the properties
						Pattern p = Pattern.compile("file:/*");	//"file:" followed by any number of slashes
						Matcher m = p.matcher(url);
						m.find();
						url = url.substring(m.end());	//shorten the url
						// junit.jar is looked for three directory levels above the file named by
						// the ou info URL.
						f = new File(url).getParentFile().getParentFile().getParentFile();
						ojf = new File(f,"junit.jar").getCanonicalFile();
					} else {
						//get in the form file:/<name>...
						url = lbjp.get("bluej.url.tutorial");
						url = url.replaceAll("\\\\","");	//get rid of "\" because BlueJ really messes up the properties
						url = url.replaceAll("%20", " ");	//if there are spaces BlueJ really messes up the properties
						Pattern p = Pattern.compile("file:/*");	//"file:" followed by any number of slashes
						Matcher m = p.matcher(url);
						m.find();
						url = url.substring(m.end());	//shorten the url
						f = new File(url).getParentFile();
						// Here junit.jar is expected in "lib" beside the parent of the tutorial
						// file.
						ojf = new File(f,"lib"+File.separator+"junit.jar").getCanonicalFile();
					}
					if (ojf.exists()) path = "file:"+ojf.toURL().getFile();
				}
				// If no junit.jar was found, nothing is added and no error is reported.
				if (path != null) {
					set("path", path);
					bsh.eval("addClassPath(new URL(path))");
					unset("path");
				}
			}
			catch (Exception e) { System.out.println("OUInterpreter.addResourceToClassPath: " + e.toString()); }
		}
	}

	public void setInterpreterStrictJava(boolean b) {
		bsh.setStrictJava(b);
	}

	public Object getVariableImpl(String var, boolean b) {
		// The flag b is ignored; true is always passed on.
		BshNameSpace oun = new BshNameSpace(bsh.getNameSpace(), bsh.getNameSpace().getName());
		return oun.getVariableImpl(var, true);
	}

	/**
	 * Load a class file from a path relative to the project directory
	 * @param name (so name.class) as a String
	 * @param projectDirectory the project directory
	 * @return class
	 */
	public Class<?> loadProjectClass(String name, String projectDirectory) {
		Class<?> aClass = null;
		try {
			// The name is spliced into a quoted string literal and loaded through OUClassTest.
			aClass = (Class<?>)bsh.eval("ou.util.OUClassTest.forName(\""+name+"\")");	//Use ou test to load class
		}
		catch (Exception e) { aClass = null; }
		return(aClass);
	}

	/**
	 * Load a class file from an inputstream
	 * @param name (so name.class) as a String
	 * @param contents input stream for class contents
	 * @return class
	 */
	public Class<?> loadJarClass(String name, InputStream contents) {
		Class<?> aClass = null;
		try {
			// Only the last path segment of name is evaluated as an expression. The contents
			// stream is never read or closed.
			String fileName = name.substring(name.lastIndexOf('/')+1);
			aClass = (Class<?>)bsh.eval(fileName);	
		}
		catch (Exception e) { aClass = null; }
		return(aClass);
	}

	public PrintStream getOut() { return bsh.getOut(); }
	public void setOut(PrintStream out) { bsh.setOut(out); }
	public PrintStream getErr() { return bsh.getErr(); }
	public void setErr(PrintStream err) { bsh.setErr(err); }
	
	/**
	 * get, set and unset all turn EvalError into OUError with the bsh parser.
	 */
	public Object get(String name) throws OUError {
		try { return bsh.get(name); }
		catch (EvalError e) { throw new OUError(e, new OUErrorParser_bsh()); }
	}
	
	public void set(String name, Object value) throws OUError {
		try { bsh.set(name, value); }
		catch (EvalError e) { throw new OUError(e, new OUErrorParser_bsh()); }
	}
	
	public void unset(String name) throws OUError {
		try { bsh.unset(name); }
		catch (EvalError e) { throw new OUError(e, new OUErrorParser_bsh()); }
	}
}
