/*
 * JPA entity for one outgoing SMS waiting in the local send queue: sender id, recipients, text, an
 * optional send time and a status code in msgAction.
 */
package sk.meldalia.desktopapp.entities;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * DB entita spravy vo fronte na odoslanie
 */
@Entity
public class SMSMessage {
    /**
     * Filled from a database sequence when the row is first persisted, so a new instance holds 0
     * until then.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.SEQUENCE)
    private int id;
    
    private int senderId;
    
    /**
     * The whole recipients list sits in one column of up to 10000 characters, not one row per
     * number.
     */
    @Column(length=10000)
    private String recipients;
    
    @Column(length=10000)
    private String msg;
    
    /**
     * null pre okamzite odoslanie
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date scheduled_on;
    
    /**
     * 0 caka na odoslanie, 2 chybne cislo alebo text, 3 chybny datum
     */
    private int msgAction = 0;

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Date getScheduled_on() {
        return scheduled_on;
    }

    public void setScheduled_on(Date scheduled_on) {
        this.scheduled_on = scheduled_on;
    }

    public int getMsgAction() {
        return msgAction;
    }

    /**
     * No range check, so any int is stored as given.
     */
    public void setMsgAction(int msgAction) {
        this.msgAction = msgAction;
    }
}
