/*
 * Describes a personnel activity with its start time, a travel mode code, an expected duration in
 * minutes and the personnel involved. getExpectedEndTime adds the duration to the start time.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;
import java.util.Date;

public class PersonnelActivity
    implements Serializable {

	private static final long serialVersionUID = 5392152046911781588L;

	/**
	 * These single-letter codes go into travelMode, which starts as "".
	 */
	public static final String WALK = "W";
	public static final String CAR  = "C";
	public static final String BIKE = "B";
	
    public boolean started;
    public Date startTime;
    public String travelMode = "";
    public String name;
    public String description;
    public int expectedDuration; /* in minutes */
    public Personnel personnel;
    
    public Date getStartTime() {
        return startTime;
    }
    
    public String getName() {
        return name;
    }
    /**
     * startTime must be set. Minutes are converted to milliseconds, so a start time t with
     * expectedDuration 45 gives t + 45 * 60000 = t + 2,700,000.
     */
    public long getExpectedEndTime() {
        return startTime.getTime() + expectedDuration * 1000 * 60;
    }

    /**
     * No toString override exists here, so the key is Object's default class-name-and-hash text,
     * tied to the instance rather than to its fields.
     */
    public String getKey() {
        return this.toString();
    }

}
