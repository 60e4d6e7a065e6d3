/*
 * Sends compiler output to memory: each class file javac writes becomes a ClassFileObject
 * registered by name in one loader, and that loader is returned for every location so fresh
 * classes load at once; all other calls go to the wrapped standard manager.
 */
package ou.dynamic_compile;

import java.io.IOException;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

public class DynamicCompileFileManager<FileManager> extends ForwardingJavaFileManager<JavaFileManager>
{
	private DynamicCompileClassLoader classLoader = null;

    DynamicCompileFileManager(StandardJavaFileManager mgr)
    {
        super(mgr);
        classLoader = new DynamicCompileClassLoader();
        classLoader.setDefaultAssertionStatus(true);
    }

    @Override
    public JavaFileObject getJavaFileForOutput(Location location,
            String name, JavaFileObject.Kind kind,
            FileObject sibling) throws IOException {
        // The location is ignored, and a repeated name replaces the earlier entry in the loader's
        // map.
        ClassFileObject classFile = new ClassFileObject(name,kind);
        classLoader.put(name, classFile);
        return classFile;
    }

    @Override
    public ClassLoader getClassLoader(Location location) {
            return classLoader;
    }

}
