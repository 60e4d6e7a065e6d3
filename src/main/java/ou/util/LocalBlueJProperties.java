/*
 * Loads pairs from bluej/bluej.properties under the user's home directory into this map when the
 * map is built. Lines starting with # are skipped, and the rest are split on '='. If the file is
 * missing, the map stays empty. A read error is printed and stops the loading, and the pairs read
 * so far are kept. The main method prints the home directory and each loaded pair.
 */
package ou.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Scanner;

// reads the bluej properties file into a map of key/value pairs
public class LocalBlueJProperties<K, V> extends HashMap<String, String> {

    public LocalBlueJProperties() {
        String path = System.getProperty("user.home");
        File bjpFile = new File(path, "bluej" + File.separator + "bluej.properties");

        // don't assume the file exists.
        if (bjpFile.exists()) {
            Scanner fileScanner = null;

            try {
                fileScanner = new Scanner(new BufferedReader(new FileReader(bjpFile)));
                while (fileScanner.hasNextLine()) {
                    String line = fileScanner.nextLine();
                    if (!line.startsWith("#")) {
                        Scanner lineScanner = new Scanner(line);
                        // With '=' as the delimiter, a=b=c gives key a and value b, and the rest
                        // is dropped. key= has no second token and is skipped. Spaces are kept, so
                        // "k = v" stores "k " and " v".
                        lineScanner.useDelimiter("=");

                        // On an empty line, next() throws; the exception is printed and the loop
                        // goes on to the next line.
                        try {
                            String key = lineScanner.next();
                            if (lineScanner.hasNext()) {
                                String value = lineScanner.next();
                                // A later line with the same key overwrites the earlier value.
                                put(key, value);
                            }                       
                        } catch (Exception anException) {
                            System.out.println(anException);
                        }
                    }
                }
            } catch (Exception anException) {
                System.out.println(anException);
            } finally {
                // If opening the file failed, fileScanner is still null, so close throws and that
                // exception is printed as well.
                try {
                    fileScanner.close();
                } catch (Exception anException) {
                    System.out.println(anException);
                }
            }
        }
    }

    public static void main(String[] args) {
        System.out.println(" user.home property " + System.getProperty("user.home"));

        LocalBlueJProperties<String, String> lbjp = new LocalBlueJProperties<>();
        for (String key: lbjp.keySet()){
            System.out.println(key + " " + lbjp.get(key));
        }

    }
}
