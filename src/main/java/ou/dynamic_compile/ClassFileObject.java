/*
 * An in-memory class file: the compiler writes into the stream from openOutputStream, and
 * getClassBytes returns what was written.
 */
package ou.dynamic_compile;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * Keeps the bytes the compiler writes in memory.
 */
public class ClassFileObject extends SimpleJavaFileObject
{
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public ClassFileObject(String name, Kind kind)
    {
        super(URI.create("bytes:///" + name.replace('.', '/') + kind.extension), kind);
    }

    public byte[] getClassBytes()
    { return bytes.toByteArray(); }

    @Override
    public OutputStream openOutputStream()
    { return bytes; }
}
