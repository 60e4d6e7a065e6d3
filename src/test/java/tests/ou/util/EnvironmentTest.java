/*
 * Checks the ou.util helpers that depend on the user's setup: the properties file read from the
 * home folder, window placement relative to a controller frame, the single-instance check, class
 * lookup and the class loader. Before each test user.home points at a fresh temporary folder, so
 * properties files are written there. After each test it is restored, the controller key is
 * cleared from UIManager and every window is disposed on the event thread. Tests that build Swing
 * windows run their bodies inside invokeAndWait.
 */
package tests.ou.util;

import ou.util.*;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ou.accessibility.AccessibilityObject;

public class EnvironmentTest {

    /**
     * A frame class of its own, so the single-instance check compares only these windows.
     */
    public static class Win extends JFrame {
    }

    /**
     * Claims through isBlueJ to run under the launcher, so the single-instance check treats it
     * differently.
     */
    public static class BlueJWin extends Win implements BlueJLaunch {
        public boolean isBlueJ() {
            return true;
        }
    }

    private String home;
    private File dir;

    @Before
    public void newHome() throws Exception {
        // Saved so restore can put it back; the properties code finds the home folder through this
        // property.
        home = System.getProperty("user.home");
        dir = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", dir.getPath());
    }

    @After
    public void restore() throws Exception {
        System.setProperty("user.home", home);
        // Clears the controller set by the placement test so later tests see none.
        UIManager.put("this.frame", null);
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                w.dispose();
        });
    }

    /** Writes ~/bluej/bluej.properties with the lines given. */
    private void properties(String... lines) throws Exception {
        File f = new File(dir, "bluej/bluej.properties");
        f.getParentFile().mkdirs();
        // Lines are joined with \n and the file has no trailing newline.
        Files.write(f.toPath(), String.join("\n", lines).getBytes());
    }

    @Test
    public void blueJPropertiesAreReadFromTheHomeFolder() throws Exception {
        // With no file in the new home, the map is empty and the screen reader flag is off.
        assertTrue(new LocalBlueJProperties<String, String>().isEmpty());
        assertFalse(new AccessibilityObject().getScreenReader());

        // A commented line is skipped, an empty value is dropped, and a line splits at = into key
        // and value with spaces kept, so "b = x=y" gives key "b " and value " x".
        properties("#ou.accessibility.screenreader=true", "bluej.lookAndFeel=system", "empty=", "b = x=y",
                "ou.accessibility.screenreader=TRUE");
        Map<String, String> expected = new HashMap<>();
        expected.put("bluej.lookAndFeel", "system");
        expected.put("b ", " x");
        expected.put("ou.accessibility.screenreader", "TRUE");
        assertEquals(expected, new LocalBlueJProperties<String, String>());
        assertTrue(new AccessibilityObject().getScreenReader());

        properties("ou.accessibility.screenreader=yes");
        // TRUE counted as true above, but yes does not.
        assertFalse(new AccessibilityObject().getScreenReader());

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            LocalBlueJProperties.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main prints the user.home line with a leading space, then each key and value separated
        // by a space; line ends are normalised for the comparison.
        assertEquals(" user.home property " + dir.getPath() + "\nou.accessibility.screenreader yes\n",
                buf.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void windowsArePlacedOverTheControllerOrCentred() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            JDialog d = new JDialog();
            d.setSize(200, 100);
            M250Environment.setLocation(d);
            // With no controller, a 200 by 100 dialog is centred on the screen.
            assertEquals(new Point((screen.width - 200) / 2, (screen.height - 100) / 2), d.getLocation());

            JFrame controller = new JFrame();
            controller.setBounds(100, 100, 400, 300);
            controller.setVisible(true);
            UIManager.put("this.frame", controller);
            assertSame(controller, M250Environment.getController());
            M250Environment.setLocation(d);
            // Centred over the 400 by 300 controller at 100,100: 100 + (400 - 200) / 2 = 200 on
            // both axes.
            assertEquals(new Point(200, 200), d.getLocation());
            JFrame f = new JFrame();
            f.setSize(100, 50);
            M250Environment.setLocation(f);
            // For 100 by 50: 100 + (400 - 100) / 2 = 250 and 100 + (300 - 50) / 2 = 225.
            assertEquals(new Point(250, 225), f.getLocation());

            // beside it, with a 10 pixel gap, or at the edge of the screen
            M250Environment.setLocation(f, M250Environment.BELOW);
            // BELOW keeps the controller's x and puts the top 10 pixels under its bottom edge: 100
            // + 300 + 10 = 410.
            assertEquals(new Point(100, 410), f.getLocation());
            M250Environment.setLocation(f, M250Environment.LEFT);
            // LEFT would give 100 - 100 - 10 = -10, which is off screen, so x is 0 while y stays
            // at the controller's top.
            assertEquals(new Point(0, 100), f.getLocation());
        });
    }

    @Test
    public void oneInstanceWhileNoOtherFrameOfTheClassShows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Win a = new Win(), b = new Win();
            assertEquals(M250Environment.MAIN, M250Environment.getEnvironment());
            // a is not shown yet, so b is the only instance.
            assertTrue(M250Environment.oneInstanceInBlueJ(b));
            a.setSize(50, 50);
            a.setVisible(true);
            // Once a shows, b is no longer the only frame of its class.
            assertFalse(M250Environment.oneInstanceInBlueJ(b));
            // a frame that says it runs in BlueJ, when BlueJ is not running, is not checked
            BlueJWin c = new BlueJWin();
            c.setVisible(true);
            assertTrue(M250Environment.oneInstanceInBlueJ(c));
            a.setVisible(false);
            c.dispose();
            // With a hidden and c disposed, b is again the only one.
            assertTrue(M250Environment.oneInstanceInBlueJ(b));
        });
    }

    @Test
    public void classTestGivesNullForUnknownClasses() {
        assertSame(String.class, OUClassTest.forName("java.lang.String"));
        // An unknown name gives null rather than an exception.
        assertNull(OUClassTest.forName("no.such.Clazz"));
    }

    @Test
    public void classLoaderHandsWhatItLacksToItsParent() throws Exception {
        OUClassLoader loader = new OUClassLoader();
        // A class it does not hold itself comes from the parent, as the very same Class object.
        assertSame(String.class, loader.loadClass("java.lang.String"));
        try {
            loader.loadClass("no.such.Clazz");
            fail("loaded a class nobody has");
        } catch (ClassNotFoundException e) {
        }
    }
}
