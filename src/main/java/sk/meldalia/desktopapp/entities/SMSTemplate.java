/*
 * Persisted SMS template: its text goes to the column named template, up to 10000 characters,
 * alongside a delay in days that starts at 0. toString gives the bare text, so any list showing
 * templates shows their wording.
 */
package sk.meldalia.desktopapp.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class SMSTemplate {
    /**
     * Assigned by the provider from a sequence when the template is first persisted.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.SEQUENCE)
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    @Column(name="template", length=10000)
    private String messageText;
    
    private int delayFromNowInDays = 0;
    
    public String getText() {
        return messageText;
    }

    public void setText(String text) {
        this.messageText = text;
    }

    public int getDelayFromNowInDays() {
        return delayFromNowInDays;
    }

    public void setDelayFromNowInDays(int delayFromNowInDays) {
        this.delayFromNowInDays = delayFromNowInDays;
    }
    
    @Override
    public String toString() {
        return messageText;
    }
}
