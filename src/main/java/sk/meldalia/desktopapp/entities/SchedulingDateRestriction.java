/*
 * Persisted single setting holding a number of days used to restrict scheduled dates.
 */
package sk.meldalia.desktopapp.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class SchedulingDateRestriction {
    /**
     * Fixed at 1, so the setting occupies one row.
     */
    @Id
    private int id = 1;
    
    private int schedulingRestrictionInDays;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSchedulingRestrictionInDays() {
        return schedulingRestrictionInDays;
    }

    public void setSchedulingRestrictionInDays(int schedulingRestrictionInDays) {
        this.schedulingRestrictionInDays = schedulingRestrictionInDays;
    }
}
