/*
 * JUnit 5 tests of MeldaLiaApi and MeldaLiaCustomApi against the local MeldaLiaServerStub that
 * TestServer starts, covering login, credit caching, senders, sending now and later, input checks,
 * message length, charset fixes, info screens, address book import and a missing server. Tests
 * that log in share the account "demo" on one server, so its credit, send log and contacts carry
 * over between tests. For that reason assertions read the server's current values first and
 * compare against them.
 */
package sk.meldalia.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sk.meldalia.TestServer;
import sk.meldalia.api.entities.InfoScreen;
import sk.meldalia.api.entities.PhonebookContact;
import sk.meldalia.api.entities.SenderNumber;
import sk.meldalia.api.exceptions.BadPhoneNumberException;
import sk.meldalia.api.exceptions.DateIntervalException;
import sk.meldalia.api.exceptions.EmptyRecipientsList;
import sk.meldalia.api.exceptions.InvalidCharsetException;
import sk.meldalia.api.exceptions.LoginUnsuccessfulException;
import sk.meldalia.stub.MeldaLiaServerStub;

public class MeldaLiaApiTest {
    /**
     * Kept so tests can read and change the server's state (credits, log, contacts) directly.
     */
    private static MeldaLiaServerStub stub;

    @BeforeAll
    public static void startServer() throws Exception {
        // Must run before MeldaLiaApi is first loaded, because that sets the meldalia.server
        // property the class reads.
        stub = TestServer.stub();
    }

    @Test
    public void logsInAndRefusesBadPassword() throws Exception {
        // The server answers YES only when pass equals the password stored for the user.
        assertTrue(MeldaLiaApi.isValidUser("demo", "demo123"));
        assertFalse(MeldaLiaApi.isValidUser("demo", "wrong"));
        assertNotNull(new MeldaLiaCustomApi("demo", "demo123"));
        // Login is checked in the constructor, so a wrong password fails there rather than on a
        // later call.
        assertThrows(LoginUnsuccessfulException.class, () -> new MeldaLiaCustomApi("demo", "wrong"));
    }

    @Test
    public void creditIsCachedForcedAndFollowsSends() throws Exception {
        MeldaLiaApi api = new MeldaLiaApi("demo", "demo123");
        // Compared with the server's current value, since other tests may already have spent
        // credit.
        double credit = api.getCredit();
        assertEquals(stub.credits.get("demo"), credit);
        // Raising the server's credit by 10 leaves getCredit unchanged, which shows the value is
        // cached; forceGetCredit asks again.
        stub.credits.put("demo", credit + 10);
        assertEquals(credit, api.getCredit());
        assertEquals(credit + 10, api.forceGetCredit());

        List<Double> updates = new ArrayList<Double>();
        api.registerCreditUpdateListener(updates::add);
        // One 11-character message to one recipient costs one part at the server, so the listener
        // sees the forced value credit+10 and then credit+9.
        api.sendSms(1, "+421900123456", null, "Credit test");
        assertEquals(Arrays.asList(credit + 10, credit + 9), updates);
    }

    @Test
    public void readsSchedulingRestrictionAndSenders() throws Exception {
        MeldaLiaApi api = new MeldaLiaApi("demo", "demo123");
        assertEquals(30, api.getSchedulingRestrictionInDays());
        SenderNumber[] senders = api.listSenderNumbers();
        assertEquals(2, senders.length);
        // The second sender line, "7:+421900333444:Store:B", keeps its colon in the name, so the
        // line is split into at most three fields.
        assertEquals(7, senders[1].getId());
        assertEquals("+421900333444", senders[1].getNumber());
        assertEquals("Store:B", senders[1].getName());
    }

    @Test
    public void sendsNowAndScheduled() throws Exception {
        MeldaLiaApi api = new MeldaLiaApi("demo", "demo123");
        // The logged list shows the entries trimmed: "[+421900123456, 0900123456]". The server
        // only drops empty entries and does not trim, so the api trims the space after the comma;
        // the trailing comma adds nothing.
        assertNotNull(api.sendSms(1, "+421900123456, 0900123456,", null, "Hello now"));
        assertTrue(stub.log.contains("SMS from sender 1 to [+421900123456, 0900123456]: Hello now"));

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Bratislava"));
        cal.set(2030, Calendar.MARCH, 4, 10, 45);
        assertNotNull(api.sendSms(7, "0900123456", cal.getTime(), "Hello later"));
        // The calendar is set in Europe/Bratislava and the log shows 10:45, so schedule_on is sent
        // as that zone's wall time in the form yyyy-MM-dd HH:mm.
        assertTrue(stub.log.contains("SMS from sender 7 to [0900123456] on 2030-03-04 10:45: Hello later"));
    }

    @Test
    public void refusesBadMessages() throws Exception {
        MeldaLiaApi api = new MeldaLiaApi("demo", "demo123");
        // The server logs only accepted messages, so an unchanged size at the end shows that none
        // of the refused sends went through.
        int sent = stub.log.size();
        assertThrows(InvalidCharsetException.class, () -> api.sendSms(1, "0900123456", null, "čau"));
        assertThrows(BadPhoneNumberException.class, () -> api.sendSms(1, "0900abc", null, "Hi"));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 10);
        assertThrows(DateIntervalException.class, () -> api.sendSms(1, "0900123456", cal.getTime(), "Hi"));
        BadPhoneNumberException e = assertThrows(BadPhoneNumberException.class, () -> api.sendSms(1, "0900123456,123", null, "Hi"));
        // The message names only the offending entry, 123, not the whole list.
        assertEquals("Invalid phone number format: 123", e.getMessage());
        // A lone comma leaves no recipient once empty entries are dropped.
        assertThrows(EmptyRecipientsList.class, () -> api.sendSms(1, ",", null, "Hi"));
        assertEquals(sent, stub.log.size());
    }

    @Test
    public void countsMessageLength() {
        char[] chars = new char[400];
        Arrays.fill(chars, 'a');
        String text = new String(chars);
        // The result is "characters left/parts". 160 fills one part exactly, giving 0 left. 161
        // needs two 153-character parts: 306 - 161 = 145. 400 needs three: 459 - 400 = 59.
        assertEquals("0/1", MeldaLiaApi.getMessageLengthAsString(text.substring(0, 160)));
        assertEquals("145/2", MeldaLiaApi.getMessageLengthAsString(text.substring(0, 161)));
        assertEquals("59/3", MeldaLiaApi.getMessageLengthAsString(text));
        // 155 left out of 160 means these three characters count as 5. That fits € and [ each
        // taking two units, as in the GSM 7-bit extension table.
        assertEquals("155/1", MeldaLiaApi.getMessageLengthAsString("€[a"));
    }

    @Test
    public void validatesAndFixesCharset() {
        // Both a String and a char overload exist; € passes while č and ř fail.
        assertTrue(MeldaLiaApi.validateCharset("Hello, world! €"));
        assertFalse(MeldaLiaApi.validateCharset("čau"));
        assertFalse(MeldaLiaApi.validateCharset('ř'));
        assertEquals("c", MeldaLiaApi.fixInvalidCharacter('č'));
        assertEquals("L", MeldaLiaApi.fixInvalidCharacter('Ľ'));
        // A character with no mapping gives an empty string, so it is dropped from the text.
        assertEquals("", MeldaLiaApi.fixInvalidCharacter('ř'));
    }

    @Test
    public void validatesPhoneNumbers() {
        // Spaces are allowed, but a lone "+" or a dash fails.
        assertTrue(MeldaLiaApi.validatePhoneNumber("+421 900 123"));
        assertFalse(MeldaLiaApi.validatePhoneNumber("+"));
        assertFalse(MeldaLiaApi.validatePhoneNumber("0900-123"));
        assertTrue(MeldaLiaCustomApi.validatePhoneNumbers("0900123456, +421 900 123456,"));
        assertFalse(MeldaLiaCustomApi.validatePhoneNumbers("0900123456,,123"));
        // For null the result is false rather than an exception.
        assertFalse(MeldaLiaCustomApi.validatePhoneNumbers(null));
    }

    @Test
    public void showsAndConfirmsInfoScreens() throws Exception {
        InfoScreen screen = MeldaLiaApi.getInfoScreen();
        // The server sends the type as the word "confirm", and the api turns it into 1.
        assertEquals(1, screen.getType());
        assertEquals("screen-1", screen.getId());
        assertEquals("Hello", screen.getMessage());

        MeldaLiaApi api = new MeldaLiaApi("demo", "demo123");
        // Confirming hides the screen only for this user; the static getInfoScreen sends no user
        // and still gets it.
        api.confirmUserInfoscreen(api.getUserInfoScreen());
        assertNull(api.getUserInfoScreen());
        assertNotNull(MeldaLiaApi.getInfoScreen());
    }

    @Test
    public void importsAddressbook() throws Exception {
        new MeldaLiaApi("demo", "demo123").importAddressbook(Arrays.asList(
                new PhonebookContact("Jana \"J\" & co", "+421900123456"), new PhonebookContact("Peter Šťastný", "0900654321")));
        // Quotes, an ampersand and non-ASCII letters arrive intact after the server's XML parse.
        assertEquals(Arrays.asList("Jana \"J\" & co:+421900123456", "Peter Šťastný:0900654321"), stub.contacts.get("demo"));
    }

    /**
     * MeldaLiaApi reads its server once, so a fresh copy of the class is pointed at a port where
     * nothing listens.
     */
    @Test
    public void reportsNetworkErrorWhenNothingListens() throws Exception {
        String server = System.getProperty("meldalia.server");
        // Binding port 0 and closing the socket at once yields a local port where nothing listens.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty("meldalia.server", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        // A loader with a null parent loads a second MeldaLiaApi class that reads the changed
        // property afresh; the shared copy keeps its url.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { new File("../classes/").toURI().toURL() }, null)) {
            Class<?> api = loader.loadClass(MeldaLiaApi.class.getName());
            InvocationTargetException e = assertThrows(InvocationTargetException.class,
                    () -> api.getMethod("isValidUser", String.class, String.class).invoke(null, "demo", "demo123"));
            // The exception is checked by simple name, because its class comes from the other
            // loader and would not match the normal class.
            assertEquals("NetworkErrorException", e.getCause().getClass().getSimpleName());
        } finally {
            // Restored so later tests keep reaching the running server.
            System.setProperty("meldalia.server", server);
        }
    }
}
