package tests.ou.bsh;

import ou.bsh.*;

import java.io.File;

import javax.swing.JFrame;

/** ProjectClassesTest on the BeanShell workspace, in a JVM of its own. */
public class BshProjectClassesTest extends ProjectClassesTest {

    @Override
    JFrame workspace(File dir, String pkg) {
        return pkg == null ? new OUWorkspace_bsh(dir, dir.getName(), false, "") : new OUWorkspace_bsh(dir, pkg, false, pkg, "");
    }
}
