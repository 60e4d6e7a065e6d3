package ou.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a whole text file when constructed; a file that cannot be read throws.
 */
public class ReadFile {
    private String contents;

    public ReadFile(File file) throws IOException {
        contents = new String(Files.readAllBytes(file.toPath()));
    }

    public String getContents() {
        return contents;
    }
}
