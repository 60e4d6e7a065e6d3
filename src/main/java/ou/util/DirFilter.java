package ou.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end in "." plus the given extension, e.g. "jar" accepts "shapes.jar".
 */
public class DirFilter implements FilenameFilter {
    private String extension;

    public DirFilter(String extension) {
        this.extension = "." + extension;
    }

    public boolean accept(File dir, String name) {
        return name.endsWith(extension);
    }
}
