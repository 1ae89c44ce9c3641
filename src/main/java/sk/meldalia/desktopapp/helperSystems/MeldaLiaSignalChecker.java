/*
 * Background thread that every ten seconds checks whether the service answers online, logs in
 * again from stored credentials when no API object exists, refreshes the credit and tells each
 * registered callback whether the network is reachable. Each pass also empties the sender's error
 * reports, showing each one as an error dialog, so a report waits up to about ten seconds before
 * the user sees it.
 */
package sk.meldalia.desktopapp.helperSystems;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import sk.meldalia.api.MeldaLiaCustomApi;
import sk.meldalia.api.exceptions.LoginUnsuccessfulException;
import sk.meldalia.api.exceptions.NetworkErrorException;
import sk.meldalia.desktopapp.MeldaLiaDesktopApp;
import sk.meldalia.desktopapp.MeldaLiaSignalCallbackInterface;
import sk.meldalia.desktopapp.entities.LoginData;

public class MeldaLiaSignalChecker extends Thread {
    private ArrayList<MeldaLiaSignalCallbackInterface> callbacks = 
            new ArrayList<MeldaLiaSignalCallbackInterface>();
    
    public void run() {
        while (true) {
            try {
                // Two-second timeouts bound how long an unreachable server holds up this pass; a
                // timeout lands in the IOException branch and reports unreachable.
                URL url = new URL(MeldaLiaCustomApi.baseUrl + "check_signal.sms");
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String response = reader.readLine();
                reader.close();
                // Only a first line exactly equal to online counts; any other answer, or none,
                // reports the network as unreachable.
                if ("online".equals(response)) {
                    //Online, zkontrolujme relogin:
                    if (MeldaLiaDesktopApp.getInstance().getApi() == null) {
                        LoginData login = MeldaLiaDesktopApp.getInstance().getLoginData();
                        if (login != null) {
                            // A rejected login asks the user for new credentials; a network error
                            // is ignored and the login is retried on the next pass.
                            try {
                                MeldaLiaCustomApi api = new 
                                        MeldaLiaCustomApi(login.getUsername(), login.getDecryptedPassword());
                                MeldaLiaDesktopApp.getInstance().setApi(api);
                                MeldaLiaDesktopApp.getInstance().refreshAll();
                            } catch (LoginUnsuccessfulException e) {
                                MeldaLiaDesktopApp.getInstance().showReloginScreen();
                            } catch (NetworkErrorException e) {
                            }
                        }
                    }
                    // Reachable is reported only after forceGetCredit succeeds on a live API;
                    // without an API, or on a login or network error from that call, callbacks get
                    // false.
                    if (MeldaLiaDesktopApp.getInstance().getApi() != null) {
                        try {
                            double credit = MeldaLiaDesktopApp.getInstance().getApi().forceGetCredit();
                            MeldaLiaDesktopApp.getInstance().setCreditInSignalOnline(credit);
                            notifyCallbacks(true);
                        } catch (LoginUnsuccessfulException e) {
                            notifyCallbacks(false);
                        }
                        catch (NetworkErrorException e) {
                            notifyCallbacks(false);
                        }
                    }
                    else {
                        notifyCallbacks(false);
                    }
                }
                else {
                    notifyCallbacks(false);
                }
            }
            catch (IOException e) {
                notifyCallbacks(false);
            }
            // Runs after every pass, whether or not the network was reachable.
            String errorMsg = MeldaLiaSender.getInstance().popErrorReport();
            while (errorMsg != null) {
                MeldaLiaDesktopApp.getInstance().showFatalErrorMessage("Chyba pri odosielaní správy", errorMsg);
                errorMsg = MeldaLiaSender.getInstance().popErrorReport();
            }
            try {
                Thread.sleep(10000);
            } catch (Exception e) {}
        }
    }
    
    public synchronized void addCallback(MeldaLiaSignalCallbackInterface i) {
        callbacks.add(i);
    }
    
    /**
     * Callbacks run on this checker thread while the checker's lock is held.
     */
    private synchronized void notifyCallbacks(boolean isReachable) {
        Iterator<MeldaLiaSignalCallbackInterface> iter = callbacks.iterator();
        while (iter.hasNext())
            iter.next().setNetworkReachable(isReachable);
    }
}
