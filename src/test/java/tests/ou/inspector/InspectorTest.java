/*
 * Drives inspector windows through their static entry points on the event thread and checks them
 * as a user sees them: titles, the rows of each window's table, the component that paints a cell,
 * and the windows that Enter or a double click opens. Windows are looked up afresh from
 * Frame.getFrames and matched on the name that ends their title, so helpers such as rows and enter
 * take a name, not a window. A nested window's name is its parent's name, a dot, and either the
 * field, the element index in brackets, or the class name of a single value. Every test ends by
 * closing all inspectors, so the next one starts with none open.
 */
package tests.ou.inspector;

import ou.inspector.*;

import static org.junit.Assert.*;
import static tests.ou.bsh.WorkspaceJobs.edt;
import static tests.ou.bsh.WorkspaceJobs.find;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import ou.OUColour;

public class InspectorTest {

    /**
     * Fields cover a primitive, a String, an array, a colour and a null reference; the test
     * expects rows in this declaration order.
     */
    public static class Pet {
        int age = 3;
        String name = "Rex";
        int[] marks = {7, 9};
        OUColour colour = OUColour.RED;
        Object owner;
    }

    @After
    public void closeAll() throws Exception {
        // invokeAndWait blocks until the windows are closed, so no window from one test is still
        // open when the next looks for windows.
        SwingUtilities.invokeAndWait(Inspector::closeAllInspectors);
    }

    /** The inspector windows open now. */
    private static List<Inspector> inspectors() {
        List<Inspector> open = new ArrayList<>();
        // isDisplayable leaves out disposed frames, which getFrames can still return.
        for (Frame f : Frame.getFrames())
            if (f instanceof Inspector && f.isDisplayable())
                open.add((Inspector) f);
        return open;
    }

    /** The open inspector on name, whose title ends in it, or null. */
    private static Inspector named(String name) {
        // The title ends in " : " and the name, so a lookup for p does not match the window named
        // p.marks.
        for (Inspector i : inspectors())
            if (i.getTitle().endsWith(" : " + name))
                return i;
        return null;
    }

    private static Inspector open(String name) {
        Inspector i = named(name);
        assertNotNull(name + " is not open", i);
        assertTrue(i.isShowing());
        return i;
    }

    private static JTable table(Container c) {
        // The predicate accepts any table.
        return find(c, JTable.class, t -> true);
    }

    /** The rows of name's table, cells joined by '|'. */
    private static List<String> rows(String name) {
        JTable t = table(open(name));
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < t.getRowCount(); r++) {
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c < t.getColumnCount(); c++)
                sb.append(c == 0 ? "" : "|").append(t.getValueAt(r, c));
            rows.add(sb.toString());
        }
        return rows;
    }

    /** Selects a row of name's table and presses Enter on it, as the user does. */
    private static void enter(String name, int row) throws Exception {
        JTable t = table(open(name));
        edt(() -> {
            t.setRowSelectionInterval(row, row);
            // A KEY_PRESSED of VK_ENTER sent straight to the table reaches its key handling as a
            // real press would.
            t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    /** The component that paints the unselected cell. */
    private static Component cell(String name, int row, int col) throws Exception {
        JTable t = table(open(name));
        Component[] c = new Component[1];
        edt(() -> {
            // Clearing the selection first makes prepareRenderer give the unselected look, so the
            // background is the cell's own colour.
            t.clearSelection();
            // The one-element array carries the result out of the lambda, which cannot assign a
            // local variable.
            c[0] = t.prepareRenderer(t.getCellRenderer(row, col), row, col);
        });
        return c[0];
    }

    @Test
    public void primitiveAndStringShowOneValueAndOnlyTheStringOpens() throws Exception {
        edt(() -> Inspector.inspector("x", 5, false));
        assertEquals("Inspector : int : x", open("x").getTitle());
        assertEquals(Arrays.asList("int|5"), rows("x"));
        // Enter on the int row opens nothing, so one window stays open.
        enter("x", 0);
        assertEquals(1, inspectors().size());

        edt(() -> Inspector.inspector("s", "hi", false));
        assertEquals(Arrays.asList("java.lang.String|\"hi\""), rows("s"));
        enter("s", 0);
        // A single value's nested window is named after the parent name and the value's class
        // name.
        String sub = "s.java.lang.String";
        assertEquals("Inspector : java.lang.String : " + sub, open(sub).getTitle());
        // A String opens as a length row followed by one char row per character.
        assertEquals(Arrays.asList("length|int|2", "[0]|char|'h'", "[1]|char|'i'"), rows(sub));
        // characters open nothing
        enter(sub, 1);
        // Three windows: x, s and the String window; the char row added none.
        assertEquals(3, inspectors().size());
    }

    @Test
    public void colourCellIsPaintedInTheColourAndOpensItsComponents() throws Exception {
        edt(() -> Inspector.inspector("c", OUColour.PINK, false));
        // A single-value table has two columns, so column 1 holds the value.
        Component c = cell("c", 0, 1);
        assertTrue(c instanceof OUColourRenderer);
        assertEquals(OUColour.PINK, c.getBackground());
        // the accessible name still tells the colour
        assertEquals("PINK", c.getAccessibleContext().getAccessibleName());
        enter("c", 0);
        // Enter opens the colour's red, green and blue as int rows.
        assertEquals(Arrays.asList("red|int|255", "green|int|175", "blue|int|175"), rows("c.ou.OUColour"));
    }

    @Test
    public void objectFieldsOpenNestedInspectors() throws Exception {
        Pet pet = new Pet();
        edt(() -> Inspector.inspector("p", pet, true));
        assertEquals("Inspector : " + Pet.class.getName() + " : p", open("p").getTitle());
        // Rows give field name, declared type and value: strings quoted, arrays as Inspect array,
        // colours by constant name, a null reference as null.
        assertEquals(Arrays.asList("age|int|3", "name|java.lang.String|\"Rex\"", "marks|array of int|Inspect array",
                "colour|ou.OUColour|OUColour.RED", "owner|java.lang.Object|null"), rows("p"));
        // Row 3 is colour and column 2 the value, so the cell paints in the colour itself.
        assertEquals(OUColour.RED, cell("p", 3, 2).getBackground());
        // the other cells of its column keep their own accessible names
        assertEquals("3", cell("p", 0, 2).getAccessibleContext().getAccessibleName());

        // Row 2 is marks; an array window's title reads Array of and the element type.
        enter("p", 2);
        assertEquals("Inspector : Array of int : p.marks", open("p.marks").getTitle());
        assertEquals(Arrays.asList("length|int|2", "[0]|int|7", "[1]|int|9"), rows("p.marks"));

        // a double click opens a row too
        JTable t = table(open("p"));
        edt(() -> {
            t.setRowSelectionInterval(1, 1);
            // x = 5 and y = 1.5 row heights put the click in row 1, name, with a click count of 2.
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5,
                    t.getRowHeight() * 3 / 2, 2, false, MouseEvent.BUTTON1));
        });
        assertEquals(Arrays.asList("length|int|3", "[0]|char|'R'", "[1]|char|'e'", "[2]|char|'x'"), rows("p.name"));

        // asking again for an open name brings that window forward, it builds no other
        Inspector first = open("p");
        // Asking for p with another value reuses the open window, so the count stays at three: p,
        // p.marks and p.name.
        edt(() -> Inspector.inspector("p", "other", true));
        assertSame(first, open("p"));
        assertEquals(3, inspectors().size());
    }

    @Test
    public void jdkFieldsThatCannotBeReadKeepTheirRows() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured to check that fields the inspector cannot read print nothing.
        System.setOut(new PrintStream(buf, true));
        try {
            edt(() -> Inspector.inspector("d", new java.util.Date(0L), true));
            edt(() -> Inspector.inspector("pt", new java.awt.Point(3, 4), true));
            edt(() -> Inspector.inspector("c", new java.awt.Color(10, 20, 30), true));
        } finally {
            System.setOut(out);
        }
        assertEquals("", buf.toString());
        List<String> date = rows("d");
        // Every declared field of Date, statics included, gets a row, and each shows the
        // cannot-be-accessed text.
        assertEquals(java.util.Date.class.getDeclaredFields().length, date.size());
        assertTrue(date.toString(), date.stream().allMatch(r -> r.endsWith("|Field cannot be accessed")));
        // Point's x and y can be read while serialVersionUID cannot; only the first three rows are
        // compared.
        assertEquals(Arrays.asList("x|int|3", "y|int|4", "serialVersionUID|long|Field cannot be accessed"),
                rows("pt").subList(0, 3));
        assertTrue(rows("c").contains("frgbvalue|array of float|Field cannot be accessed"));
        assertEquals(java.awt.Color.class.getDeclaredFields().length, rows("c").size());
    }

    @Test
    public void arraysCollectionsMapsAndNull() throws Exception {
        // The null element keeps the array's element type in its row.
        edt(() -> Inspector.inspector("a", new String[] {"x", null}, true));
        assertEquals("Inspector : Array of java.lang.String : a", open("a").getTitle());
        assertEquals(Arrays.asList("length|int|2", "[0]|java.lang.String|\"x\"", "[1]|java.lang.String|null"), rows("a"));
        // Row 1 is element [0], since the length row comes first, so element rows are one below
        // their index.
        enter("a", 1);
        assertEquals(Arrays.asList("length|int|1", "[0]|char|'x'"), rows("a.[0]"));
        edt(() -> Inspector.inspector("aa", new int[][] {{4}}, true));
        assertEquals("Inspector : Array of arrays : aa", open("aa").getTitle());
        assertEquals(Arrays.asList("length|int|1", "[0]|array of int|Inspect array"), rows("aa"));
        enter("aa", 1);
        assertEquals(Arrays.asList("length|int|1", "[0]|int|4"), rows("aa.[0]"));

        // The list mixes an Integer, a String and an int array to check each kind of element row.
        List<Object> list = Arrays.asList(1, "two", new int[] {3});
        edt(() -> Inspector.inspector("l", list, true));
        assertEquals(Arrays.asList("size|int|3", "[0]|java.lang.Integer|1", "[1]|java.lang.String|\"two\"",
                "[2]|array of int|Inspect array"), rows("l"));
        // Row 3 is element [2], the int array.
        enter("l", 3);
        assertEquals(Arrays.asList("length|int|1", "[0]|int|3"), rows("l.[2]"));

        Map<Object, Object> map = new LinkedHashMap<>();
        map.put("k", OUColour.BLUE);
        map.put(2, null);
        edt(() -> Inspector.inspector("m", map, true));
        // Keys show in brackets with strings quoted; the null value's row gives unknown class as
        // its type.
        assertEquals(Arrays.asList("size|int|2", "[\"k\"]|ou.OUColour|OUColour.BLUE", "[2]|unknown class|null"), rows("m"));
        // Row 1 is the "k" entry, whose value cell paints in BLUE.
        assertEquals(OUColour.BLUE, cell("m", 1, 2).getBackground());
        enter("m", 1);
        assertEquals(Arrays.asList("red|int|0", "green|int|0", "blue|int|255"), rows("m.[\"k\"]"));

        // This form takes the type as text, which the title and row use when the value is null.
        edt(() -> Inspector.inspector("n", null, "java.lang.String"));
        assertEquals("Inspector : java.lang.String : n", open("n").getTitle());
        assertEquals(Arrays.asList("java.lang.String|null"), rows("n"));
    }

    @Test
    public void closingRemovesInspectors() throws Exception {
        edt(() -> {
            Inspector.inspector("a", 1, false);
            Inspector.inspector("b", "bee", false);
            Inspector.inspector("c", new String[] {"z"}, true);
        });
        Inspector a = open("a"), b = open("b");
        // closeInspector disposes the window by name and leaves the others showing.
        edt(() -> Inspector.closeInspector("a"));
        assertFalse(a.isDisplayable());
        assertNull(named("a"));
        assertTrue(b.isShowing());

        // OK closes the window, so a later request builds a new one
        edt(() -> find(b, AbstractButton.class, k -> k.getText().equals("OK")).doClick());
        assertFalse(b.isDisplayable());
        edt(() -> Inspector.inspector("b", "bee", false));
        // A disposed window is not reused: a new Inspector is built for the same name.
        assertNotSame(b, open("b"));

        // Row 1 of c is [0], whose window makes three open ones: b, c and c.[0].
        enter("c", 1);
        assertEquals(3, inspectors().size());
        Inspector[] all = inspectors().toArray(new Inspector[0]);
        edt(Inspector::closeAllInspectors);
        assertTrue(inspectors().isEmpty());
        for (Inspector i : all)
            assertFalse(i.isDisplayable());
    }

    @Test
    public void mainOpensAnInspector() throws Exception {
        // main with no arguments opens a window titled for a variable Hello of type str, with a
        // null value in its first row.
        edt(() -> Inspector.main(new String[0]));
        Inspector shown = null;
        for (Frame f : Frame.getFrames())
            if (f instanceof Inspector && f.isShowing())
                shown = (Inspector) f;
        assertNotNull(shown);
        assertEquals("Inspector : str : Hello", shown.getTitle());
        assertEquals("str|null", table(shown).getValueAt(0, 0) + "|" + table(shown).getValueAt(0, 1));
        Inspector s = shown;
        // Disposed directly here as well as by the @After close.
        edt(s::dispose);
    }
}
