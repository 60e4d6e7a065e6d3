package tests.ou.bsh;

import ou.bsh.*;

import static org.junit.Assert.*;
import static ou.bsh.OUInterpreter.WhichInterpreter.useBsh;
import static ou.bsh.OUInterpreter.WhichInterpreter.useDynamic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** OUInterpreter on both kinds, and the messages of its OUError. */
public class InterpreterTest {

    /** A project folder: Foo in the folder, q.Bar in a sub-folder package. */
    static File project;

    @BeforeClass
    public static void makeProject() throws Exception {
        project = Files.createTempDirectory("proj").toFile();
        ProjectClassesTest.write(project, "Foo.java", "public class Foo { public static int v() { return 3; } }");
        ProjectClassesTest.write(new File(project, "q"), "Bar.java", "package q; public class Bar { public static int w() { return 4; } }");
        ProjectClassesTest.compile(project, "Foo.java", "q/Bar.java");
    }

    /** A BeanShell interpreter on dir; a dialog while it starts fails the test rather than blocking it. */
    static OUInterpreter bsh(File dir) throws Exception {
        return ProjectClassesTest.noDialog(() -> new OUInterpreter(useBsh, dir, null));
    }

    static List<String> names(OUInterpreter in) {
        List<String> l = new ArrayList<>(Arrays.asList(in.getVariableNames()));
        l.sort(null);
        return l;
    }

    @Test
    public void dynamicEvalKeepsVariablesBetweenRunsButNotFromAFailedRun() throws Exception {
        OUInterpreter in = new OUInterpreter(useDynamic, null);
        in.eval("int x = 5;");
        in.eval("x = x * 2;");
        assertEquals(10, in.get("x"));
        in.set("s", "ab");
        in.eval("s = s + x;");
        assertEquals("ab10", in.get("s"));
        assertEquals(Arrays.asList("s", "x"), names(in));
        in.unset("x");
        assertNull(in.get("x"));
        assertEquals(Arrays.asList("s"), names(in));

        // errors are printed, and a run that throws changes no variable
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            assertNull(in.eval("s + 1;"));
            in.eval("s = \"changed\";\nint[] a = new int[1];\na[2] = 1;");
        } finally {
            System.setOut(out);
        }
        assertEquals("ab10", in.get("s"));
        assertTrue(buf.toString(), buf.toString().contains("not a statement"));
        assertTrue(buf.toString(), buf.toString().contains("ArrayIndexOutOfBoundsException: Index 2 out of bounds for length 1\n  in (OUWorkspace:3)"));
    }

    @Test
    public void dynamicSetOfAnArrayDeclaresItInSourceForm() throws Exception {
        OUInterpreter in = new OUInterpreter(useDynamic, null);
        in.set("nums", new int[] {4, 5});
        in.set("grid", new String[][] {{"a"}});
        in.set("w", 3);
        in.eval("int y = nums[1] * 2 + grid[0][0].length();");
        in.eval("int z = w + 1;");
        assertEquals(11, in.get("y"));
        assertEquals(4, in.get("z"));
    }

    @Test
    public void bshEvalGetSetUnset() throws Exception {
        OUInterpreter in = bsh(project);
        in.eval("int x = 5;");
        assertEquals(10, in.eval("x * 2;"));
        in.set("s", "ab");
        assertEquals("ab5", in.eval("s + x;"));
        assertEquals(5, in.get("x"));
        assertTrue(names(in).containsAll(Arrays.asList("s", "x")));
        in.unset("x");
        assertNull(in.get("x"));
        assertFalse(names(in).contains("x"));
        // the project's classes, its sub-folder package imported
        assertEquals(7, in.eval("Foo.v() + Bar.w();"));
        // a project folder that cannot be listed, here one that is gone, still gives an interpreter
        assertEquals(2, bsh(new File(project, "gone")).eval("1 + 1;"));
    }

    @Test
    public void loadProjectClassAndLoadJarClass() throws Exception {
        String dir = project.getPath();
        OUInterpreter dyn = new OUInterpreter(useDynamic, null);
        Class<?> c = dyn.loadProjectClass("q/Bar", dir);
        assertEquals("q.Bar", c.getName());
        assertEquals(4, c.getMethod("w").invoke(null));
        assertEquals("Foo", dyn.loadJarClass("Foo.class", new FileInputStream(new File(project, "Foo.class"))).getName());
        assertNull(dyn.loadProjectClass("Nope", dir));

        // BeanShell finds classes on its own class path: by name, and a jar entry by its file name
        OUInterpreter bsh = bsh(project);
        assertEquals("q.Bar", bsh.loadProjectClass("q.Bar", dir).getName());
        assertNull(bsh.loadProjectClass("Nope", dir));
        assertEquals("q.Bar", bsh.loadJarClass("q/Bar.class", null).getName());
        assertNull(bsh.loadJarClass("q/Nope.class", null));
    }

    /** Asserts the single-line and multi-line messages of the error that code raises. */
    static void error(OUInterpreter in, String code, String single, String multi) {
        try {
            in.eval(code);
            fail("no error from " + code);
        } catch (OUError e) {
            assertEquals(single, e.parse());
            assertEquals(multi, e.parse(true));
        }
    }

    @Test
    public void bshErrorsParseToShortMessages() throws Exception {
        OUInterpreter in = bsh(project);
        // ParseException: the single-line form drops the line
        error(in, "int y = 1;\nint z = ;", "Syntax error: column 9.  Encountered: ;",
            "Syntax error: line 2, column 9.  Encountered: ;");
        // TargetError, with an ordinary exception and with a ClassCastException
        error(in, "int k = 0;\nthrow new IllegalStateException(\"boom\");", "Exception: java.lang.IllegalStateException: boom",
            "Exception: line 2. java.lang.IllegalStateException: boom");
        error(in, "throw new ClassCastException(\"cce\");", "Semantic error: cce", "Semantic error: line 1. cce");
        // plain EvalErrors, the method invocation one rewritten; a lexical error keeps its own line
        error(in, "Object o = \"s\";\nInteger i = (Integer) o;", "Semantic error: Cannot cast java.lang.String to java.lang.Integer",
            "Semantic error: line 2. Cannot cast java.lang.String to java.lang.Integer");
        error(in, "\"abc\".nosuch();", "Semantic error: Message nosuch() not understood by class'java.lang.String'",
            "Semantic error: line 1. Message nosuch() not understood by class'java.lang.String'");
        String lexical = "Error at line 1, column 11.  Encountered: <EOF> after : \"#;\"";
        error(in, "int q = #;", lexical, lexical);

        assertEquals("java.lang.IllegalStateException: x", OUError.parse_other(new IllegalStateException("x")));
        assertEquals("java.lang.IllegalStateException: null", OUError.parse_other(new IllegalStateException()));
    }
}
