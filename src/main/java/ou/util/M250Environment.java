/*
 * Gives shared helpers for windows of a program that may run on its own, inside BlueJ or under
 * BeanShell. It works out the launcher from the call stack and can refuse a second visible frame
 * of a class. It places dialogs and frames next to a controller frame stored in UIManager under
 * "this.frame", or centres them on screen. It also reports the screen size and picks the look and
 * feel from BlueJ's properties. The positioning methods fall back to centring until other code
 * stores the controller.
 */
package ou.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class M250Environment {
    /**
     * Values returned by getEnvironment.
     */
    public final static int MAIN   = 0;
    public final static int BLUEJ  = 1;
    public final static int BSH    = 2;
    
    /**
     * Positions for setLocation(JFrame, int); any other value behaves like CENTER.
     */
    public final static int CENTER = 0;
    public final static int LEFT   = 1;
    public final static int RIGHT  = 2;
    public final static int ABOVE  = 3;
    public final static int BELOW  = 4;

    public static int getEnvironment() {
        // A new Throwable captures the current call stack. The first frame from BlueJ's execution
        // server or from BeanShell's reflection class decides the result, and the loop stops
        // there.
        StackTraceElement[] elements = new Throwable().getStackTrace();
        int env = -1;
        for (int i = 0; i < elements.length && env == -1; i++) {
           if (elements[i].getClassName().compareTo("bluej.runtime.ExecServer") == 0) {
                env = BLUEJ;
            } else if (elements[i].getClassName().compareTo("bsh.Reflect") == 0) {
                env = BSH;
            }
        }
        // No matching frame means a plain launch, reported as MAIN.
        if(env == -1){
            env = MAIN;
        }
        
        return env;
    }
    
    // returns false if another visible JFrame of the same class is displayed
    // use if a class should only display one of its JFrames at a time.
    public static boolean oneInstanceInBlueJ(JFrame jf){
        boolean one = true;
        boolean blueJ = false;
        // method to see if object was launched by shell or by BlueJ
        if (jf instanceof BlueJLaunch){
            // isBlueJ is found and called by reflection; if it is missing or fails, the exception
            // is swallowed and blueJ stays false.
            Class cls;
            try {
                cls = jf.getClass();

                Method isBlueJMethod = cls.getMethod("isBlueJ"); 
                blueJ = (Boolean)isBlueJMethod.invoke(jf);
            } catch(Exception e) {
            }
        }
        // ignore any call to isBlueJ if not already in BlueJ
        if (getEnvironment() == BLUEJ || !blueJ){
            // The scan is skipped only when the frame reports BlueJ but the stack shows otherwise;
            // the method then returns true.
            Frame[] subFrames = JFrame.getFrames();
            for (int i = 0; i < subFrames.length && one; i++) {
                // isInstance also matches subclasses, and the frame passed in counts too once it
                // is visible.
                if (jf.getClass().isInstance(subFrames[i])) {
                    // frames that aren't visible don't count.
                    if (subFrames[i].isVisible()){
                        one = false;
                    }
                }
            }
        }

        return one;
    }

    
    public static void setLocation(JDialog jd){
        if (UIManager.get("this.frame") != null) {
            // The stored value must be a JFrame, or the cast throws.
            JFrame parent = (JFrame) UIManager.get("this.frame");
            
            jd.setLocationRelativeTo(parent);
        }
        else {
            // Centring uses the current size; for example, a 400x300 dialog on a 1920x1080 screen
            // goes to (760, 390).
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            jd.setLocation((d.width - jd.getSize().width)/2, (d.height - jd.getSize().height)/2);
        }        
    }

    public static void setLocation(JFrame jf){
        if (UIManager.get("this.frame") != null) {
            JFrame parent = (JFrame) UIManager.get("this.frame");
            
            jf.setLocationRelativeTo(parent);
        }
        else {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            jf.setLocation((d.width - jf.getSize().width)/2, (d.height - jf.getSize().height)/2);
        }        
    }

    // attempt to position a frame as asked in pos on the screen
    public static void setLocation(JFrame jf, int pos){
        if (UIManager.get("this.frame") != null) {
            JFrame parent = (JFrame) UIManager.get("this.frame");
            
            // try to put the new frame in the nominated spot
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            
            switch (pos) {
                case CENTER:
                    jf.setLocationRelativeTo(parent);
                    break;
                case LEFT:
                    // Each side leaves a 10-pixel gap. With the parent at x=300, a 250-wide frame
                    // goes to x=40, while a 400-wide frame would reach -110 and is pinned to x=0.
                    if ((parent.getX() - jf.getWidth() - 10) >= 0){
                        jf.setLocation(parent.getX() - jf.getWidth() - 10, parent.getY());
                    }else
                        jf.setLocation(0, parent.getY());
                    break;
                case RIGHT:
                    // If the frame would reach the screen width, it is pinned against the right
                    // edge instead.
                    if ((parent.getX() + parent.getWidth() + jf.getWidth() + 10) < d.width){
                        jf.setLocation(parent.getX() + parent.getWidth() + 10, parent.getY());
                    }else
                        jf.setLocation(d.width - jf.getWidth(), parent.getY());
                    break;
                case ABOVE:
                    if ((parent.getY() - jf.getHeight() - 10) >= 0){
                        jf.setLocation(parent.getX(), parent.getY() - jf.getHeight() - 10);
                    }else
                        jf.setLocation(parent.getX(), 0);
                    break;
                case BELOW:
                    if ((parent.getY() + parent.getHeight() + jf.getHeight() + 10) <= d.height){
                        jf.setLocation(parent.getX(), parent.getY() + parent.getHeight() + 10);
                    }else
                        jf.setLocation(parent.getX(), d.height - jf.getHeight());
                    break;
                default:
                    jf.setLocationRelativeTo(parent);
                    break;
            }
            
            // if there is no where else move 30, 30 so it is not entirely hidden
            if (jf.getLocation().equals(parent.getLocation())){
                jf.setLocation(jf.getX() + 30, jf.getY() + 30);
            }
        }
        else {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            jf.setLocation((d.width - jf.getSize().width)/2, (d.height - jf.getSize().height)/2);
        }    // end of if frame exists    
    }

    /**
     * Both maximums are the full screen size, with no allowance for taskbars.
     */
    public static int getMaximumWidth(){
        return Toolkit.getDefaultToolkit().getScreenSize().width;
    }
    
    public static int getMaximumHeight(){
        return Toolkit.getDefaultToolkit().getScreenSize().height;
    }

    // returns the controller (a JFrame) for this application
    public static JFrame getController(){
        // Returns null until other code stores a frame under "this.frame".
        if (UIManager.get("this.frame") != null){
            JFrame parent = (JFrame)UIManager.get("this.frame");
            
            return parent;
        }
        return null;
    }
    
    public static void setLookAndFeel(){
        // The properties file is read again on every call.
        LocalBlueJProperties<String, String> lbjp = new LocalBlueJProperties<String, String>();
        String lookAndFeel = lbjp.get("bluej.lookAndFeel");
        try {
            // Any stored value other than "system" (case ignored) picks the cross-platform look; a
            // missing key or "system" picks the system look.
            if(lookAndFeel != null && lookAndFeel.compareToIgnoreCase("system") != 0){
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            }else{
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        } catch(Exception e) {
            System.out.println("Problem setting LookAndFeel");
        }        
    }

}
