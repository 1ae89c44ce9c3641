package sk.meldalia.api;

import sk.meldalia.api.exceptions.LoginUnsuccessfulException;
import sk.meldalia.api.exceptions.NetworkErrorException;

public class MeldaLiaCustomApi extends MeldaLiaApi {
    /**
	 * Base url of updates. The server root can be set by the system property meldalia.server.
	 */
	public final static String updateUrl = System.getProperty("meldalia.server", "https://api.meldalia.sk/")+"desktopapp_win_updates/";
    
    public MeldaLiaCustomApi(String username, String pass) throws NetworkErrorException, LoginUnsuccessfulException {
        super(username, pass);
    }
    /**
     * Static method that validates phone numbers. Strings must be divided by comma. Strings can contain plus prefix and characters 0-9.
     * @param phoneNumbers String that represents phone number
     * @return True if is valid phone numbers.
     */
    public static boolean validatePhoneNumbers(String phoneNumbers) {
        // A null list is treated as invalid.
        if(phoneNumbers==null) {
            return false;
        }

        // split drops trailing empty strings, so "123," passes. An empty segment in the middle, as
        // in "1,,2", fails because validatePhoneNumber needs at least one digit or space.
        String[] numbers = phoneNumbers.split(",");
        for(int i=0;i<numbers.length;i++) {
            // Spaces are removed from each part before it is checked.
            if(!validatePhoneNumber(numbers[i].replaceAll(" ", ""))) {
                return false;
            }
        }

        return true;
    }
}
