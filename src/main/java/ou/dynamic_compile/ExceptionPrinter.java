/*
 * Reports an exception from a generated snippet: the full trace goes to the logger, then standard
 * output gets the class, the message and the frames down to the first generated one.
 */
package ou.dynamic_compile;

import ou.bsh.OUInterpreterLogger;

public class ExceptionPrinter
{

	public static void printException(Throwable e, int firstLine, OUInterpreterLogger logger) {
		logger.printStacktrace(e);
		
		StackTraceElement[] stack = e.getStackTrace();

		System.out.print(e.getClass().getName());
		if ( e.getMessage() != null && e.getMessage().length() > 0 )
			System.out.println(": " + e.getMessage() );
		else
			System.out.println();
		
		if ( stack.length > 0 ) {
			for ( StackTraceElement element : stack ) {
				if ( element.getClassName().contains(Runner.dynamicClassName) ) {
					System.out.printf("  in (OUWorkspace:%d)\n", element.getLineNumber() - firstLine);
					return;
				}
				else
					System.out.printf("  in %s\n", element.toString());
			}
		}
		else
			System.out.printf("%s at unknown line\n", e.getClass().getName());
	}
	
}
