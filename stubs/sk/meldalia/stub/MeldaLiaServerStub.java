/*
 * STAND-IN: a small working replacement for the SMS service's HTTP server, which can't be had
 * here. It answers the paths that MeldaLiaApi, MeldaLiaSignalChecker and MeldaLiaUpdater ask for,
 * from state held in memory and read at start from a text file (see server-state.txt beside it).
 * No part of the real service; for tests and local runs only.
 *
 * Start: java stubs/sk/meldalia/stub/MeldaLiaServerStub.java <port> <state file>
 * then point the program at it with -Dmeldalia.server=http://127.0.0.1:<port>/
 */
package sk.meldalia.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MeldaLiaServerStub implements HttpHandler {
    public final Map<String, String> passwords = new HashMap<>();
    public final Map<String, Double> credits = new HashMap<>();
    /** "id:number:name" lines */
    public final List<String> senders = new ArrayList<>();
    public int restrictionDays;
    /** type, id and text of the one info screen, or null */
    public String[] infoScreen;
    public final Set<String> confirmedInfoScreen = new HashSet<>();
    /** "name:phonenumber" lines, by user */
    public final Map<String, List<String>> contacts = new HashMap<>();
    public int updateVersion;
    public File updateFolder;
    /** each recorded message, as printed */
    public final List<String> log = new ArrayList<>();
    public int port;

    public static void main(String[] args) throws Exception {
        MeldaLiaServerStub stub = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("SMS service stand-in on http://127.0.0.1:" + stub.port + "/");
    }

    /**
     * State file lines: "account user password credit", "sender id number name",
     * "restriction days", "infoscreen type id text", "update version folder"; # starts a comment.
     */
    public static MeldaLiaServerStub start(int port, File stateFile) throws IOException {
        MeldaLiaServerStub stub = new MeldaLiaServerStub();
        for (String line : Files.readAllLines(stateFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(" +", 4);
            switch (f[0]) {
                case "account":
                    stub.passwords.put(f[1], f[2]);
                    stub.credits.put(f[1], Double.valueOf(f[3]));
                    break;
                case "sender":
                    stub.senders.add(f[1] + ":" + f[2] + ":" + f[3]);
                    break;
                case "restriction":
                    stub.restrictionDays = Integer.parseInt(f[1]);
                    break;
                case "infoscreen":
                    stub.infoScreen = new String[] { f[1], f[2], f[3] };
                    break;
                case "update":
                    stub.updateVersion = Integer.parseInt(f[1]);
                    stub.updateFolder = new File(stateFile.getParentFile(), f[2]);
                    break;
                default:
                    break;
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub);
        server.start();
        stub.port = server.getAddress().getPort();
        return stub;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String user = q.get("user");
        boolean loggedIn = user != null && q.get("pass") != null && q.get("pass").equals(passwords.get(user));
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String answer;
        try {
            answer = answer(exchange, name, q, user, loggedIn);
        } catch (Exception e) {
            answer = null;
        }
        if (answer == null && path.startsWith("/desktopapp_win_updates/aktualizacia.")
                && new File(updateFolder, name).isFile()) {
            reply(exchange, 200, Files.readAllBytes(new File(updateFolder, name).toPath()));
        } else if (answer == null) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(HttpExchange exchange, String name, Map<String, String> q, String user, boolean loggedIn) throws Exception {
        switch (name) {
            case "IsValidUser.sms":
                return loggedIn ? "YES" : "NO";
            case "GetCredit.sms":
                return loggedIn ? "00:" + credits.get(user) : "01";
            case "SchedulingRestriction.sms":
                return loggedIn ? String.valueOf(restrictionDays) : "01";
            case "ListSenders.sms":
                return loggedIn ? "00\n" + String.join("\n", senders) : "01";
            case "SendSms.sms":
                return sendSms(q, user, loggedIn);
            case "GetInfoscreen.sms":
                if (infoScreen == null || (user != null && confirmedInfoScreen.contains(user)))
                    return "";
                return infoScreen[0] + "\n" + infoScreen[1] + "\n" + infoScreen[2];
            case "ConfirmInfoscreen.sms":
                if (loggedIn && infoScreen != null && infoScreen[1].equals(q.get("infoscreen")))
                    confirmedInfoScreen.add(user);
                return loggedIn ? "00" : "01";
            case "ImportAddressbook.sms":
                if (!loggedIn)
                    return "01";
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(exchange.getRequestBody()).getElementsByTagName("contact");
                List<String> list = new ArrayList<>();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element e = (Element) nodes.item(i);
                    list.add(e.getAttribute("name") + ":" + e.getAttribute("phonenumber"));
                }
                contacts.put(user, list);
                System.out.println("Address book of " + user + ": " + list.size() + " contacts");
                return "00:OK";
            case "check_signal.sms":
                return "online";
            case "version.txt":
                return String.valueOf(updateVersion);
            default:
                return null;
        }
    }

    private String sendSms(Map<String, String> q, String user, boolean loggedIn) {
        if (!loggedIn)
            return "01";
        List<String> recipients = new ArrayList<>();
        for (String r : q.getOrDefault("recipients", "").split(",")) {
            if (!r.isEmpty())
                recipients.add(r);
        }
        if (recipients.isEmpty())
            return "04";
        double credit = credits.get(user);
        for (String r : recipients) {
            if (!r.matches("\\+?[0-9]{9,15}"))
                return "02:" + credit + ":" + r;
        }
        String message = q.getOrDefault("message", "");
        int parts = message.length() <= 160 ? 1 : (message.length() + 152) / 153;
        credit -= parts * recipients.size();
        credits.put(user, credit);
        String schedule = q.get("schedule_on");
        String entry = "SMS from sender " + q.get("sender") + " to " + recipients
                + (schedule == null ? "" : " on " + schedule) + ": " + message;
        log.add(entry);
        System.out.println(entry);
        return schedule == null ? "00:" + credit : "03:" + credit + ":scheduled on " + schedule;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
