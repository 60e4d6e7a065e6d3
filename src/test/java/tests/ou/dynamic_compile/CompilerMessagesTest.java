package tests.ou.dynamic_compile;

import ou.dynamic_compile.*;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import ou.bsh.OUInterpreter_dynamic;

/**
 * What the compiling interpreter prints for a snippet that does not compile (DynamicCompiler) or
 * throws (ExceptionPrinter): lines are those of the snippet.
 */
public class CompilerMessagesTest
{
    private static final PrintStream OUT = System.out;
    private final OUInterpreter_dynamic in = new OUInterpreter_dynamic(null);
    private final Compiler compiler = new Compiler();

    // Makes the protected processMessage reachable from the tests
    private static class Compiler extends DynamicCompiler
    {
        @Override
        public String processMessage(String src, int pos, String message)
        { return super.processMessage(src, pos, message); }
    }

    // Runs a snippet as the workspace does and gives what it printed
    private String run(String code)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try { in.eval(code, true); }
        finally { System.setOut(OUT); }
        return b.toString();
    }

    private static int count(String text, String part)
    { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    @Test
    public void compileErrorsNameTheSnippetLine()
    {
        run("int x = 1;");
        String out = run("x = 2;\nx = \"a\";");
        assertTrue(out, out.startsWith("Compilation failed"));
        assertTrue(out, out.contains("\nError: line 2 - incompatible types: java.lang.String cannot be converted to int\n"));
        assertEquals("a failed compile runs nothing", 1, in.getVariableValue("x"));

        // The same message on two lines is printed once
        out = run("int q = zz;\nint r = zz;");
        assertEquals(out, 1, count(out, "Error:"));
        assertTrue(out, out.contains("Error: line 1 - cannot find symbol - variable zz\n"));

        out = run("int k = 1;\nint k = 2;");
        assertTrue(out, out.contains("Error: line 2 - variable k is already defined\n"));

        run("int y;");
        out = run("x = 3;\nint z = y + 1;");
        assertTrue(out, out.contains("\nError: variable y might not have been initialized\n"));
        assertFalse(out, out.contains("line"));
    }

    // The line named is the generated closing line after the snippet
    @Test
    public void unbalancedBraceIsReportedOnTheClosingLine()
    {
        String out = run("int x = 1;\nif (x > 0) {");
        assertEquals(out, 1, count(out, "Error:"));
        assertTrue(out, out.contains("Error: line 4 - Syntax error, probably missing }\n"));
    }

    @Test
    public void processMessageShortensJavacMessages()
    {
        assertEquals("incompatible types - found java.lang.String but expected int", compiler.processMessage(
            "X.java", 17, "X.java:17: incompatible types\n  found   : java.lang.String\n  required: int"));
        assertEquals("cannot find symbol - method f()",
            compiler.processMessage("", 3, "cannot find symbol\n  symbol: method f()"));
        // Left to the caller: a message of another kind, or on one line
        assertNull(compiler.processMessage("", 3, "';' expected"));
        assertNull(compiler.processMessage("", 3, "incompatible types: int cannot be converted to String"));
    }

    @Test
    public void exceptionNamesClassMessageAndSnippetLine()
    {
        run("int x = 1;");
        String out = run("x = 2;\nString t = \"abc\";\nint n = Integer.parseInt(t);");
        assertTrue(out, out.startsWith("java.lang.NumberFormatException: For input string: \"abc\"\n  in java.base/"));
        // The frames below the snippet's are left out
        assertTrue(out, out.endsWith("\n  in (OUWorkspace:3)\n"));
        assertEquals("variables are as before the run", 1, in.getVariableValue("x"));
        assertNull(in.getVariableSignature("t"));
    }
}
