package sk.meldalia.desktopapp.helperSystems;

/**
 * Callback that the sender calls whenever its queue or error reports change.
 */
public interface MeldaLiaSenderQueueChangeCallbackInterface {
    public void queueChanged();
}
