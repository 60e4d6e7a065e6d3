package ou.accessibility;

import ou.util.LocalBlueJProperties;

/**
 * This is a superclass for all accessibility enabled BlueJ extensions. It
 * returns information about the currently supported accessibility options.
 */
public class AccessibilityObject {
    /**
     * Stays false unless the property exists and parses as true, ignoring case; a missing key or
     * any other value leaves screen-reader support off.
     */
    private boolean screenReader;

    /** Creates a new instance of AccessibilityObject */
    public AccessibilityObject() {
        screenReader = false;
        LocalBlueJProperties<String, String> lbjp = new LocalBlueJProperties<String, String>();
        if (lbjp.get("ou.accessibility.screenreader") != null) {
            if (Boolean.parseBoolean(lbjp.get("ou.accessibility.screenreader").toLowerCase()))
                screenReader = true;
        }
    }

    /**
     * Getter for the screen reader flag.
     * 
     * @return boolean indicating if a screen reader is in use
     */
    public boolean getScreenReader() {
        return screenReader;
    }
}
