/*
 * Contract every generated snippet class implements: run executes the snippet, then
 * getHadException tells whether it threw.
 */
package ou.dynamic_compile;

import ou.bsh.OUInterpreterLogger;

public interface BaseCompile
{
  public Object run(VariableMap vars, int firstLine, OUInterpreterLogger logger);
  public boolean getHadException();
}
