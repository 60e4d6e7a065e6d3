package ou.dynamic_compile;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * Source held in a String. The name ends in the simple class name plus ".java", e.g.
 * "pkg.__MyClass__3" gives "string:///pkg/__MyClass__3.java".
 */
public class SourceFileObject extends SimpleJavaFileObject
{
    private String javaCode;

    public SourceFileObject(String fullName, String javaCode)
    {
        super(URI.create("string:///" + fullName.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
        this.javaCode = javaCode;
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors)
    { return javaCode; }
}
