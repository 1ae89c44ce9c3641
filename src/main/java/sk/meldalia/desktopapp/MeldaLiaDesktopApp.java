/*
 * Runs the desktop messenger's single main window, where a message is composed, handed to
 * MeldaLiaSender's queue, and the persisted SMSMessage queue is listed with each row's state, next
 * to the online status and the credit. main opens persistence, shows the window on the event
 * dispatch thread, logs in with the stored LoginData or asks for one, then calls refreshAll and
 * starts the sender, the signal checker and an update check. The shared state is the api field,
 * which stays null while no login has succeeded, and the shared EntityManager, which this class
 * locks with synchronized around each of its database calls. Callbacks that change the UI post
 * their work with EventQueue.invokeLater, since Swing components are meant to be touched only on
 * the event dispatch thread. queuedMessages has to stay aligned with the table rows, because the
 * edit button maps the selected row index straight into that list.
 */
package sk.meldalia.desktopapp;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import sk.meldalia.api.MeldaLiaCustomApi;
import sk.meldalia.api.callbacks.CreditUpdateListener;
import sk.meldalia.api.entities.SenderNumber;
import sk.meldalia.api.exceptions.LoginUnsuccessfulException;
import sk.meldalia.api.exceptions.NetworkErrorException;
import sk.meldalia.desktopapp.entities.LoginData;
import sk.meldalia.desktopapp.entities.SMSMessage;
import sk.meldalia.desktopapp.entities.SMSTemplate;
import sk.meldalia.desktopapp.entities.SchedulingDateRestriction;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaMessengerSettings;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaPersistence;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaSender;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaSenderQueueChangeCallbackInterface;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaSignalChecker;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaTray;
import sk.meldalia.desktopapp.helperSystems.MeldaLiaUpdater;

/**
 * Hlavne okno programu: pisanie spravy, zoznam sprav na odoslanie, stav spojenia a kredit.
 */
public class MeldaLiaDesktopApp extends JFrame implements MeldaLiaSignalCallbackInterface,
        MeldaLiaSenderQueueChangeCallbackInterface, CreditUpdateListener, DocumentListener {

    /**
     * Lazily created singleton; main's first getInstance call runs inside invokeAndWait on the
     * event dispatch thread, so the window is built there and later callers find it already set.
     */
    private static MeldaLiaDesktopApp self;

    /**
     * null while not logged in or offline
     */
    private MeldaLiaCustomApi api;
    /**
     * Guards against stacked login dialogs; it is read and changed only while holding this
     * object's monitor, and it is reset once the dialog loop ends.
     */
    private boolean reloginShown = false;
    /**
     * SMSMessage rows in the order of jTable1's rows
     */
    private List<SMSMessage> queuedMessages = new ArrayList<SMSMessage>();

    /**
     * initComponents must run before the listener registrations, because jTextArea1 only exists
     * after it; from then on each text edit runs messageTextChanged, and each queue change
     * reported by MeldaLiaSender reloads the table.
     */
    private MeldaLiaDesktopApp() {
        this.initComponents();
        this.jTextArea1.getDocument().addDocumentListener(this);
        MeldaLiaSender.getInstance().addQueueChangeListener(this);
    }

    /**
     * The null check is not synchronized; it relies on the first call coming from main on the
     * event dispatch thread.
     */
    public static MeldaLiaDesktopApp getInstance() {
        if (self == null)
            self = new MeldaLiaDesktopApp();
        return self;
    }

    public MeldaLiaCustomApi getApi() {
        return api;
    }

    /**
     * Set by main after a login with the stored data and by the login dialog after a login it
     * accepted; refreshAll reads it through getApi.
     */
    public void setApi(MeldaLiaCustomApi api) {
        this.api = api;
    }

    /**
     * The stored login (row id 1), or null when none is stored.
     */
    public LoginData getLoginData() {
        // The EntityManager is the lock for the whole database; any exception is printed and
        // turned into null, so callers treat a failing database as having no stored login.
        try {
            synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                return MeldaLiaPersistence.getInstance().getEntityManager().find(LoginData.class, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks for the user name and password until a login succeeds or the user cancels. Only one
     * dialog is shown at a time; further calls while it is open do nothing.
     */
    public void showReloginScreen() {
        // Checking and setting the flag as one step under the lock means that two concurrent calls
        // open only one dialog.
        synchronized (this) {
            if (reloginShown)
                return;
            reloginShown = true;
        }
        // The dialog loop runs on the event dispatch thread, so the caller returns at once and
        // does not wait for the login.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JTextField username = new JTextField();
                JPasswordField password = new JPasswordField();
                // Only the user name is prefilled from the stored login; the password field starts
                // empty.
                LoginData login = getLoginData();
                if (login != null)
                    username.setText(login.getUsername());
                // OK tries a login; Cancel or closing the dialog ends the loop. A refused login or
                // a network error shows a message and goes round again, and the fields keep their
                // text for the next try.
                while (JOptionPane.showConfirmDialog(MeldaLiaDesktopApp.this,
                        new Object[] { "Prihláste sa menom a heslom svojho účtu.", "Meno:", username, "Heslo:", password },
                        "Prihlásenie", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                    try {
                        // The login is tried first, so a refused or unreachable login throws
                        // before anything is stored and the old LoginData stays unchanged.
                        MeldaLiaCustomApi newApi = new MeldaLiaCustomApi(username.getText(), new String(password.getPassword()));
                        if (login == null)
                            login = new LoginData();
                        login.setUsername(username.getText());
                        login.setDecryptedPassword(new String(password.getPassword()));
                        // A LoginData returned by getLoginData is already managed, so the commit
                        // writes its changed fields; a new one is inserted instead.
                        EntityManager em = MeldaLiaPersistence.getInstance().getEntityManager();
                        synchronized (em) {
                            em.getTransaction().begin();
                            em.persist(login);
                            em.getTransaction().commit();
                        }
                        // The api is set and the view refreshed only after the login data has been
                        // committed.
                        setApi(newApi);
                        refreshAll();
                        break;
                    } catch (LoginUnsuccessfulException e) {
                        JOptionPane.showMessageDialog(MeldaLiaDesktopApp.this, "Nesprávne meno alebo heslo.", "Chyba prihlásenia", JOptionPane.ERROR_MESSAGE);
                    } catch (NetworkErrorException e) {
                        JOptionPane.showMessageDialog(MeldaLiaDesktopApp.this, "Server nie je dostupný, skúste to neskôr.", "Chyba prihlásenia", JOptionPane.ERROR_MESSAGE);
                    } catch (Exception e) {
                        // For any other failure, an open transaction is rolled back so the shared
                        // EntityManager is not left active, since the next begin would otherwise
                        // throw IllegalStateException; the break then closes the dialog without a
                        // login.
                        e.printStackTrace();
                        try {
                            synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                                if (MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().isActive())
                                    MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().rollback();
                            }
                        } catch (Exception ex) { ex.printStackTrace(); }
                        break;
                    }
                }
                // Clearing the flag after the loop, under the same lock, lets a later call show
                // the dialog again.
                synchronized (MeldaLiaDesktopApp.this) {
                    reloginShown = false;
                }
            }
        });
    }

    /**
     * Reloads from the server the credit, the sender numbers and the scheduling restriction, and
     * from the database the templates and the list of messages to send.
     */
    public void refreshAll() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // api is read once into a local, so a concurrent setApi cannot switch it partway
                // through the reload.
                MeldaLiaCustomApi api = getApi();
                if (api != null) {
                    try {
                        // Shows the credit now and after each send.
                        api.registerCreditUpdateListener(MeldaLiaDesktopApp.this);
                        // A new model replaces the sender list, which drops the previous
                        // selection; jButton1ActionPerformed refuses to send until a sender is
                        // chosen again.
                        jComboBox1.setModel(new DefaultComboBoxModel<SenderNumber>(api.listSenderNumbers()));
                        // The restriction is stored so jButton1ActionPerformed can read it back
                        // from the database by id 1 without asking the server; merge inserts it or
                        // updates the stored row.
                        SchedulingDateRestriction restriction = new SchedulingDateRestriction();
                        restriction.setSchedulingRestrictionInDays(api.getSchedulingRestrictionInDays());
                        EntityManager em = MeldaLiaPersistence.getInstance().getEntityManager();
                        synchronized (em) {
                            em.getTransaction().begin();
                            em.merge(restriction);
                            em.getTransaction().commit();
                        }
                    } catch (Exception e) {
                        // A server or database failure is printed and its transaction rolled back,
                        // but the templates and the queue below are still reloaded.
                        e.printStackTrace();
                        try {
                            synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                                if (MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().isActive())
                                    MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().rollback();
                            }
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                }
                // These come only from the database, so they are refreshed even when api is null,
                // for example while offline.
                meldaLiaTemplates1.refreshView();
                queueChanged();
            }
        });
    }

    public void setCreditInSignalOnline(final double credit) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Two decimals with the default locale's separator, so a credit of 3.456 shows as
                // "Kredit: 3.46 €" under an English locale and with a comma under a Slovak one.
                jLabel11.setText(String.format("Kredit: %.2f €", credit));
            }
        });
    }

    /**
     * Called by the API through the listener registered in refreshAll; the label update is posted
     * to the event dispatch thread.
     */
    public void creditUpdate(double credit) {
        setCreditInSignalOnline(credit);
    }

    public void setNetworkReachable(final boolean isReachable) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Green "Online" or red "Offline"; the label starts as red "Offline" in
                // initComponents until this first runs.
                jLabel10.setText(isReachable ? "Online" : "Offline");
                jLabel10.setForeground(isReachable ? new Color(102, 204, 102) : new Color(204, 102, 102));
            }
        });
    }

    /**
     * An error dialog, or the tray's error bubble while the window is hidden in the tray.
     */
    public void showFatalErrorMessage(final String title, final String text) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // A window hidden in the tray by formWindowIconified can't show a dialog, so the
                // error goes to the tray bubble instead.
                if (MeldaLiaMessengerSettings.isUseTray() && !isVisible())
                    MeldaLiaTray.getInstance().bubbleError(title, text);
                else
                    JOptionPane.showMessageDialog(MeldaLiaDesktopApp.this, text, title, JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Exposes the template combo box so other classes can fill it; items that are not SMSTemplate
     * are ignored by jComboBox2ActionPerformed.
     */
    public JComboBox<Object> getTemplatesComboBox() {
        return jComboBox2;
    }

    /**
     * Replaces each char that validateCharset refuses by fixInvalidCharacter's string, so a char
     * with no replacement drops out.
     */
    public String fixMessageText(String text) {
        // The result can differ in length from the input, because each refused char is replaced by
        // a string that may be longer or empty.
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (MeldaLiaCustomApi.validateCharset(text.charAt(i)))
                ret.append(text.charAt(i));
            else
                ret.append(MeldaLiaCustomApi.fixInvalidCharacter(text.charAt(i)));
        }
        return ret.toString();
    }

    /**
     * Shows a tooltip under the component that hides itself after three seconds.
     */
    public void showBubbleTooltip(final JComponent component, final String text) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // getLocationOnScreen throws IllegalComponentStateException for a component that
                // is not on screen, so a hidden window gets no tooltip.
                if (!component.isShowing())
                    return;
                JToolTip tip = component.createToolTip();
                tip.setTipText(text);
                Point p = component.getLocationOnScreen();
                // The popup's top left corner is placed at the component's left edge, right below
                // it.
                final Popup popup = PopupFactory.getSharedInstance().getPopup(component, tip, p.x, p.y + component.getHeight());
                popup.show();
                // A non-repeating Swing Timer fires once, on the event dispatch thread, after 3000
                // ms.
                Timer timer = new Timer(3000, new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        popup.hide();
                    }
                });
                timer.setRepeats(false);
                timer.start();
            }
        });
    }

    /**
     * Lists the queued messages: waiting ones and those the server refused.
     */
    public void queueChanged() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                DefaultTableModel model = (DefaultTableModel) jTable1.getModel();
                // The rows are cleared before the query; if the query fails, the table stays empty
                // until the next queue change.
                model.setRowCount(0);
                try {
                    synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                        // Ordering by id fixes the row order, so table row i is
                        // queuedMessages.get(i), which jButton2ActionPerformed depends on.
                        queuedMessages = MeldaLiaPersistence.getInstance().getEntityManager().createQuery("SELECT s FROM SMSMessage s ORDER BY s.id").getResultList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                Iterator<SMSMessage> iter = queuedMessages.iterator();
                while (iter.hasNext()) {
                    SMSMessage msg = iter.next();
                    // msgAction 2 shows as a bad number or text, 3 as a bad date, and any other
                    // value, including the 0 set for new messages, as waiting to be sent.
                    String state = "čaká na odoslanie";
                    if (msg.getMsgAction() == 2)
                        state = "chybné číslo alebo text";
                    if (msg.getMsgAction() == 3)
                        state = "chybný dátum";
                    model.addRow(new Object[] { msg.getRecipients(), msg.getMsg(),
                        msg.getScheduled_on() == null ? "" : df.format(msg.getScheduled_on()), state });
                }
            }
        });
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel4 = new JLabel();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jLabel2 = new JLabel();
        jComboBox1 = new JComboBox<SenderNumber>();
        jLabel3 = new JLabel();
        jTextField1 = new JTextField();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jComboBox2 = new JComboBox<Object>();
        jLabel7 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jLabel8 = new JLabel();
        jCheckBox1 = new JCheckBox();
        jSpinner1 = new JSpinner();
        jSpinner2 = new JSpinner();
        jLabel9 = new JLabel();
        jComboBox3 = new JComboBox<String>();
        jButton1 = new JButton();
        jLabel12 = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTable1 = new JTable();
        jButton2 = new JButton();
        meldaLiaTemplates1 = new MeldaLiaTemplates();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();
        jMenuItem1 = new JMenuItem();
        jMenuItem2 = new JMenuItem();

        // Closing the window exits the JVM, while minimising it only hides the window when the
        // tray is in use.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Messenger");
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent evt) {
                formWindowIconified(evt);
            }
        });
        // Two cards, "compose" and "templates", are added below and switched by the two menu
        // items.
        getContentPane().setLayout(new CardLayout());

        jPanel1.setBackground(new Color(2, 0, 23));
        jPanel1.setLayout(new AbsoluteLayout());

        jLabel1.setIcon(new ImageIcon(getClass().getResource("/sk/meldalia/desktopapp/images/meldalia_logo.png"))); // NOI18N
        jPanel1.add(jLabel1, new AbsoluteConstraints(160, 10, -1, -1));

        jLabel4.setFont(new Font("Tahoma", 1, 20));
        jLabel4.setForeground(new Color(204, 204, 204));
        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel4.setText("Nová správa");
        jPanel1.add(jLabel4, new AbsoluteConstraints(10, 30, -1, -1));

        jLabel10.setFont(new Font("Tahoma", 1, 13));
        jLabel10.setForeground(new Color(204, 102, 102));
        jLabel10.setText("Offline");
        jPanel1.add(jLabel10, new AbsoluteConstraints(340, 35, 140, -1));

        jLabel11.setFont(new Font("Tahoma", 0, 13));
        jLabel11.setForeground(new Color(238, 238, 238));
        jLabel11.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel11.setText("Kredit: -");
        jPanel1.add(jLabel11, new AbsoluteConstraints(490, 35, 160, -1));

        jLabel2.setFont(new Font("Tahoma", 0, 13));
        jLabel2.setForeground(new Color(238, 238, 238));
        jLabel2.setText("Odosielateľ");
        jPanel1.add(jLabel2, new AbsoluteConstraints(10, 93, -1, -1));

        jComboBox1.setFont(new Font("Tahoma", 0, 13));
        jPanel1.add(jComboBox1, new AbsoluteConstraints(100, 90, 220, -1));

        jLabel3.setFont(new Font("Tahoma", 0, 13));
        jLabel3.setForeground(new Color(238, 238, 238));
        jLabel3.setText("Príjemcovia");
        jPanel1.add(jLabel3, new AbsoluteConstraints(10, 123, -1, -1));

        jTextField1.setFont(new Font("Tahoma", 0, 13));
        jPanel1.add(jTextField1, new AbsoluteConstraints(100, 120, 220, -1));

        jLabel5.setFont(new Font("sansserif", 2, 10)); // NOI18N
        jLabel5.setForeground(new Color(142, 142, 142));
        jLabel5.setText("čísla oddeľte čiarkou");
        jPanel1.add(jLabel5, new AbsoluteConstraints(100, 143, -1, -1));

        jLabel6.setFont(new Font("Tahoma", 0, 13));
        jLabel6.setForeground(new Color(238, 238, 238));
        jLabel6.setText("Šablóna");
        jPanel1.add(jLabel6, new AbsoluteConstraints(10, 163, -1, -1));

        jComboBox2.setFont(new Font("Tahoma", 0, 13));
        jComboBox2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBox2ActionPerformed(evt);
            }
        });
        jPanel1.add(jComboBox2, new AbsoluteConstraints(100, 160, 220, -1));

        jLabel7.setFont(new Font("Tahoma", 0, 13));
        jLabel7.setForeground(new Color(238, 238, 238));
        jLabel7.setText("Text správy");
        jPanel1.add(jLabel7, new AbsoluteConstraints(10, 193, -1, -1));

        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        jTextArea1.setColumns(20);
        jTextArea1.setFont(new Font("Tahoma", 0, 13));
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        jTextArea1.setMargin(new Insets(5, 5, 5, 5));
        jScrollPane1.setViewportView(jTextArea1);

        jPanel1.add(jScrollPane1, new AbsoluteConstraints(10, 213, 310, 120));

        jLabel8.setFont(new Font("sansserif", 2, 10)); // NOI18N
        jLabel8.setForeground(new Color(142, 142, 142));
        jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
        // Placeholder counter text shown until messageTextChanged first replaces it with
        // getMessageLengthAsString's result.
        jLabel8.setText("160/1");
        jPanel1.add(jLabel8, new AbsoluteConstraints(277, 333, 40, -1));

        jCheckBox1.setFont(new Font("Tahoma", 0, 13));
        jCheckBox1.setForeground(new Color(204, 204, 204));
        jCheckBox1.setText("Naplánovať odoslanie na");
        jCheckBox1.setOpaque(false);
        jPanel1.add(jCheckBox1, new AbsoluteConstraints(6, 350, -1, -1));

        jSpinner1.setFont(new Font("Tahoma", 0, 13));
        // The editor shows only the day; the hour comes from jSpinner2 and the minute from
        // jComboBox3 when the schedule is built.
        jSpinner1.setModel(new SpinnerDateModel());
        jSpinner1.setEditor(new JSpinner.DateEditor(jSpinner1, "dd.MM.yyyy"));
        jPanel1.add(jSpinner1, new AbsoluteConstraints(10, 378, 110, -1));

        jSpinner2.setFont(new Font("Tahoma", 0, 13));
        // Hours from 0 to 23 in steps of 1, starting at 12.
        jSpinner2.setModel(new SpinnerNumberModel(12, 0, 23, 1));
        jPanel1.add(jSpinner2, new AbsoluteConstraints(130, 378, 50, -1));

        jLabel9.setFont(new Font("Tahoma", 1, 13));
        jLabel9.setForeground(new Color(204, 204, 204));
        jLabel9.setText(":");
        jPanel1.add(jLabel9, new AbsoluteConstraints(184, 381, -1, -1));

        jComboBox3.setFont(new Font("Tahoma", 0, 13));
        // The item index times 15 gives the minute, so index 3 means :45.
        jComboBox3.setModel(new DefaultComboBoxModel<String>(new String[] { "00", "15", "30", "45" }));
        jPanel1.add(jComboBox3, new AbsoluteConstraints(192, 378, 60, -1));

        jButton1.setFont(new Font("Tahoma", 1, 11));
        jButton1.setText("Odoslať");
        jButton1.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1, new AbsoluteConstraints(220, 420, 100, -1));

        jLabel12.setFont(new Font("Tahoma", 0, 13));
        jLabel12.setForeground(new Color(238, 238, 238));
        jLabel12.setText("Zoznam správ na odoslanie");
        jPanel1.add(jLabel12, new AbsoluteConstraints(340, 93, -1, -1));

        jScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        jTable1.setFont(new Font("Tahoma", 0, 13));
        jTable1.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Príjemcovia", "Text", "Naplánované", "Stav"
            }
        ) {
            // No column is editable, so the table is read only and changes go through the compose
            // form.
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // Single selection, because the edit button works on exactly one row.
        jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable1.getTableHeader().setReorderingAllowed(false);
        jScrollPane2.setViewportView(jTable1);

        jPanel1.add(jScrollPane2, new AbsoluteConstraints(340, 120, 310, 290));

        jButton2.setText("Upraviť");
        jButton2.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2, new AbsoluteConstraints(550, 420, 100, -1));

        getContentPane().add(jPanel1, "compose");
        getContentPane().add(meldaLiaTemplates1, "templates");

        jMenu1.setText("Správy");

        jMenuItem1.setText("Nová správa");
        jMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem1);

        jMenuItem2.setText("Šablóny");
        jMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem2);

        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Queues the composed message for MeldaLiaSender and clears the form.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Checks run in order, and the first one that fails shows its error and stops: recipients,
        // then text, then sender.
        if (!MeldaLiaCustomApi.validatePhoneNumbers(jTextField1.getText())) {
            showFatalErrorMessage("Chyba odosielania", "Zadajte čísla príjemcov oddelené čiarkou, napríklad +421900123456, 0900123456.");
            return;
        }
        if (jTextArea1.getText().isEmpty()) {
            showFatalErrorMessage("Chyba odosielania", "Napíšte text správy.");
            return;
        }
        if (jComboBox1.getSelectedItem() == null) {
            showFatalErrorMessage("Chyba odosielania", "Vyberte číslo odosielateľa.");
            return;
        }
        // Stays null when scheduling is unchecked, and the message is queued with no date.
        Date schedule = null;
        if (jCheckBox1.isSelected()) {
            Calendar cal = Calendar.getInstance();
            // The day comes from the date spinner and the time is overwritten: hour 18 with minute
            // index 2 gives 18:30:00.000 on the chosen day.
            cal.setTime((Date) jSpinner1.getValue());
            cal.set(Calendar.HOUR_OF_DAY, (Integer) jSpinner2.getValue());
            cal.set(Calendar.MINUTE, jComboBox3.getSelectedIndex() * 15);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            schedule = cal.getTime();
            try {
                SchedulingDateRestriction restriction;
                synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                    restriction = MeldaLiaPersistence.getInstance().getEntityManager().find(SchedulingDateRestriction.class, 1);
                }
                // The 86400000L literal makes the product a long, so 30 days gives 2,592,000,000
                // ms without passing the int limit of 2,147,483,647. When no restriction is stored
                // there is no limit, and only times past the limit are refused.
                if (restriction != null && schedule.getTime() > System.currentTimeMillis() + restriction.getSchedulingRestrictionInDays() * 86400000L) {
                    showFatalErrorMessage("Chyba odosielania", "Správu môžete naplánovať najviac " + restriction.getSchedulingRestrictionInDays() + " dní dopredu.");
                    return;
                }
            } catch (Exception e) {
                // A failure while reading the restriction is printed and the message is still
                // queued without the check.
                e.printStackTrace();
            }
        }
        SMSMessage msg = new SMSMessage();
        msg.setSenderId(((SenderNumber) jComboBox1.getSelectedItem()).getId());
        msg.setRecipients(jTextField1.getText());
        msg.setMsg(jTextArea1.getText());
        msg.setScheduled_on(schedule);
        // Action 0 marks a new message, which queueChanged lists as waiting.
        msg.setMsgAction(0);
        // The form is cleared only when the sender accepts the message; the date and hour fields
        // keep their last values.
        if (MeldaLiaSender.getInstance().addMessageToQueue(msg)) {
            jTextField1.setText("");
            jTextArea1.setText("");
            jCheckBox1.setSelected(false);
            showBubbleTooltip(jButton1, "Správa bola zaradená na odoslanie");
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Puts the selected queued message back into the form and takes it out of the queue, so Send
     * queues the mended message.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // -1 means no row is selected.
        int selectedRow = jTable1.getSelectedRow();
        if (selectedRow == -1) {
            JOptionPane.showMessageDialog(this, "Vyberte najskôr správu, ktorú chcete upraviť.", "Chyba úpravy", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The row index is valid for queuedMessages because queueChanged fills both in the same
        // order.
        SMSMessage msg = queuedMessages.get(selectedRow);
        jTextField1.setText(msg.getRecipients());
        jTextArea1.setText(msg.getMsg());
        // Selects the sender whose id matches; if none matches, the current selection stays as it
        // is.
        for (int i = 0; i < jComboBox1.getItemCount(); i++) {
            if (jComboBox1.getItemAt(i).getId() == msg.getSenderId())
                jComboBox1.setSelectedIndex(i);
        }
        // A null date unchecks scheduling but leaves the spinners as they were.
        setSchedule(msg.getScheduled_on());
        try {
            EntityManager em = MeldaLiaPersistence.getInstance().getEntityManager();
            synchronized (em) {
                em.getTransaction().begin();
                // remove needs the entity to be managed; msg comes from queueChanged's query on
                // this same EntityManager. On failure the transaction is rolled back and the
                // message stays queued, while the form already holds its copy.
                em.remove(msg);
                em.getTransaction().commit();
            }
            // Tells the listeners, this window included, so the table reloads without the removed
            // row.
            MeldaLiaSender.getInstance().notifyAllQueueChangeListeners();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                    if (MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().isActive())
                        MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().rollback();
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * A chosen template fills the message text and, with a delay, schedules the message that many
     * days ahead on a quarter hour. The prompt item is no SMSTemplate and changes nothing.
     */
    private void jComboBox2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBox2ActionPerformed
        if (jComboBox2.getSelectedItem() instanceof SMSTemplate) {
            SMSTemplate template = (SMSTemplate) jComboBox2.getSelectedItem();
            // setText fires the document listener, so the template text also goes through
            // messageTextChanged.
            jTextArea1.setText(template.getText());
            if (template.getDelayFromNowInDays() > 0) {
                Calendar cal = Calendar.getInstance();
                // Rounds the minute down to a quarter hour: 14:37 with a delay of 3 becomes 14:30
                // three days later; the seconds left over are dropped when Send rebuilds the time.
                cal.add(Calendar.DAY_OF_MONTH, template.getDelayFromNowInDays());
                cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) / 15 * 15);
                setSchedule(cal.getTime());
            }
        }
    }//GEN-LAST:event_jComboBox2ActionPerformed

    private void jMenuItem1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        ((CardLayout) getContentPane().getLayout()).show(getContentPane(), "compose");
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void jMenuItem2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem2ActionPerformed
        // The templates view is refreshed before its card is shown.
        meldaLiaTemplates1.refreshView();
        ((CardLayout) getContentPane().getLayout()).show(getContentPane(), "templates");
    }//GEN-LAST:event_jMenuItem2ActionPerformed

    /**
     * With a tray the minimised window hides; the tray's menu brings it back.
     */
    private void formWindowIconified(WindowEvent evt) {//GEN-FIRST:event_formWindowIconified
        // Without a tray the window just minimises as usual.
        if (MeldaLiaMessengerSettings.isUseTray())
            setVisible(false);
    }//GEN-LAST:event_formWindowIconified

    private void setSchedule(Date date) {
        jCheckBox1.setSelected(date != null);
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            jSpinner1.setValue(date);
            jSpinner2.setValue(cal.get(Calendar.HOUR_OF_DAY));
            // Minute divided by 15 picks the quarter, rounding down: 44 gives index 2, that is
            // "30".
            jComboBox3.setSelectedIndex(cal.get(Calendar.MINUTE) / 15);
        }
    }

    /**
     * Replaces unsupported chars as MeldaLiaTemplates does, then refreshes the counter.
     */
    private void messageTextChanged() {
        // The document can't be changed inside its own listener notification (Swing throws
        // IllegalStateException), so the replaced text is set later through invokeLater.
        final String newText = fixMessageText(jTextArea1.getText());
        if (!newText.equals(jTextArea1.getText())) {
            EventQueue.invokeLater(new Runnable() {
                public void run() { jTextArea1.setText(newText); }
            });
            showBubbleTooltip(jTextArea1, "Nahradili sme nepodporované znaky");
        }
        // Counts the text as it is now; the deferred setText fires the listener again and updates
        // the counter for the replaced text.
        jLabel8.setText(MeldaLiaCustomApi.getMessageLengthAsString(jTextArea1.getText()));
    }

    /**
     * Insertions, removals and attribute changes all lead to the same check and count.
     */
    public void insertUpdate(DocumentEvent e) {
        messageTextChanged();
    }

    public void removeUpdate(DocumentEvent e) {
        messageTextChanged();
    }

    public void changedUpdate(DocumentEvent e) {
        messageTextChanged();
    }

    /**
     * Opens the persistence unit, shows the window and logs in with the stored login (or asks for
     * one), then starts the sender, the signal checker and the update check.
     */
    public static void main(String[] args) {
        try {
            // Persistence is opened before any window; if it fails, main prints the error and
            // returns without logging in or starting any thread.
            MeldaLiaPersistence.getInstance();
            // invokeAndWait builds the window and the tray on the event dispatch thread and blocks
            // until that is done, so the code below sees the instance and the tray setting.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    getInstance().setVisible(true);
                    if (SystemTray.isSupported()) {
                        MeldaLiaMessengerSettings.setUseTray(true);
                        MeldaLiaTray.getInstance();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final MeldaLiaDesktopApp app = getInstance();
        // The stored login is read and tried on the main thread, before the background threads
        // start.
        LoginData login = app.getLoginData();
        if (login == null) {
            app.showReloginScreen();
        } else {
            try {
                // A refused stored login opens the dialog; a network error leaves api null.
                app.setApi(new MeldaLiaCustomApi(login.getUsername(), login.getDecryptedPassword()));
            } catch (LoginUnsuccessfulException e) {
                app.showReloginScreen();
            } catch (NetworkErrorException e) {
                // Offline: the signal checker logs in when the server is back.
            }
        }
        // Runs even while the login dialog is open or offline; a login in the dialog calls
        // refreshAll again.
        app.refreshAll();
        // The sender and the signal checker start only after the login attempt; the window gets
        // signal callbacks from the checker.
        MeldaLiaSender.getInstance().start();
        MeldaLiaSignalChecker checker = new MeldaLiaSignalChecker();
        checker.addCallback(app);
        checker.start();
        // The update check runs on its own thread so main is not held up by it; its notice is
        // posted to the event dispatch thread.
        new Thread(new Runnable() {
            public void run() {
                if (new MeldaLiaUpdater().getUpdate()) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(app, "Stiahli sme novú verziu programu. Aktualizáciu nájdete v priečinku ../update.", "Aktualizácia", JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                }
            }
        }).start();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    /**
     * Edit: moves the selected queued message back into the form.
     */
    private JButton jButton2;
    private JCheckBox jCheckBox1;
    /**
     * Sender numbers, refilled by refreshAll from the server.
     */
    private JComboBox<SenderNumber> jComboBox1;
    /**
     * Holds Object because items other than SMSTemplate can be in the list.
     */
    private JComboBox<Object> jComboBox2;
    /**
     * Quarter-hour minute choice for the schedule.
     */
    private JComboBox<String> jComboBox3;
    private JLabel jLabel1;
    /**
     * Online or Offline status label.
     */
    private JLabel jLabel10;
    /**
     * Credit label, set by setCreditInSignalOnline.
     */
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    /**
     * Message length counter under the text.
     */
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JMenu jMenu1;
    private JMenuBar jMenuBar1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    /**
     * Scheduled day.
     */
    private JSpinner jSpinner1;
    /**
     * Scheduled hour.
     */
    private JSpinner jSpinner2;
    /**
     * Queue table whose rows match queuedMessages.
     */
    private JTable jTable1;
    private JTextArea jTextArea1;
    private JTextField jTextField1;
    /**
     * Templates card, shown through the menu.
     */
    private MeldaLiaTemplates meldaLiaTemplates1;
    // End of variables declaration//GEN-END:variables
}
