/*
 * Background thread that sends stored SMS messages and collects error texts for the user.
 * addMessageToQueue persists a message, the run loop picks up each row with msgAction 0 every
 * second and hands it to the API, and the outcome either deletes the row or sets another msgAction
 * so it leaves the queue. Queue listeners are told of each change, and error reports wait in a
 * list until popErrorReport takes them. All database work goes through the shared EntityManager,
 * locked per use.
 */
package sk.meldalia.desktopapp.helperSystems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import sk.meldalia.api.MeldaLiaCustomApi;
import sk.meldalia.api.exceptions.BadPhoneNumberException;
import sk.meldalia.api.exceptions.DateIntervalException;
import sk.meldalia.api.exceptions.EmptyRecipientsList;
import sk.meldalia.api.exceptions.InvalidCharsetException;
import sk.meldalia.api.exceptions.LoginUnsuccessfulException;
import sk.meldalia.api.exceptions.NetworkErrorException;
import sk.meldalia.api.exceptions.UnknownException;
import sk.meldalia.desktopapp.MeldaLiaDesktopApp;
import sk.meldalia.desktopapp.entities.SMSMessage;

/**
 * One instance via getInstance; sending begins only once start is called on it.
 */
public class MeldaLiaSender extends Thread {
    private static MeldaLiaSender self;
    
    /**
     * First in, first out: addErrorReport appends and popErrorReport removes from the front.
     */
    private ArrayList<String> errorReports = new ArrayList<String>();
    
    private ArrayList<MeldaLiaSenderQueueChangeCallbackInterface> changeCallbacks = new ArrayList<MeldaLiaSenderQueueChangeCallbackInterface>();
    
    private MeldaLiaSender()
    {
        
    }
    
    public static MeldaLiaSender getInstance() {
        if (self == null)
            self = new MeldaLiaSender();
        return self;
    }
    
    /**
     * Saves the message in its own transaction, then notifies listeners; returns false after
     * printing the trace if anything throws.
     */
    public synchronized boolean addMessageToQueue(SMSMessage msg) {
        try {
            // The entity manager is shared by the event thread, the sender and the signal checker,
            // so each use of it holds its lock.
            synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().begin();
                MeldaLiaPersistence.getInstance().getEntityManager().persist(msg);
                MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().commit();
            }
            notifyAllQueueChangeListeners();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * The query runs under the manager lock, but the messages are sent one by one outside it, so
     * other threads can use the manager between sends.
     */
    public void sendQueue() {
        try {
            List<SMSMessage> queue;
            synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                queue = MeldaLiaPersistence.getInstance().getEntityManager().createQuery("SELECT s FROM " +
                        "SMSMessage s WHERE s.msgAction=0").getResultList();
            }
            Iterator<SMSMessage> iter = queue.iterator();
            while (iter.hasNext()) {
                realSendMessage(iter.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when the API accepted the message and its row was deleted. With no API
     * object yet nothing changes, and the message is tried again on the next pass.
     */
    private boolean realSendMessage(SMSMessage msg) {
        try {
            MeldaLiaCustomApi api = MeldaLiaDesktopApp.getInstance().getApi();
            if (api == null)
                return false;
            EntityManager em = MeldaLiaPersistence.getInstance().getEntityManager();
            try {
                api.sendSms(msg.getSenderId(), msg.getRecipients(), msg.getScheduled_on(), msg.getMsg());
                try { 
                    // A failed credit refresh is ignored so it cannot turn a sent message into a
                    // failure.
                    MeldaLiaDesktopApp.getInstance().setCreditInSignalOnline(api.getCredit());
                } catch (Exception e) { }
                synchronized (em) {
                    em.getTransaction().begin();
                    em.remove(msg);
                    em.getTransaction().commit();
                }
                notifyAllQueueChangeListeners();
                return true;
            } catch (BadPhoneNumberException e) {
                msg.setMsgAction(2);
                synchronized (em) {
                    em.getTransaction().begin();
                    em.persist(msg);
                    em.getTransaction().commit();
                }
                String reportString = msg.getRecipients();
                // Shortens long recipient lists for the report; a 25-character list becomes its
                // first 20 characters followed by three dots.
                if (reportString.length() > 20)
                    reportString = reportString.substring(0, 20) + "...";
                addErrorReport("Správa pre " + reportString + " nemohla byť odoslaná - chybné číslo príjemcu. Nájdete ju v zozname správ na odoslanie a môžete ju upraviť.");
                return false;
            } catch (DateIntervalException e) {
                msg.setMsgAction(3);
                synchronized (em) {
                    em.getTransaction().begin();
                    em.persist(msg);
                    em.getTransaction().commit();
                }
                String reportString = msg.getRecipients();
                if (reportString.length() > 20)
                    reportString = reportString.substring(0, 20) + "...";
                addErrorReport("Správa pre " + reportString + " nemohla byť odoslaná - dátum doručenia v nepovolenom rozmedzí. Nájdete ju v zozname správ na odoslanie a môžete ju upraviť.");
                return false;
            }  catch (EmptyRecipientsList e) {
                msg.setMsgAction(2);
                synchronized (em) {
                    em.getTransaction().begin();
                    em.persist(msg);
                    em.getTransaction().commit();
                }
                addErrorReport("Správa nemohla byť odoslaná - žiadne číslo príjemcu. Nájdete ju v zozname správ na odoslanie a môžete ju upraviť.");
                return false;
            } catch (InvalidCharsetException e) {
                msg.setMsgAction(2);
                synchronized (em) {
                    em.getTransaction().begin();
                    em.persist(msg);
                    em.getTransaction().commit();
                }
                String reportString = msg.getRecipients();
                if (reportString.length() > 20)
                    reportString = reportString.substring(0, 20) + "...";
                addErrorReport("Správa pre " + reportString + " nemohla byť odoslaná - obsahuje nepodporované znaky. Nájdete ju v zozname správ na odoslanie a môžete ju upraviť.");
                return false;
            } catch (LoginUnsuccessfulException e) {
                return false;
            } catch (NetworkErrorException e) {
                return false;
            } catch (UnknownException e) {
                return false;
            }
        } catch (Exception e) {
            // Any other failure may leave a transaction open on the shared manager, which would
            // make the next begin fail, so it is rolled back here.
            e.printStackTrace();
            try {
                synchronized (MeldaLiaPersistence.getInstance().getEntityManager()) {
                    if (MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().isActive())
                        MeldaLiaPersistence.getInstance().getEntityManager().getTransaction().rollback();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }
    
    /**
     * Listeners run on the calling thread, either the sender or the one adding a message, while
     * the sender's lock is held.
     */
    public synchronized void notifyAllQueueChangeListeners() {
        Iterator<MeldaLiaSenderQueueChangeCallbackInterface> iter = changeCallbacks.iterator();
        while (iter.hasNext()) {
            iter.next().queueChanged();
        }
    }
    
    public synchronized void addQueueChangeListener(MeldaLiaSenderQueueChangeCallbackInterface listener) {
        changeCallbacks.add(listener);
    }
    
    /**
     * Returns the oldest report and removes it, or null when none are waiting.
     */
    public synchronized String popErrorReport() {
        if (errorReports.size() > 0) {
            String msg = errorReports.get(0);
            errorReports.remove(0);
            return msg;
        }
        return null;
    }
    
    /**
     * Also notifies queue listeners so they can react to the new report.
     */
    private synchronized void addErrorReport(String msg) {
        errorReports.add(msg);
        notifyAllQueueChangeListeners();
    }
    
    /**
     * Sends every pending message, then waits one second, endlessly; an interrupted sleep just
     * continues the loop.
     */
    public void run() {
        while (true) {
            this.sendQueue();
            try { Thread.sleep(1000); } catch (Exception e) { }
        }
    }
}
