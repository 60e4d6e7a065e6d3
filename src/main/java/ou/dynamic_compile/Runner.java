/*
 * Runs a snippet of Java statements against a persistent VariableMap by wrapping it in a generated
 * BaseCompile class. runonce parses the snippet for declarations and for a last statement that
 * yields a value, then compiles up to three classes: one that checks the code and learns which
 * locals hold values, one that tests inserting a __retval__ assignment, and a final one that also
 * writes changed variables back. The final class runs against a working copy, which replaces the
 * caller's map only if no exception was thrown. Each generated class gets a fresh serial because
 * all of them share one loader.
 */
package ou.dynamic_compile;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Vector;

import org.objectweb.asm.ClassReader;

import ou.bsh.OUInterpreterLogger;
import ou.parser.OUParserAmbiguousName;
import ou.parser.OUParserAssignment;
import ou.parser.OUParserPrimaryExpression;
import ou.parser.OUParserPrimitiveType;
import ou.parser.OUParserType;
import ou.parser.OUParserTypeArguments;
import ou.parser.OUParserTypedVariableDeclaration;
import ou.parser.OUParserUnaryExpression;
import ou.parser.OUParserVariableDeclarator;
import ou.parser.ParseException;
import ou.parser.Parser;
import ou.parser.SimpleNode;

public class Runner
{
  private DynamicCompiler compiler;
  /**
   * Incremented before each use, so the first generated class is numbered 2; names must never
   * repeat within the shared loader.
   */
  private int serial;
  private Vector<String> classPath              = new Vector<String>();
  private String packageName                    = "";
  private boolean printVariables 				= false;
  /**
   * Frames of classes whose names contain this string are treated as snippet code by
   * ExceptionPrinter.
   */
  public final static String dynamicClassName   = "__MyClass__";

  public Runner(boolean printVariables) {
    compiler = new DynamicCompiler();
    serial   = 1;
    this.printVariables = printVariables; 
  }

  /**
   * Each element is exactly one source line, so prefix.size() gives the line offset of the
   * snippet; the try opened last is closed by src_trailer2.
   */
  private String[] src_header =
  {
    "import ou.*;\n",
    "import java.io.*;\n",
    "import java.util.*;\n",
    "public class %s implements ou.dynamic_compile.BaseCompile {\n",
    "private boolean hadException = false;\n",
    "public boolean getHadException() { return hadException;}\n",
    "public Object run(ou.dynamic_compile.VariableMap _vars_, \n",
    "                 int _firstLine_, ou.bsh.OUInterpreterLogger _logger_){\n",
    "  Object __retval__ = null;\n",
    "try {\n"
  };
  
  /**
   * A ThreadDeath, raised when the snippet's thread is stopped, only sets hadException; any other
   * Throwable is also printed, and runonce copies values back only when hadException stays false.
   */
  private String src_trailer2 = "} catch (java.lang.ThreadDeath t2) {\nthis.hadException = true;}\n"+
		  "catch (Throwable e) {ou.dynamic_compile.ExceptionPrinter.printException(e, _firstLine_, _logger_);\n"+
		  "this.hadException = true;}\n" +
		  "return __retval__;\n"+
		  "}\n"+
		  "}\n";
		  

  /**
   * Compiles, scans the bytecode with MyClassVisitor to add names into vars, then creates an
   * instance through the no-argument constructor; any exception is logged and gives null, as does
   * a failed compile.
   */
  private BaseCompile runCompiler(String className, String src, HashSet<String> vars, boolean printSource, OUInterpreterLogger logger, int firstLineNumber, int snippetLineCount, boolean printErrors) {
    try {
      if (printSource) 
      {
    	for ( String s : classPath ) logger.printf("Classpath entry: %s\n", s);
        logger.println(src);
      }
      
      Class<?> cls = compiler.compileClass(className, src, classPath, logger, firstLineNumber, snippetLineCount, printErrors);
      logger.println("runCompiler: compileClass returned" + cls);
      if (cls == null) return null;

      // Read the class byte code
      ClassReader cr = new ClassReader(compiler.getClassByteCode(className));

      // Set up the visitor, which fills in vars
      MyClassVisitor cv = new MyClassVisitor(vars);

      // Feed the class byte code to the visitor
      cr.accept(cv, 0);

      // Create an instance of the class
      return (BaseCompile)cls.newInstance();
    }
    catch (Exception e) {
      logger.printStacktrace(e);
      return null;
    }
  }
  
  public void setPackageName(String name)
  { packageName = name; }

  /**
   * Empty items and exact duplicates are ignored, and first-added order is kept.
   */
  public void addClassPathItem(String item) {
	  if ( item.length() > 0 ) {
		  boolean found = false;
		  for ( String cpe : classPath ) {
			  if ( cpe.equals(item) ) {
				  found = true;
				  break;
			  }
		  }
		  if ( !found ) classPath.add(item);
	  }
  }
  
  public Class addClassFile(String className, byte[] classBytes) throws IOException, ClassNotFoundException
  { return compiler.addClassFile(className, classBytes); }
  
  public void printVals(VariableMap values, OUInterpreterLogger logger) {
	  // Variable dumps only happen when the Runner was built with printVariables set.
	  if ( !printVariables ) return;

	  logger.println("*** Current variable values");
	  for ( String key : values.keySet() ) {
		  VariableDescription value = values.get(key);
		  String strval = "null";
		  if ( value.getValue() != null ) strval = value.getValue().toString();

		  logger.printf("Variable %s: type %s, cast %s, isArray %b, isInit %b, value '%s'\n", value.getName(), value.getSignature(), value.getCast(), value.isArray(), value.isInitialized(), strval);
	  }
  }

  private String vectorToString(Vector<String> v)
  {
    StringBuffer res = new StringBuffer(1000);
    for(String s:v)
      res.append(s);
    return res.toString();
  }

  public void printSystemClasspath(OUInterpreterLogger logger) {
      // The system class loader's entries, read from java.class.path: from Java 9 on that loader
      // is no URLClassLoader.
      String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);

      for(int i=0; i< paths.length; i++)
      {
          logger.printf("Classpath entry: %s\n", paths[i]);
      }	  
  }
  
  /**
   * Counts '\n' only, e.g. "a;\nb;\n" gives 2; a lone '\r' is not counted.
   */
  private int countNewlines(String s) {
	  int count = 0;
	  int pos = -1;
	  while ( true ) {
		  pos = s.indexOf('\n',pos+1);
		  if ( pos < 0 ) break;
		  count++;
	  }
	  return count;
  }
  
  // Return a string that has a single newline at the end
  private String ensureSingleTrailingNewline(String s) {
      return s.trim() + '\n';
  }
  
  private String getComplexTypeArguments(SimpleNode node) {
	  int numTypeParams = node.jjtGetNumChildren();
	  
	  String typeParams = "";
	  for ( int i = 0 ; i < numTypeParams; i++ ) {
		  // Nested type arguments are appended without a comma, e.g. children String and
		  // TypeArguments(Integer) give "<String<Integer>>", while String and Integer give
		  // "<String,Integer>".
		  if ( node.getChild(i) instanceof OUParserTypeArguments )
			  typeParams += getComplexTypeArguments(node.getChild(i));
		  else {
			  if ( typeParams.length() != 0 )
				  typeParams += ",";
			  typeParams += node.getChild(i).getName();
		  }
	  }
	  
	  return "<" + typeParams + ">";
  }
  
  private void doVariableDeclaration(SimpleNode node, VariableMap variables, OUInterpreterLogger logger) throws ParseException {
	  int arrayIndicators = 0;
	  
	  SimpleNode typeNode = node.getChild(0);
	  // A missing Type node is only logged; the code below still reads its first child.
	  if ( !(typeNode instanceof OUParserType) ) {
		  logger.println("Didn't find a Type node");
	  }
	  
	  SimpleNode child = typeNode.getChild(0);
	  
	  // Primitive type, it may have array indicators
	  if ( child instanceof OUParserPrimitiveType ) {
		  String type = child.getName();
		  // Every Type child after the primitive type counts as one array dimension, e.g. three
		  // children give 2.
		  arrayIndicators = typeNode.jjtGetNumChildren()-1;
		  
		  for ( int i = 1; i < node.jjtGetNumChildren(); i++ ) {
			  child = node.getChild(i);
	          if ( child instanceof OUParserVariableDeclarator ) {
	        		String name = child.getName();
	        		logger.printf("Got Primitive Type: %s, %s\n", name, type);
	        		variables.put(name, new VariableDescription(name, type, arrayIndicators, true));
	          }
	          else {
	        	  logger.printf("Got unknown node in primitive type: %s\n", child.getClass().getName());
	        	  node.dump(logger, "*P");
	          }
		  }
	  }
	  else if ( child instanceof OUParserAmbiguousName ) {
		  // Handle complex types
		  
		  String name = node.getChild(1).getName();
		  String type = child.getName();

		  // At least one node following ambiguous name
		  if ( typeNode.jjtGetNumChildren() > 1 ) {
			  child = typeNode.getChild(1);
			  if ( child instanceof OUParserTypeArguments ) {
				  // With type arguments the declared type becomes e.g. "Map<String,Integer>" and
				  // the array count stays 0; otherwise each extra Type child counts as a
				  // dimension.
				  type += getComplexTypeArguments(child);
			  }
			  else
				  arrayIndicators = typeNode.jjtGetNumChildren()-1;
		  }

		  for ( int i = 1; i < node.jjtGetNumChildren(); i++ ) {
			  child = node.getChild(i);
	          if ( child instanceof OUParserVariableDeclarator ) {
	        		name = child.getName();
	        		logger.printf("Got complex Type: %s, %s\n", name, type);
	        		variables.put(name, new VariableDescription(name, type, arrayIndicators, false));
	          }
	          else {
	        	  logger.printf("Got unknown node in complex type: %s\n", child.getClass().getName());
	        	  node.dump(logger, "*C");
	          }
		  }
	  }
	  else
		  node.dump(logger, "**");
  }
    
  public VariableDescription runonce(VariableMap values, String body, boolean returnResults, boolean printSource, OUInterpreterLogger logger)
  {
    Vector<String> prefix = new Vector<String>();
    String suffix = "";
    VariableDescription retVal = new VariableDescription("__retVal__", "Object", 0, false);
    boolean addRetvalAssignment = false;
    int addRetvalLine = 0;
    int addRetvalColumn = 0;

    body = ensureSingleTrailingNewline(body);
    // A last statement without its semicolon gets one, so every compile below accepts it. Blocks
    // get none: after an endless loop an extra ";" would be an unreachable statement.
    if ( !body.endsWith(";\n") && !body.endsWith("}\n") ) body = body.trim() + ";\n";
    // Counted after the semicolon fix, which never adds a line, so the count matches the body
    // placed after the prefix.
    int snippetLineCount = countNewlines(body);
    logger.printf("Last line number = %d\n", snippetLineCount);
    
    VariableMap declarations = new VariableMap();
    
    Parser parser = new Parser(new StringReader(body),logger);
    
    try {
    	logger.println("Trying to parse");
		// Each pass parses one statement and popNode yields its tree; the loop ends when Line
		// reports true.
		while ( !parser.Line() ) {
			SimpleNode node = parser.popNode();
			// Reset for every statement, so only the last statement decides whether a value is
			// captured.
			addRetvalAssignment = false;
			if ( node == null ) continue;
			if ( printSource ) node.dump(logger, "..");
			
			// Declared names and types go into declarations, which the prefix loop below checks
			// and which is merged into the working copy.
			if (node instanceof OUParserTypedVariableDeclaration) {
				doVariableDeclaration(node, declarations, logger);
			}
			else if (node instanceof OUParserAssignment || node instanceof OUParserUnaryExpression || node instanceof OUParserPrimaryExpression) {
				addRetvalAssignment = true;
				// Token positions are 1-based; the 0-based line and column locate the statement
				// start for the __retval__ insertion below.
				addRetvalLine = node.firstToken.beginLine-1;
				addRetvalColumn = node.firstToken.beginColumn-1;
				logger.printf("Got a possible statement with value: %d, %d\n", addRetvalLine, addRetvalColumn);
			}
		}
	} catch (Throwable e) {
		// A parse failure only ends the scan; compilation goes ahead with whatever was collected.
		logger.println( "Parse exception: " + e.getMessage() );
	}
    
    printVals(declarations, logger);
    
    if ( packageName.length() > 0 ) prefix.add("package " + packageName + ";\n");

    logger.printf("SRC_HEADER_SIZE = %d\n", src_header.length);
    for ( String s : src_header ) prefix.add(s);
    
    // Add the contents of this VariableMap
    VariableMap tempValues = new VariableMap();
    tempValues.putAll(values);
    // Snippet declarations override caller entries of the same name, and the run later receives
    // this copy, so every _vars_.get in the prefix finds its entry.
    tempValues.putAll(declarations);
    
    for ( String key : tempValues.keySet() ) {
    	VariableDescription var = tempValues.get(key);
    	// Initialized entries are declared and loaded with a cast; others are declared bare unless
    	// the snippet itself declares them, which would be a duplicate.
    	if ( var.isInitialized() )
    		prefix.add(var.getSignature() + " " + key + " = (" + var.getCast() + ")_vars_.get(\"" + key + "\").getValue();\n");
    	else if ( !declarations.containsKey(key) )
    		prefix.add(var.getSignature() + " " + key + ";\n");
    }
    
    logger.printf("PREFIX  = %d\n", prefix.size());
    
    // The names of the variables who have values we need to get back
    HashSet<String> varsWithValues = new HashSet<String>();

    String className = String.format("%s%d", dynamicClassName, ++serial);
    // The joined prefix is used as a format string, so generated lines must contain no '%' other
    // than the %s in the class header.
    String src = String.format(vectorToString(prefix),className);
    // Package compile
    if ( packageName.length() > 0 ) className = packageName + '.' + className;
    
    // The extra line is generated code; snippetLineCount+1 counts that line. After a statement
    // ending in ";" it assigns __retval__, so that a variable declared last still has a range in
    // the local variable table that MyClassVisitor reads (javac leaves out empty ranges).
    src += body + (body.endsWith(";\n") ? "__retval__ = null;\n" : "\n") +
    src_trailer2;
    
    // The first compile checks the code and fills varsWithValues, counting the extra generated
    // line as part of the snippet; errors are printed for the user, and a failure ends the call
    // with null.
    if ( runCompiler(className, src, varsWithValues, false, logger, prefix.size(), snippetLineCount+1, true) == null ) {
      if ( printSource ) logger.println(src);
      return null;
    }
    
    logger.printf("returnResults = %b, addRetvalAssignment = %b, addRetvalLine = %d, addRetvalColumn = %d\n", returnResults, addRetvalAssignment, addRetvalLine, addRetvalColumn);
    if ( returnResults && addRetvalAssignment ) {
    	String tbody = new String(body);
    	
    	int pos = 0;
    	for ( int line = 0; line < addRetvalLine; line++ ) {
    		int tpos1 = tbody.indexOf("\r\n", pos);
    		if ( tpos1 < 0 ) tpos1 = Integer.MAX_VALUE;
    		int tpos2 = tbody.indexOf('\n', pos);
    		// The '\n' and '\r' that belong to the nearest "\r\n" are ignored so the pair counts
    		// as one break, and pos then steps past both characters.
    		if ( tpos2 < 0 || tpos2-1 == tpos1 ) tpos2 = Integer.MAX_VALUE;
    		int tpos3 = tbody.indexOf('\r', pos);
    		if ( tpos3 < 0 || tpos3 == tpos1 ) tpos3 = Integer.MAX_VALUE;
    		
    		pos = Math.min(tpos1, Math.min(tpos2, tpos3));
    		// Fewer line breaks than the target line means no insertion and no captured value.
    		if ( pos == Integer.MAX_VALUE ) break;
    		if ( pos == tpos1 ) pos++;
    		pos++;
    	}
    	if ( pos != Integer.MAX_VALUE ) {
    		pos += addRetvalColumn;
    		logger.printf("Adding retval at position %d\n", pos);
    		tbody = tbody.substring(0, pos) + "__retval__ = " + tbody.substring(pos);
    		logger.println(tbody);
    		
    	    className = String.format("MyClass%d", ++serial);
    	    src = String.format(vectorToString(prefix),className);
    	    if ( packageName.length() > 0 ) className = packageName + '.' + className;

    	    src += tbody + 
    	    src_trailer2;

    	    // This trial compile prints no errors; if the assignment does not compile, the value
    	    // is just not captured and the original body stays.
    	    if ( runCompiler(className, src, varsWithValues, false, logger, prefix.size(), snippetLineCount, false) != null )
    	    	body = tbody;
    	    else
    	    	addRetvalAssignment = false;
    	}
    	else
    		addRetvalAssignment = false;
    }
    
    // Whatever the outcome, the suffix built next writes back only the variables the bytecode scan
    // put into varsWithValues.
    if ( !addRetvalAssignment ) logger.println("not returning a value");
    
    // Add the suffix to put modified values back into the values VariableMap
    for ( String key : tempValues.keySet() )
    	if ( varsWithValues.contains(key) )
    		suffix += "_vars_.get(\"" + key + "\").setValue(" + key + ");\n";
    
    if ( printSource ) printVals(tempValues, logger);

    className = String.format("%s%d", dynamicClassName, ++serial);
    // The final class runs the possibly rewritten body followed by the write-back suffix, under a
    // new name.
    src = String.format(vectorToString(prefix),className) +
          body + '\n';
    if ( packageName.length() > 0 ) className = packageName + '.' + className;

    src += suffix +
      src_trailer2;
    
    if (printSource) logger.println(src);

    try
    {
      // run receives prefix.size() as the offset ExceptionPrinter subtracts to give snippet line
      // numbers.
      BaseCompile toRun = runCompiler(className, src, varsWithValues, printSource, logger, prefix.size(), snippetLineCount, true);
      if ( toRun != null )
      {
		  Object rv = toRun.run(tempValues, prefix.size(), logger);
		  if ( !toRun.getHadException() ) {
			  // The captured value is kept only when the assignment was inserted and the run
			  // completed without exception.
			  if ( addRetvalAssignment ) retVal.setValue(rv);
			  // Copy modified values back if everything was ok
			  values.clear();
			  values.putAll(tempValues);
		  }
      }
    }
    catch(Exception e)
    {
    	logger.printStacktrace(e);
    	// Reports the top frame's line shifted back by the prefix length.
    	StackTraceElement[] stack = e.getStackTrace();
    	if ( stack.length > 0 )
    		System.out.printf("%s: line %d\n", e.getClass().getName(), stack[0].getLineNumber() - prefix.size());
    	else
    		System.out.printf("%s at unknown line\n", e.getClass().getName());
    }
    
    if ( printSource ) printVals(values, logger);
    
    // Null only when the first compile fails; otherwise a description whose value stays unset
    // unless a value was captured.
    return retVal;
  }
}
