/*
 * Keeps compiled class files in memory by name and defines classes from their bytes; loading asks
 * the parent loader first, so findClass only sees names the parent cannot resolve.
 */
package ou.dynamic_compile;

import java.util.HashMap;
import java.util.Map;

public class DynamicCompileClassLoader extends ClassLoader
{
	private Map<String,ClassFileObject> filesMap = new HashMap<String,ClassFileObject>();

    public DynamicCompileClassLoader()
    {
		super(DynamicCompileClassLoader.class.getClassLoader());
    }
    
    public void put(String name, ClassFileObject classFile)
    {
    	filesMap.put(name, classFile);
    }
    
    public byte[] getClassBytes(final String name) throws ClassNotFoundException
    {
    	try
    	{
	    	ClassFileObject classFile = filesMap.get(name);
	    	// An unregistered name returns null here; findClass turns that null into
	    	// ClassNotFoundException.
	    	if ( classFile == null ) return null;
	    	
	    	return classFile.getClassBytes();
    	}
    	catch(final Exception ex) 
    	{
    		// Any failure while reading the bytes is rethrown as ClassNotFoundException carrying
    		// the cause.
    		throw new ClassNotFoundException("Class name: " + name, ex);
    	}
    	
    }
    
    protected Class<?> findClass(final String name) throws ClassNotFoundException
    {
    	final byte[] bytes = getClassBytes(name);
    	if ( bytes == null ) throw new ClassNotFoundException("Class name: " + name);
    	return defineClass(name, bytes, 0, bytes.length);
    }

}
