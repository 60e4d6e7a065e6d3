package ou.bsh;

/**
 * This Exception subclass carries a parser object that carries
 * a method for rendering this error in parsable form.
 */
public class OUError extends Exception {
	
	OUErrorParser error_parser;
	Exception base_exception;
		
	/**
	 * Wrap up another exception, providing it with a parser.
	 * 
	 * @param e the exception to wrap
	 * @param parser the parser used to render the exception
	 */
	public OUError(Exception e, OUErrorParser parser) {
		// The message is copied from the wrapped exception. Both parse methods pass that original
		// exception to the parser, so parser must not be null.
		super(e.getMessage());
		this.error_parser = parser;
		this.base_exception = e;
	}
	
	public String parse(boolean multiline) {
		return this.error_parser.parse(base_exception, multiline);
	}
	
	public String parse() {
		return this.error_parser.parse(base_exception);
	}
	
	/**
	 * This isn't a nicer version of the base exception for every exception,
	 * but does provide the Classname & message as a useful string.
	 * 
	 * @return string containing useful info about this exception
	 */
	public static String parse_other(Exception e) {
		// A null message is concatenated as text, e.g. "java.lang.IllegalStateException: null".
		return e.getClass().getName() + ": " + e.getMessage();
	}
}
