package ou.animate;

import java.util.HashMap;

import ou.OUAnimatedObject;

/**
 *  This interface provides methods used to manage the OUAnimatedObjects
 *  on screen. Implementing this interface provides the ability to enable
 *  and disable animation.
 */
public interface OUAnimatedObjectController {

    /**
     * Sets the HashMap so that we can call getOUAnimatedObjectName()
     * @param ouAnObHM a reference to the hashmap.
     */
    
    public void setOUAnimatedObjects(final HashMap<String, OUAnimatedObject> ouAnObHM);
    
    /**
     * Gets the name of an OUAnimatedObject from our hashmap.
     * @param ouAnOb the OUAnimatedObject to get the name of
     * @return the name as a string 
     */
    
    public String getOUAnimatedObjectName(final OUAnimatedObject ouAnOb);
    
    /** This method updates the relative location of all items on the
     * instructions panel. This is necessary if objects on the interaction
     * panel have been moved that we use as reference points.
     */
    public void checkOUAnimatedObjects();
        
    /**
     * Add an OUAnimatedObject to the list of those under our management. 
     * @param ouAnOb the OUAnimatedObject to add
     */
    public void add(final OUAnimatedObject ouAnOb);
    /**
     * Remove an OUAnimatedObject from the list of those under our management.
     * @param ouAnOb the OUAnimatedObject to remove
     */
    public void remove(final OUAnimatedObject ouAnOb);
    /**
     * This method disables animation processing on this panel in order to support users 
     * running a screenreader. This method also ensures that the correct component on the
     * control panel is activated for screenreader users. 
     * @param sr flag indicating if we should enable or disable screenreader support
     */
    public void setScreenreader(final boolean sr);
    /**
     * This hides or shows the window that this is running on.
     * @param shouldBeVisible flag indicating if the window that this is running on should be visible
     */
    
    public void setVisible(boolean shouldBeVisible);
    /**
     * Dispose of the panels UI elements in an orderly manner.
     */
    
    public void dispose();    
}
