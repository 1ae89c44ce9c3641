/*
 * Checks a server for a newer build number and, when one is found, downloads the update archive
 * and installer into ../update, relative to the working directory.
 */
package sk.meldalia.desktopapp.helperSystems;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

import sk.meldalia.api.MeldaLiaCustomApi;

public class MeldaLiaUpdater {
    /**
     * Returns true only when both files were downloaded. The first line of version.txt must parse
     * as an integer; for example 101 against versionInt 100 starts the download, while 100, a
     * lower number, text or an empty reply returns false.
     */
    public boolean getUpdate() {
        try {
            URL url = new URL(MeldaLiaCustomApi.updateUrl + "version.txt");
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String response = reader.readLine();
            reader.close();
            Integer version;
            try {
                version = Integer.parseInt(response);
            } catch (NumberFormatException e) {
                return false;
            }
            if (version > MeldaLiaMessengerSettings.versionInt) {
                //stiahnuť so servera
                File updateDir = new File("../update");
                if (!updateDir.exists()) {
                    updateDir.mkdir();
                }
                // Each download has two-second connect and read timeouts; a failure of either one
                // jumps to the cleanup below.
                FileUtils.copyURLToFile(new URL(MeldaLiaCustomApi.updateUrl + "aktualizacia.zip"), 
                        new File("../update/aktualizacia.zip"), 2000, 2000);
                FileUtils.copyURLToFile(new URL(MeldaLiaCustomApi.updateUrl + "aktualizacia.exe"), 
                        new File("../update/aktualizacia.exe"), 2000, 2000);
                return true;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            // Deletes each entry directly inside ../update, so a partly downloaded update is not
            // left behind, and reports false.
            File updateDir = new File("../update");
            File[] subfiles = updateDir.listFiles();
            if (subfiles != null) {
                for (int i=0; i<subfiles.length; i++) {
                    subfiles[i].delete();
                }
            }
            return false;
        }
    }
}
