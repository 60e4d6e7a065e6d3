package ou.bsh;

import bsh.EvalError;
import bsh.ParseException;
import bsh.TargetError;

/**
 * Parse bsh errors, into a nice form. This is much more manageable
 * than integrating the parser logic throughout the interpreter, but
 * it remains an ugly hack.
 */
public class OUErrorParser_bsh implements OUErrorParser {

	@Override
	/**
	 * Given an error in, returns a prettier message describing it.
	 * @param e Exception to prettify
	 * @param multiline Whether to use the single-line version of the
	 * 		  message (false) or the terminal multi-line version (true).
	 * @return Prettified error message
	 */
	public String parse(Exception e, boolean multiline)
	{
		// Exceptions that are none of the three bsh types fall through and return null.
		String message = null;

		if ( e instanceof TargetError )
		{
			Throwable twbl = ((TargetError) e).getTarget();

			// A ClassCastException is relabelled as a semantic error. With a null message only the
			// prefix remains.
			if ( !(twbl instanceof ClassCastException) )
			{
				if (multiline)
					message = "Exception: line "+Integer.toString(((TargetError) e).getErrorLineNumber())+". ";
				else
					message = "Exception: ";
				message = message.concat(twbl.getClass().getName());
				if ( twbl.getMessage() != null ) message = message.concat(": " + twbl.getMessage());
			}
			else
			{// A ClassCastException is reported as a semantic error, passing its message on
				if (multiline)
					message = "Semantic error: line "+Integer.toString(((TargetError) e).getErrorLineNumber())+". ";
				else
					message = "Semantic error: ";
				if ( twbl.getMessage() != null ) message = message.concat(twbl.getMessage());
			}
		}
		else if ( e instanceof ParseException )
		{
			message = e.getMessage();
			// Only the first match is replaced. The pattern covers each mix of upper and lower
			// case on P and E.
			message = message.replaceFirst("[Pp]arse [Ee]rror", "Syntax error:");
			
			// The greedy ".*" removes everything from the first "at" up to the last digit that is
			// followed by a comma.
			if ( !multiline ) {
				 // For the single-line form, the line number is dropped
				 // from parse errors.
				message = message.replaceFirst("at.*[0-9]\\,\\s*", "");
			}
			else
			{
				// otherwise, for the terminal, only the " at" is removed.
				message = message.replaceFirst(" at", "");
			}
		}
		else if ( e instanceof EvalError )
		{
			// We do not have an exception thrown inside our code. For now, we give
			// a error preamble, a label, and the Java message.
			
			message = e.getMessage();
			
			// This strips the sourced-file prefix. The next line keeps the "E" of "Lexical error",
			// so that text becomes "Error".
			message = message.replaceFirst("Sourced file:.*' :\\s", "");
			message = message.replaceFirst("Sourced file:.*Lexical e", "E");

			// If this is a semantic error which isn't picked
			// up before we get here, we start by labelling it as semantic.
			// This acts as a catch-all for errors that aren't picked up earlier.
			
			message = message.replace("(Strict Java mode)", "");
			
			if ( message.startsWith("Error in method invocation") ) {
				// analyse the message in order to make it more human-readable
				message = message.replace("Error in method invocation", "");
				message = message.replace(": Method", "Message");
				message = message.replace("found in", "understood by");
			}
			
			if (!multiline) {
				// Messages that already start with "Error at line" are left without the semantic
				// label in both forms.
				if (!message.startsWith("Error at line"))
					message = "Semantic error: " + message;
			} else {
				// We're using the terminal for the output
				if (!message.startsWith("Error at line"))
					message = "Semantic error: line " + Integer.toString(((EvalError) e).getErrorLineNumber()) + ". " + message;
			}
			
		}
		return message;
	}
	
	public String parse(Exception e) {
		return this.parse(e, false);
	}
}
