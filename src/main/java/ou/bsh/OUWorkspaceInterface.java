package ou.bsh;

/**
 * Abstract OU workspace
 *
 */

public interface OUWorkspaceInterface
{
	//Message types
	public static final int NO_MESSAGE = 0;
	/**
	 * Message type codes are consecutive: 0, 1 and 2.
	 */
	public static final int STD_MESSAGE = NO_MESSAGE+1;
	public static final int MICROWORLD_MESSAGE = STD_MESSAGE+1;
	
	/**
	 * Check is the workspace window is visible
	 * @return true if and only if the workspace is visible
	 */
	boolean isVisible();

	/**
	 * Dispose of the workspace
	 */
	void dispose();
	
	/**
	 * Set whether or not the workspace is always displayed on top of any other window.
	 * If Java permissions prevent this, throws a SecurityException
	 * 
	 * @param alwaysOnTop
	 */
	void setAlwaysOnTop (boolean alwaysOnTop) throws SecurityException;
	
	/**
	 * Actually close the current workspace
	 */
	void definitelyCloseOUWorkspace();
	
	/**
	 * Set whether or not the Workspace has to be manually closed
	 */
	void resetOnCompileOUWorkspace(boolean b);

	/**
	 * Set whether using a screenreader or not
	 */
	void setScreenreader(boolean b);
	
	/**
	 * Receives the variable name selected in OUScrollingList on double click or Enter.
	 */
	void doAction(Object name);
	
	/**
	 * Set execution control on button displays
	 * @param canDoExecute if true user can execute, if false user cannot
	 */
	void allowWorkspaceExecution(boolean canDoExecute);
}
