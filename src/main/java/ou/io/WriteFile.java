package ou.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the text to the file when constructed, replacing what was there.
 */
public class WriteFile {

    public WriteFile(File file, String text) throws IOException {
        FileWriter fw = new FileWriter(file);
        try {
            fw.write(text);
        } finally {
            fw.close();
        }
    }
}
