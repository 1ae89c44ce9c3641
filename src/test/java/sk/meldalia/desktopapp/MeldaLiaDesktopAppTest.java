/*
 * Swing tests that drive MeldaLiaDesktopApp as a user would, against MeldaLiaServerStub and the
 * JPA database behind MeldaLiaPersistence. start() empties the SMSMessage table, builds the window
 * on the event thread, logs in as "demo" and reads the private components by reflection. Tests set
 * fields and click buttons inside invokeAndWait, then call flush() so any event-thread work is
 * done before they assert. The ordered tests 1 to 4 share the message queue, and each leaves it
 * empty for the next. Tests without @Order get JUnit's default order, which falls between these
 * and the signal checker test, whose thread never stops.
 */
package sk.meldalia.desktopapp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.EntityManager;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import sk.meldalia.TestServer;
import sk.meldalia.api.MeldaLiaCustomApi;
import sk.meldalia.desktopapp.entities.LoginData;
import sk.meldalia.desktopapp.entities.SMSMessage;
import sk.meldalia.desktopapp.entities.SMSTemplate;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaMessengerSettings;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaPersistence;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaSender;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaSignalChecker;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaUpdater;
import sk.meldalia.stub.MeldaLiaServerStub;

/**
 * Drives the main window as a user does, against the SMS service stand-in; needs a display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MeldaLiaDesktopAppTest {
    /**
     * Shared by all tests and set once in start().
     */
    private static MeldaLiaServerStub stub;
    private static EntityManager em;
    private static MeldaLiaDesktopApp app;
    private static JTextField recipients;
    private static JTextArea text;
    private static JButton send;
    private static JTable queue;
    private static JLabel credit;

    @BeforeAll
    public static void start() throws Exception {
        stub = TestServer.stub();
        em = MeldaLiaPersistence.getInstance().getEntityManager();
        em.getTransaction().begin();
        // Clears messages left in the database by earlier runs; test 1 expects exactly one row
        // after its own send.
        em.createQuery("DELETE FROM SMSMessage s").executeUpdate();
        em.getTransaction().commit();
        // invokeAndWait, so the window is built on the event thread and app is assigned before the
        // next line reads it.
        EventQueue.invokeAndWait(() -> app = MeldaLiaDesktopApp.getInstance());
        app.setApi(new MeldaLiaCustomApi("demo", "demo123"));
        app.refreshAll();
        // Lets event-thread work queued by refreshAll finish before any component is read.
        flush();
        // These are the form's generated field names, so renaming a component breaks the lookup
        // with NoSuchFieldException.
        recipients = field(app, "jTextField1");
        text = field(app, "jTextArea1");
        send = field(app, "jButton1");
        queue = field(app, "jTable1");
        credit = field(app, "jLabel11");
    }

    @Test
    public void storedLoginRoundTrip() throws Exception {
        storeLogin();
        // Drops entities cached in em, so the stored login is not answered from memory.
        em.clear();
        LoginData login = app.getLoginData();
        assertEquals("demo", login.getUsername());
        // The stored password differs from the plain one but decrypts back to it.
        assertNotEquals("demo123", login.getPassword());
        assertEquals("demo123", login.getDecryptedPassword());
    }

    @Test
    public void fixesMessageText() {
        // ý and ň become y and n, ř is dropped as it has no mapping, and € is kept.
        assertEquals("Dobry den, Dvoak €", app.fixMessageText("Dobrý deň, Dvořák €"));
    }

    @Test
    @Order(1)
    public void composedMessageIsSent() throws Exception {
        // One one-part message to one recipient costs 1 at the server, so the label must show the
        // credit 1 lower afterwards.
        double before = stub.credits.get("demo");
        EventQueue.invokeAndWait(() -> {
            recipients.setText("+421900123456");
            text.setText("Stretnutie o 10:00");
            send.doClick();
        });
        flush();
        // Clicking send only queues the message; nothing reaches the server until sendQueue runs.
        assertEquals(1, queue.getRowCount());
        MeldaLiaSender.getInstance().sendQueue();
        flush();
        assertTrue(stub.log.contains("SMS from sender 1 to [+421900123456]: Stretnutie o 10:00"));
        assertEquals(0, queue.getRowCount());
        assertEquals(String.format("Kredit: %.2f €", before - 1), credit.getText());
    }

    @Test
    @Order(2)
    public void refusedMessageStaysQueuedAndIsEdited() throws Exception {
        // "123" fails the server's 9 to 15 digit check, so the message stays queued.
        queueRefusedMessage();
        // getSingleResult only works because the earlier tests left the queue empty.
        assertEquals(2, em.createQuery("SELECT s FROM SMSMessage s", SMSMessage.class).getSingleResult().getMsgAction());
        assertTrue(MeldaLiaSender.getInstance().popErrorReport().contains("chybné číslo príjemcu"));
        // Column 3 shows the text for status 2.
        assertEquals("chybné číslo alebo text", queue.getValueAt(0, 3));

        JButton edit = field(app, "jButton2");
        EventQueue.invokeAndWait(() -> {
            queue.setRowSelectionInterval(0, 0);
            edit.doClick();
        });
        flush();
        // Edit puts the message's recipients and text back in the form, and deletes it from the
        // table and the database.
        assertEquals("123", recipients.getText());
        assertEquals("Zle cislo", text.getText());
        assertEquals(0, queue.getRowCount());
        assertTrue(em.createQuery("SELECT s FROM SMSMessage s").getResultList().isEmpty());
    }

    @Test
    @Order(3)
    public void scheduleBeyondRestrictionIsRefused() throws Exception {
        JCheckBox schedule = field(app, "jCheckBox1");
        JSpinner date = field(app, "jSpinner1");
        EventQueue.invokeAndWait(() -> {
            recipients.setText("0900123456");
            text.setText("Neskoro");
            schedule.setSelected(true);
            // 31 days is one more than the server's 30-day limit.
            date.setValue(new Date(System.currentTimeMillis() + 31L * 86400000));
        });
        // invokeLater, because the click opens a modal dialog that would block invokeAndWait;
        // closeDialog waits for that dialog and closes it.
        EventQueue.invokeLater(send::doClick);
        assertEquals("Správu môžete naplánovať najviac 30 dní dopredu.", closeDialog());
        assertTrue(em.createQuery("SELECT s FROM SMSMessage s").getResultList().isEmpty());
        // Unticked so later sends go out at once.
        schedule.setSelected(false);
    }

    /**
     * The window queues messages while the sender thread queries and sends the queue.
     */
    @Test
    @Order(4)
    public void messagesQueuedWhileSenderRunsAreAllSent() throws Exception {
        // The AtomicBoolean makes the stop flag, set from this thread, visible to the sender
        // thread.
        AtomicBoolean queued = new AtomicBoolean();
        Thread sender = new Thread(() -> {
            while (!queued.get())
                MeldaLiaSender.getInstance().sendQueue();
        });
        sender.start();
        for (int i = 0; i < 100; i++) {
            String message = "Sprava " + i;
            EventQueue.invokeAndWait(() -> {
                recipients.setText("+421900123456");
                text.setText(message);
                send.doClick();
            });
        }
        queued.set(true);
        sender.join();
        // One more pass sends anything queued after the sender thread's last pass.
        MeldaLiaSender.getInstance().sendQueue();
        flush();
        for (int i = 0; i < 100; i++)
            assertTrue(stub.log.contains("SMS from sender 1 to [+421900123456]: Sprava " + i));
        assertEquals(0, queue.getRowCount());
    }

    @Test
    public void templatesAreCreatedEditedAndDeleted() throws Exception {
        MeldaLiaTemplates templates = field(app, "meldaLiaTemplates1");
        JTable table = field(templates, "jTable1");
        JTextArea templateText = field(templates, "jTextArea1");
        JSpinner delay = field(templates, "jSpinner1");
        JButton save = field(templates, "jButton1");
        JButton create = field(templates, "jButton2");
        JButton delete = field(templates, "jButton3");
        JComboBox<Object> combo = app.getTemplatesComboBox();
        JCheckBox schedule = field(app, "jCheckBox1");

        // Create adds a template with default text and selects it in the table.
        EventQueue.invokeAndWait(create::doClick);
        SMSTemplate template = (SMSTemplate) table.getValueAt(table.getSelectedRow(), 0);
        assertEquals("Sem napiste text novej sablony", stored(template).getText());
        // An index above 0 means it was added to the main window's combo after its first entry.
        assertTrue(((DefaultComboBoxModel<Object>) combo.getModel()).getIndexOf(template) > 0);

        EventQueue.invokeAndWait(() -> {
            templateText.setText("Pripomienka: zajtra o 9:00");
            delay.setValue(2);
            save.doClick();
        });
        assertEquals("Pripomienka: zajtra o 9:00", stored(template).getText());
        // stored() reads through a fresh entity manager, so this checks what the database holds.
        assertEquals(2, stored(template).getDelayFromNowInDays());
        EventQueue.invokeAndWait(() -> combo.setSelectedItem(template));
        assertEquals("Pripomienka: zajtra o 9:00", text.getText());
        // Choosing a template with a 2-day delay fills the text and ticks the schedule box.
        assertTrue(schedule.isSelected());

        EventQueue.invokeAndWait(() -> {
            // Unticked before delete so later sends are not scheduled.
            schedule.setSelected(false);
            delete.doClick();
        });
        assertNull(stored(template));
        // Deleting removes the template from the database and from the combo (-1 means not found).
        assertEquals(-1, ((DefaultComboBoxModel<Object>) combo.getModel()).getIndexOf(template));
    }

    @Test
    public void updateIsDownloadedOnlyWhenNewer() throws Exception {
        // The state file has no parent folder, so the server serves update files from
        // "update-files" relative to the working directory.
        FileUtils.writeStringToFile(new File("update-files/aktualizacia.zip"), "zip", "UTF-8");
        FileUtils.writeStringToFile(new File("update-files/aktualizacia.exe"), "exe", "UTF-8");
        File update = new File("../update");
        FileUtils.deleteDirectory(update);
        // A server version one above the program's own counts as newer, so both files are
        // downloaded into ../update.
        stub.updateVersion = MeldaLiaMessengerSettings.versionInt + 1;
        assertTrue(new MeldaLiaUpdater().getUpdate());
        assertEquals("zip", Files.readString(new File(update, "aktualizacia.zip").toPath()));
        assertEquals("exe", Files.readString(new File(update, "aktualizacia.exe").toPath()));

        FileUtils.deleteDirectory(update);
        // An equal version gives false, and the update folder is not even created.
        stub.updateVersion = MeldaLiaMessengerSettings.versionInt;
        assertFalse(new MeldaLiaUpdater().getUpdate());
        assertFalse(update.exists());
    }

    @Test
    public void minimisedWindowHidesOnlyWithTray() throws Exception {
        EventQueue.invokeAndWait(() -> {
            app.setVisible(true);
            app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_ICONIFIED));
        });
        // Without the tray option, minimising keeps the window visible.
        assertTrue(app.isVisible());
        MeldaLiaMessengerSettings.setUseTray(true);
        EventQueue.invokeAndWait(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_ICONIFIED)));
        assertFalse(app.isVisible());
        // Reset so the other tests see the default.
        MeldaLiaMessengerSettings.setUseTray(false);
    }

    /**
     * The signal checker thread never ends, so this test runs last.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    public void signalCheckerLogsInAgainAndShowsErrors() throws Exception {
        queueRefusedMessage();
        storeLogin();
        // With no api, the checker has to log in again from the stored LoginData.
        app.setApi(null);
        MeldaLiaSignalChecker checker = new MeldaLiaSignalChecker();
        checker.addCallback(app);
        // A daemon thread, so the JVM can exit even though the checker never ends.
        checker.setDaemon(true);
        checker.start();
        // The refused message queued above produces an error-report dialog that names the bad
        // recipient.
        assertTrue(closeDialog().contains("chybné číslo príjemcu"));
        JLabel online = field(app, "jLabel10");
        flush();
        assertNotNull(app.getApi());
        assertEquals("Online", online.getText());
        assertEquals(String.format("Kredit: %.2f €", stub.credits.get("demo")), credit.getText());
    }

    private static void queueRefusedMessage() throws Exception {
        EventQueue.invokeAndWait(() -> {
            recipients.setText("123");
            text.setText("Zle cislo");
            send.doClick();
        });
        MeldaLiaSender.getInstance().sendQueue();
        flush();
    }

    private static void storeLogin() throws Exception {
        LoginData login = new LoginData();
        login.setUsername("demo");
        login.setDecryptedPassword("demo123");
        em.getTransaction().begin();
        em.merge(login);
        em.getTransaction().commit();
    }

    /**
     * The template as the database holds it, read by a new entity manager.
     */
    private static SMSTemplate stored(SMSTemplate template) {
        // A new entity manager bypasses em's cache, so a deleted template gives null.
        return em.getEntityManagerFactory().createEntityManager().find(SMSTemplate.class, template.getId());
    }

    /**
     * Waits for the modal dialog the window shows, closes it and returns its message.
     */
    private static String closeDialog() throws Exception {
        // Polls up to 200 times, 100 ms apart, about 20 seconds in all; gives null if no dialog
        // appears.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // The JOptionPane is read before dispose, and its message stays readable
                    // afterwards.
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    EventQueue.invokeAndWait(w::dispose);
                    return (String) pane.getMessage();
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Runs what the window left on the event thread, and what that left in turn.
     */
    private static void flush() throws Exception {
        // Each empty invokeAndWait waits for all events queued before it. Three rounds also cover
        // work that those events queue in turn.
        for (int i = 0; i < 3; i++) {
            EventQueue.invokeAndWait(() -> { });
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared in the owner's own class, not in its
        // superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
