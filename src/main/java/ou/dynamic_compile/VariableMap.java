/*
 * HashMap from String keys to VariableDescription values, adding no members of its own.
 */
package ou.dynamic_compile;

import java.util.HashMap;

public class VariableMap extends HashMap<String, VariableDescription> {
    
}
