package ou.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files with one extension, e.g. "txt".
 */
public class M255FileFilter extends FileFilter {
    private String extension;
    private String description;

    public M255FileFilter(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    public boolean accept(File f) {
        return f.isDirectory() || extension.equalsIgnoreCase(getExtension(f));
    }

    public String getDescription() {
        return description;
    }

    /**
     * The text after the last dot of the name, or null when there is none, e.g. "a.txt" gives "txt".
     */
    public String getExtension(File f) {
        String name = f.getName();
        int i = name.lastIndexOf('.');
        if (i < 0) return null;
        return name.substring(i + 1);
    }
}
