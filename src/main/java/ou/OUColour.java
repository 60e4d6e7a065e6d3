/*
 * Extends java.awt.Color with twelve named colour constants and a two-way mapping between those
 * constants and strings of the form "OUColour.NAME". toString writes that form for any colour
 * equal to a constant, and parseOUColour reads it back to the shared constant instance. A colour
 * that is printed and then parsed again therefore comes back as the same object.
 */
package ou;

import java.awt.Color;
import java.awt.color.ColorSpace;

public class OUColour extends Color {

    /**
     * The twelve constants all have different RGB values, so at most one of them can equal a given
     * colour, and the order of the checks in toString and parseOUColour does not change the
     * result.
     */
    public static final OUColour BLACK     = new OUColour(0,0,0);
    public static final OUColour BLUE      = new OUColour(0,0,255);
    public static final OUColour BROWN     = new OUColour(128,66,64);
    public static final OUColour CYAN      = new OUColour(0,255,255);
    public static final OUColour GREEN     = new OUColour(0,255,0);
    public static final OUColour MAGENTA   = new OUColour(255,0,255);
    public static final OUColour ORANGE    = new OUColour(255,200,0);
    public static final OUColour PINK      = new OUColour(255,175,175);
    public static final OUColour PURPLE    = new OUColour(192,0,192);
    public static final OUColour RED       = new OUColour(255,0,0);
    public static final OUColour WHITE     = new OUColour(255,255,255);
    public static final OUColour YELLOW    = new OUColour(255,255,0);

    public OUColour(ColorSpace cspace, float[] components, float alpha) {
        super (cspace, components, alpha);
    }

    public OUColour(float r, float g, float b) {
        super(r, g, b);
    }

    public OUColour(float r, float g, float b, float a) {
        super(r, g, b, a);
    }

    public OUColour(int rgb) {
        super(rgb);
    }

    public OUColour(int rgba, boolean hasalpha) {
        super(rgba, hasalpha);
    }

    public OUColour(int r, int g, int b) {
        super(r, g, b);
    }

    public OUColour(int r, int g, int b, int a) {
        super(r, g, b, a);
    }

    /**
     * Color.equals compares the packed ARGB value, so alpha counts. new OUColour(255,0,0) gives
     * "OUColour.RED", but new OUColour(255,0,0,128) matches no constant and falls back to Color's
     * form, e.g. "ou.OUColour[r=255,g=0,b=0]".
     */
    public String toString() {
        if (BLACK.equals(this))
           return "OUColour.BLACK";
        if (BLUE.equals(this))
           return "OUColour.BLUE";
        if (BROWN.equals(this))
           return "OUColour.BROWN";
        if (CYAN.equals(this))
           return "OUColour.CYAN";
        if (GREEN.equals(this))
           return "OUColour.GREEN";
        if (MAGENTA.equals(this))
           return "OUColour.MAGENTA";
        if (ORANGE.equals(this))
           return "OUColour.ORANGE";
        if (PINK.equals(this))
           return "OUColour.PINK";
        if (PURPLE.equals(this))
           return "OUColour.PURPLE";
        if (RED.equals(this))
           return "OUColour.RED";
        if (WHITE.equals(this))
           return "OUColour.WHITE";
        if (YELLOW.equals(this))
           return "OUColour.YELLOW";
      return super.toString();
    }

    /**
     * Parses a String, converting it to the appropriate OUColour from a
     * predefined list.
     * @param colour A String representation of the colour value to parse.
     * @return Associated OUColour instance.
     */
    public static OUColour parseOUColour(String colour) {
	// Matching is exact and case-sensitive, so "OUColour.red" or " OUColour.RED" returns null; a
	// null argument throws NullPointerException at this first equals call.
	if (colour.equals("OUColour.BLACK"))
	   return BLACK;
	if (colour.equals("OUColour.BLUE"))
	   return BLUE;
	if (colour.equals("OUColour.BROWN"))
	   return BROWN;
	if (colour.equals("OUColour.CYAN"))
	   return CYAN;
	if (colour.equals("OUColour.GREEN"))
	   return GREEN;
	if (colour.equals("OUColour.MAGENTA"))
	   return MAGENTA;
	if (colour.equals("OUColour.ORANGE"))
	   return ORANGE;
	if (colour.equals("OUColour.PINK"))
	   return PINK;
	if (colour.equals("OUColour.PURPLE"))
	   return PURPLE;
	if (colour.equals("OUColour.RED"))
	   return RED;
	if (colour.equals("OUColour.WHITE"))
	   return WHITE;
	if (colour.equals("OUColour.YELLOW"))
	   return YELLOW;
      // Any string that toString does not produce for a constant, including Color's fallback form,
      // yields null, so callers must handle null.
      return null;
    }
}
