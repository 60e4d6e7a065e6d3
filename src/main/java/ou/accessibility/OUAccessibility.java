package ou.accessibility;

/**
 * Implemented by the frames that hold the accessibility settings, so that dialogs can read them
 * from the frame stored in UIManager under "this.frame".
 */
public interface OUAccessibility {
    public AccessibilityObject getAccessibilityObject();
}
