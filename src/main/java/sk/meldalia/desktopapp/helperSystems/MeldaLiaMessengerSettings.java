/*
 * Application-wide settings in static fields: whether the tray is used, plus the version as text
 * and as a number.
 */
package sk.meldalia.desktopapp.helperSystems;

public class MeldaLiaMessengerSettings {
    private static boolean useTray = false;
    
    public static boolean isUseTray() {
        return useTray;
    }
    
    public static void setUseTray(boolean aUseTray) {
        useTray = aUseTray;
    }
    
    public static final String versionString = "1.0.0";
    /**
     * Compared by the updater with the number read from the server; only a greater server value
     * triggers a download.
     */
    public static final int versionInt = 100;
}
