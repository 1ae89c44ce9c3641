package sk.meldalia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import sk.meldalia.stub.MeldaLiaServerStub;

/**
 * Starts the SMS service stand-in once on a free loopback port and points the code at it. Call it
 * before any test touches MeldaLiaApi, whose urls are read once.
 */
public class TestServer {
    private static MeldaLiaServerStub stub;

    public static synchronized MeldaLiaServerStub stub() throws IOException {
        // One server serves the whole run, so credits and the message log carry over between test
        // classes.
        if (stub == null) {
            File state = new File("test-server-state.txt");
            Files.writeString(state.toPath(), "account demo demo123 100\n"
                    + "sender 1 +421900111222 Office\nsender 7 +421900333444 Store:B\n"
                    + "restriction 30\ninfoscreen confirm screen-1 Hello\nupdate 100 update-files\n");
            // Port 0 lets the system pick a free port, which is read back into stub.port.
            stub = MeldaLiaServerStub.start(0, state);
            System.setProperty("meldalia.server", "http://127.0.0.1:" + stub.port + "/");
        }
        return stub;
    }
}
