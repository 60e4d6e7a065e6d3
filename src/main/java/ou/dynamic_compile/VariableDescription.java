/*
 * Describes one variable by its name, its element type name and its array depth, and holds a value
 * that may be set later. getSignature appends one "[]" per array dimension to the element type.
 * getCast builds on getSignature for arrays and maps primitive names to wrapper class names.
 * setValue is the only way to mark the variable initialized.
 */
package ou.dynamic_compile;

public class VariableDescription {
    
    private String name;
    private String signature;
    private int arrayDepth;
    private boolean primitive;
    private Object value;
    private boolean initialized;
    
	/**
	 * arrayDepth counts array dimensions: 0 means not an array, 2 means a two-dimensional array. The
	 * value starts as null and uninitialized.
	 */
	public VariableDescription(String name, String signature, int arrayDepth, boolean isPrimitive){
		this.name = name;
		this.signature = signature;
                this.value = null;
                this.arrayDepth = arrayDepth;
                this.primitive = isPrimitive;
                this.initialized = false;
	}
        
        /**
         * Marks the variable initialized even when the value given is null, so isInitialized tells
         * "explicitly assigned null" apart from "never assigned".
         */
        public void setValue(Object value){
            this.value = value;
            this.initialized = true;
        }
        
        public String getName(){
            return name;
        }
        
        public String getSignature(){
            // Works on a copy of the element type; a null signature would make the String
            // constructor throw NullPointerException.
            String result = new String(signature);
            
            // Appends one pair of brackets per dimension, e.g. signature "int" with arrayDepth 2
            // yields "int[][]", while depth 0 returns the element type unchanged.
            for(int i = 0; i < arrayDepth; i++)
                result += "[]";
            
            return result;
        }
        
        // Maps a primitive type name to the name of its wrapper class
        private String primitiveTypeToCast(String type){            
            // Comparison is case-sensitive, so "Int" or "Integer" falls through to the final fixed
            // return value rather than a wrapper name.
            if("boolean".equals(type))
                return "Boolean";
            else if("byte".equals(type))
                return "Byte";
            else if("char".equals(type))
                return "Character";
            else if("double".equals(type))
                return "Double";
            else if("float".equals(type))
                return "Float";
            else if("int".equals(type))
                return "Integer";
            else if("long".equals(type))
                return "Long";
            else if("short".equals(type))
                return "Short";
            else
                return "Huh?";
        }
        
        public String getCast(){
            // Arrays are checked before the primitive flag, so an "int" with depth 1 yields
            // "int[]" rather than a wrapper name; only non-array primitives, e.g. "int", become
            // "Integer".
            if(arrayDepth > 0) // getSignature works here
                return getSignature();
            else if(primitive) // option is a primitive type
                return primitiveTypeToCast(signature);
            else // object
                return signature; // return data type
        }
        
        public Object getValue(){
            return value;
        }
        
        public boolean isPrimitive(){
            return primitive;
        }
        
        /**
         * Any positive depth counts as an array; a negative depth is treated like zero here and in
         * getSignature.
         */
        public boolean isArray(){
            return arrayDepth > 0;
        }
        
        public boolean isInitialized(){
            return initialized;
        }
}
