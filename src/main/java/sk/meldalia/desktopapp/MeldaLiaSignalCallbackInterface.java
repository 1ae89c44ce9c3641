/*
 * Callback that MeldaLiaSignalChecker is given through addCallback, receiving whether the network
 * is reachable.
 */
package sk.meldalia.desktopapp;

public interface MeldaLiaSignalCallbackInterface {
    public void setNetworkReachable(boolean isReachable);
}
