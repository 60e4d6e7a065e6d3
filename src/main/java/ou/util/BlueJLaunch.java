package ou.util;

/**
 * Implemented by frames that can be launched either by BlueJ or from the shell.
 */
public interface BlueJLaunch {
    public boolean isBlueJ();
}
