/*
 * Serializable set of public fields describing one registration: visit identifiers and times,
 * status, performed services, a note, an event type, locks and ownership. It has no behaviour;
 * four string constants sit beside the fields.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class RegistrationMessage implements Serializable {
    private static final long serialVersionUID = -8297017017063496012L;

    public static final String WORK_START = "WORK_START";
    public static final String WORK_STOP = "WORK_STOP";
    public static final String PERSONAL_ACTIVITY_START = "ACT_START";
    public static final String PERSONAL_ACTIVITY_STOP = "ACT_STOP";

    public long id;
    /**
     * Most string fields start as empty strings rather than null; teamID, btDeviceBatteryStatus,
     * eventType and owner start as null.
     */
    public String ssn = "";
    public String operator = "";
    public String personellID = "";
    public String exceptionGuid = "";
    public String visitId = "";
    public String teamID;
    public String presenceVerificationMethod = "";
    public String btDeviceBatteryStatus;
    public Date visitStartTime;
    public Date visitStopTime = null;
    public int status;
    public ArrayList<String> performedServices;
    public String name = "";
    public String noteMessage = "";
    public Date noteTime;
    public String eventType;
    public Vector<LockInfo> locks;
    public String owner;
    public String instanceId = "";
}
