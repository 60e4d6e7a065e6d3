package ou.bsh;

import bsh.NameSpace;
import bsh.Variable;

public class BshNameSpace extends NameSpace 
{
	public BshNameSpace(NameSpace parent, String name)
	{
		super(parent, name);
	}

	
	/**
	 *  Override getVariableImpl() so that we don't get an exception if the var 
	 *  isn't set. We return null instead.
	 */
	
	@Override
	public Variable getVariableImpl( String name, boolean recurse )
	{
		// Any exception from the lookup, not only an unset name, becomes null. Callers cannot tell
		// a failed lookup from an unset variable.
		try
		{
			return super.getVariableImpl(name, recurse);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
