/*
 * Feeds snippets through one shared OUInterpreter_dynamic and reads back what it keeps: declared
 * names with their signatures, primitive and array flags, values carried into later runs, and the
 * VariableDescription for the last statement. The run helper swaps System.out for a buffer around
 * each eval and leaves the output in printed, which value and the assertion messages read. Because
 * the interpreter lives across runs within a test, later snippets depend on earlier declarations.
 * The last two tests check VariableDescription signatures and casts directly, and
 * OUInterpreterLogger output written to a temporary file.
 */
package tests.ou.dynamic_compile;

import ou.dynamic_compile.*;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ou.bsh.OUInterpreterLogger;
import ou.bsh.OUInterpreter_dynamic;

/**
 * The rules the compiling interpreter rests on: the declarations Runner finds with the snippet
 * grammar, the values kept for the next run, the value of the last statement.
 */
public class RunnerRulesTest
{
    /**
     * Kept so each run can put the real console back after redirecting output.
     */
    private static final PrintStream OUT = System.out;
    /**
     * Not final because otherDeclarationFormsWorkInTheNextRun swaps in a fresh interpreter for
     * each case; the other tests reuse the one made with the test instance.
     */
    private OUInterpreter_dynamic in = new OUInterpreter_dynamic(null);
    /**
     * Output of the latest run, set in the finally block so it is filled even when eval throws.
     */
    private String printed;

    // Runs a snippet as the workspace does, keeping what it prints
    private VariableDescription run(String code)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        // eval's VariableDescription is returned as is; value reads a null result as a failed run.
        try { return in.eval(code, true); }
        finally { System.setOut(OUT); printed = b.toString(); }
    }

    // The value of the last statement; fails if the run failed or gave none
    private Object value(String code)
    {
        VariableDescription d = run(code);
        assertNotNull(code + " failed: " + printed, d);
        // An uninitialized description stands for a statement with no value, such as a declaration
        // or a void call.
        assertTrue(code + " gave no value", d.isInitialized());
        return d.getValue();
    }

    @Test
    public void declarationsAreKeptForTheNextRun()
    {
        // A run made only of declarations gives no value, yet each declared name, both from the
        // comma list included, is kept.
        assertFalse(run("int x = 5;\nint[][] grid = new int[2][3];\n"
            + "Map<String, List<Integer>> m = new HashMap<>();\nint a = 1, b = 2;\nfinal int c = 3;").isInitialized());
        assertEquals("int", in.getVariableSignature("x"));
        assertTrue(in.varIsPrimitive("x") && !in.varIsArray("x"));
        assertEquals("int[][]", in.getVariableSignature("grid"));
        assertTrue(in.varIsArray("grid"));
        // The signature is expected without the space the snippet wrote after the comma.
        assertEquals("Map<String,List<Integer>>", in.getVariableSignature("m"));
        assertFalse(in.varIsPrimitive("m"));

        assertEquals(7, value("grid[1][2] = 7;"));
        assertEquals(7, ((int[][]) in.getVariableValue("grid"))[1][2]);
        // The last statement is names.add, which gives true, while the declaration before it on
        // the same line is still kept.
        assertEquals(true, value("ArrayList<String> names = new ArrayList<String>(); names.add(\"Ann\");"));
        assertEquals("ArrayList<String>", in.getVariableSignature("names"));
        assertEquals(1, value("names.size()"));
        // x is 5 from the first run, so x + a + b + c is 5 + 1 + 2 + 3 = 11; the list in m holds 5
        // because add ran before the assignment.
        assertEquals(11, value("m.put(\"k\", new ArrayList<Integer>());\nm.get(\"k\").add(x);\nx = x + a + b + c"));
        assertEquals("{k=[5]}", in.getVariableValue("m").toString());
    }

    @Test
    public void declarationWithoutValueIsListedUninitialized()
    {
        assertFalse(run("int y;").isInitialized());
        // y is listed even though it has no value yet.
        assertEquals(Arrays.asList("y"), Arrays.asList(in.getVariableNames()));
        assertFalse(in.varIsInitialized("y"));
        assertEquals(4, value("y = 4"));
        assertTrue(in.varIsInitialized("y"));
        assertEquals(4, in.getVariableValue("y"));
    }

    @Test
    public void declarationsAfterBlocksInTheSameRunAreKept()
    {
        // Each declaration follows a statement with braces (loop, local class, lambda, try,
        // switch), to check that declarations after a closing brace are still found.
        run("int n = 0;\nfor (int i = 0; i < 3; i++) { n += i; }\nString afterFor = \"done\";\n"
            + "class P { int v = 2; }\nint afterClass = new P().v;\n"
            + "Runnable r = () -> { System.out.print(\"\"); };\nString afterLambda = \"L\";\n"
            + "try { n = n / 0; } catch (ArithmeticException e) { n = -1; }\nString afterTry = \"T\";\n"
            + "switch (n) { case -1: n = 9; break; default: n = 0; }\nString afterSwitch = \"S\"");
        // The loop leaves n at 0 + 1 + 2 = 3, dividing by zero sends control to the catch, which
        // sets -1, and case -1 sets 9.
        assertEquals(printed, 9, in.getVariableValue("n"));
        for (String v : new String[] {"afterFor", "afterClass", "afterLambda", "afterTry", "afterSwitch"})
            assertTrue(v, in.varIsInitialized(v));
        assertEquals("done", in.getVariableValue("afterFor"));
        // Names declared inside the statements stay local
        assertNull(in.getVariableSignature("i"));
        assertNull(in.getVariableSignature("e"));
    }

    @Test
    public void evalGivesTheValueOfTheLastStatement()
    {
        // CR LF line ends and a tab indent must not hide the second declaration.
        assertFalse(run("int w = 1;\r\n\tint v = w + 1;").isInitialized());
        // An indented statement on a later line of Windows text
        assertEquals(3, value("w = 2;\r\n\tw = v + 1"));
        // w is 3 from the line before; w++ gives the old value 3 and leaves 4, then --w gives 3
        // again.
        assertEquals(3, value("w++;"));
        assertEquals(3, value("--w"));
        assertEquals("nb", value("new StringBuilder(\"nb\")").toString());
        // A void call gives no value, though what it prints is still captured.
        assertFalse(run("System.out.println(\"void\");").isInitialized());
        assertEquals("void", printed.trim());
    }

    // A last statement without a root node (a block) gives no value, whatever came before
    @Test
    public void blockAsLastStatementGivesNoValue()
    {
        run("int x = 1;");
        assertFalse("the loop gave the value of x = 6",
            run("x = 6;\nfor (int i = 0; i < 1; i++) { }").isInitialized());
    }

    // Each declared in one run and used in the next, in a fresh interpreter
    @Test
    public void otherDeclarationFormsWorkInTheNextRun()
    {
        // Each row is a declaration, a snippet using it, and the expected value as text.
        String[][] cases = {
            {"int c[] = {3};", "c[0] = 4", "4"},
            {"String[] sa = {\"a\"};", "sa[0] = \"b\"", "b"},
            {"List<? extends Number> ln = new ArrayList<Integer>();", "ln.size()", "0"}};
        // Failures are gathered so a single run reports every failing form, with its output on one
        // line.
        List<String> failed = new ArrayList<String>();
        for (String[] c : cases) {
            in = new OUInterpreter_dynamic(null);
            run(c[0]);
            VariableDescription d = run(c[1]);
            if (d == null || !c[2].equals(String.valueOf(d.getValue())))
                failed.add(c[0] + " then " + c[1] + ": " + printed.trim().replace('\n', ' '));
        }
        assertEquals(new ArrayList<String>(), failed);
    }

    @Test
    public void signatureAndCastFollowArrayDepthAndPrimitiveness()
    {
        // getSignature adds one pair of brackets per level of depth, so depth 2 on int gives
        // int[][].
        VariableDescription grid = new VariableDescription("g", "int", 2, true);
        assertEquals("int[][]", grid.getSignature());
        assertEquals("int[][]", grid.getCast());
        // A primitive that is not an array casts to its wrapper class, while a primitive array
        // keeps its own type.
        assertEquals("Character", new VariableDescription("c", "char", 0, true).getCast());
        assertEquals("String[]", new VariableDescription("s", "String", 1, false).getCast());
        assertEquals("List<String>", new VariableDescription("l", "List<String>", 0, false).getCast());
    }

    @Test
    public void loggerHidesValuesAndCanBeSwitchedOff() throws Exception
    {
        File f = File.createTempFile("ouLog", ".txt");
        f.deleteOnExit();
        OUInterpreterLogger log = new OUInterpreterLogger(f);
        // With variable logging off, logValue still records the name and class but not the value's
        // text.
        log.setVariableLogging(false);
        log.logValue("[get]", "pw", new StringBuilder("secret"));
        new Runner(false).printSystemClasspath(log);
        String text = new String(Files.readAllBytes(f.toPath()));
        // Only the first class path entry is checked.
        assertTrue(text, text.contains("Classpath entry: " + System.getProperty("java.class.path").split(File.pathSeparator)[0]));
        assertTrue(text, text.contains("[get] pw:class java.lang.StringBuilder:[value logging disabled]"));
        assertFalse(text, text.contains("secret"));

        // After disableLogging, none of the writing calls below may change the file, so it must
        // equal the text read before.
        log.disableLogging();
        log.printf("%s\n", "after");
        log.println("after");
        log.logValue("[get]", "n", 1);
        log.printStacktrace(new Exception("after"));
        log.printRaw("after");
        assertEquals(text, new String(Files.readAllBytes(f.toPath())));
    }
}
