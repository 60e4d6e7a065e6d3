package tests.ou.bsh;

import ou.bsh.*;

import static org.junit.Assert.*;
import static tests.ou.bsh.WorkspaceJobs.find;
import static tests.ou.bsh.WorkspaceJobs.onEdt;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

import ou.text.DisplayAccessibleTextArea;

/**
 * Project classes and Graphical Display on the compiling workspace; BshProjectClassesTest runs the
 * same tests on the BeanShell workspace in its own JVM.
 */
public class ProjectClassesTest {

    // The controller shows itself and lists in its title what the workspace hands it.
    static final String MW = "import java.util.*; import ou.*; import ou.animate.*;\n"
        + "public class MW extends javax.swing.JFrame implements OUAnimatedObjectController {\n"
        + " List<OUAnimatedObject> objs = new ArrayList<>();\n"
        + " public MW() { super(\"MW:\"); setSize(200, 100); setVisible(true); }\n"
        + " public void add(OUAnimatedObject o) { objs.add(o); setTitle(getTitle() + \" \" + o); }\n"
        + " public void remove(OUAnimatedObject o) { objs.remove(o); }\n"
        + " public OUAnimatedComponent findShape(OUAnimatedObject o) {\n"
        + "  return objs.contains(o) ? new OUAnimatedComponent(o) {} : null; }\n"
        + " public void setOUAnimatedObjects(HashMap<String, OUAnimatedObject> m) {}\n"
        + " public String getOUAnimatedObjectName(OUAnimatedObject o) { return null; }\n"
        + " public void checkOUAnimatedObjects() {}\n"
        + " public void setScreenreader(boolean sr) {}\n}\n";

    // the workspaces redirect these into their Display Pane
    static final PrintStream OUT = System.out, ERR = System.err;
    JFrame ws;

    /** The workspace under test, pkg naming its package or null; BshProjectClassesTest builds the BeanShell one. */
    JFrame workspace(File dir, String pkg) {
        // The compiling workspace takes the project folder, the BeanShell one the package folder.
        return pkg == null ? new OUWorkspace(dir, dir.getName(), false, "") : new OUWorkspace(dir.getParentFile(), pkg, false, pkg, "");
    }

    @After
    public void tearDown() throws Exception {
        // the workspace, also one whose start failed, and the controller
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) f.dispose();
        });
        System.setOut(OUT);
        System.setErr(ERR);
    }

    /** A project: classes in the folder and in a sub-folder package, a jar in +libs, a controller. */
    static File project() throws Exception {
        File dir = Files.createTempDirectory("proj").toFile();
        write(dir, "Greeter.java", "public class Greeter { public int n() { return 100; } }");
        write(dir, "Ball.java", "public class Ball extends ou.OUAnimatedObject {\n String n;\n"
            + " public Ball(String n) { this.n = n; }\n public String toString() { return n; } }");
        write(dir, "MW.java", MW);
        write(new File(dir, "shapes"), "Square.java",
            "package shapes; public class Square { public static int area(int s) { return s * s; } }");
        compile(dir, "Greeter.java", "Ball.java", "MW.java", "shapes/Square.java");
        // +libs/extra.jar holds extra.Tool, compiled outside the project folder
        File lib = Files.createTempDirectory("lib").toFile();
        write(new File(lib, "extra"), "Tool.java",
            "package extra; public class Tool { public static int twice(int n) { return 2 * n; } }");
        compile(lib, "extra/Tool.java");
        new File(dir, "+libs").mkdir();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "+libs/extra.jar")))) {
            jar.putNextEntry(new JarEntry("extra/Tool.class"));
            jar.write(Files.readAllBytes(new File(lib, "extra/Tool.class").toPath()));
        }
        return dir;
    }

    @Test
    public void snippetsUseProjectClassesSubFolderPackagesAndJars() throws Exception {
        open(project(), null);
        run("int s = new Greeter().n();\ns = s + shapes.Square.area(3);");
        shows("109\n");
        // the jar's class, while the folder also holds a controller
        run("s = s + extra.Tool.twice(1000);");
        shows("2109\n");
    }

    @Test
    public void graphicalDisplayGetsEveryAnimatedObject() throws Exception {
        open(project(), null);
        run("Ball b1 = new Ball(\"b1\");");
        waitFor("b1", () -> variables().contains("b1"));
        assertNotNull("Graphical Display menu", item("Graphical Display", "Open"));

        // Open creates mw, hidden from the variables, and hands it the existing b1
        click("Graphical Display", "Open");
        waitFor("controller shown", () -> mw() != null && mw().isShowing());
        assertEquals("[b1]", balls());
        run("Ball b2 = new Ball(\"b2\");\nb1 = new Ball(\"b3\");");
        waitFor("b2", () -> variables().contains("b2"));
        assertEquals("[b1, b2, b3]", balls());
        assertFalse(variables().contains("mw"));
        // a run that makes no new object hands nothing again
        run("int n = 1;");
        waitFor("n", () -> variables().contains("n"));
        assertEquals("[b1, b2, b3]", balls());

        JFrame shown = mw();
        click("Graphical Display", "Close");
        waitFor("controller disposed", () -> !shown.isDisplayable());
    }

    @Test
    public void namedPackageRunsSnippetsInThePackage() throws Exception {
        File root = Files.createTempDirectory("proj").toFile();
        File pkg = new File(root, "pkg");
        write(pkg, "Shown.java", "package pkg; public class Shown { public static int v() { return 42; } }\n"
            + "class Hidden { static int w() { return 7; } }");
        compile(root, "pkg/Shown.java");
        open(pkg, "pkg");
        assertNull("no controller, no Graphical Display", item("Graphical Display", "Open"));
        run("int x;");
        waitFor("x", () -> variables().contains("x"));
        run("x = 5;");
        shows("5\n");
        run("x = Shown.v();");
        shows("42\n");
        // only the compiling interpreter runs the snippet inside the package
        if (ws instanceof OUWorkspace_bsh) return;
        run("x = Hidden.w();");
        shows("7\n");
    }

    // ---- helpers

    void open(File dir, String pkg) throws Exception {
        ws = noDialog(() -> onEdt(() -> workspace(dir, pkg)));
    }

    void click(String menu, String text) throws Exception {
        noDialog(() -> onEdt(() -> { item(menu, text).doClick(); return null; }));
    }

    /**
     * Runs a, closing any dialog shown meanwhile, and then fails naming those dialogs: a modal
     * dialog would otherwise block the test for good.
     */
    static <T> T noDialog(Callable<T> a) throws Exception {
        List<String> shown = new CopyOnWriteArrayList<>();
        Set<Window> seen = new HashSet<>();
        Thread watcher = new Thread(() -> {
            try {
                while (true) {
                    for (Window w : Window.getWindows())
                        if (w instanceof Dialog && w.isShowing() && seen.add(w)) {
                            JTextArea t = find(w, JTextArea.class, c -> true);
                            shown.add(((Dialog) w).getTitle() + ": " + (t == null ? "" : t.getText()));
                            SwingUtilities.invokeLater(w::dispose);
                        }
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        T t;
        try {
            t = a.call();
        } finally {
            watcher.interrupt();
            watcher.join();
        }
        assertEquals("dialogs shown", "[]", shown.toString());
        return t;
    }

    static void write(File dir, String name, String src) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), src.getBytes());
    }

    static void compile(File dir, String... files) {
        List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-cp", System.getProperty("java.class.path"), "-d", dir.getPath()));
        for (String f : files) args.add(new File(dir, f).getPath());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    /**
     * Selects the whole code pane and fires Action > Execute Selected. The caller waits for a
     * result or variable that the run's completion shows before the next run.
     */
    void run(String code) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTextArea pane = find(ws, JTextArea.class, c -> !(c instanceof DisplayAccessibleTextArea));
            pane.setText(code);
            pane.selectAll();
        });
        click("Action", "Execute Selected");
    }

    /** Waits for the Display Pane to show text. */
    void shows(String text) throws Exception {
        try {
            waitFor(text, () -> display().contains(text));
        } catch (AssertionError e) {
            assertEquals(text, display());
        }
    }

    JMenuItem item(String menu, String text) {
        for (Component m : ws.getJMenuBar().getComponents())
            if (m instanceof JMenu && ((JMenu) m).getText().equals(menu))
                for (Component i : ((JMenu) m).getMenuComponents())
                    if (i instanceof JMenuItem && ((JMenuItem) i).getText().equals(text)) return (JMenuItem) i;
        return null;
    }

    String display() throws Exception {
        return onEdt(() -> find(ws, DisplayAccessibleTextArea.class, c -> true).getText());
    }

    List<Object> variables() throws Exception {
        return onEdt(() -> {
            ListModel<?> m = find(ws, OUScrollingList.class, c -> true).getList().getModel();
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < m.getSize(); i++) l.add(m.getElementAt(i));
            return l;
        });
    }

    static JFrame mw() {
        for (Frame f : Frame.getFrames())
            if (f.getTitle().startsWith("MW:") && f.isDisplayable()) return (JFrame) f;
        return null;
    }

    /** The animated objects the controller was handed, sorted. */
    static String balls() {
        String[] s = mw().getTitle().substring(3).trim().split(" ");
        Arrays.sort(s);
        return Arrays.toString(s);
    }

    public static void waitFor(String what, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
