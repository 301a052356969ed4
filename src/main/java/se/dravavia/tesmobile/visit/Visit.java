package se.dravavia.tesmobile.visit;

import java.util.ArrayList;
import java.util.Date;

import se.dravavia.tesmobile.data.PersonnelActivity;
import se.dravavia.tesmobile.data.Service;
import se.dravavia.tesmobile.data.ServiceConsumer;

/**
 * A scheduled visit to a service consumer, or another personnel activity, as the schedule reply
 * gives it and VISIT_INFO stores it. The consumer's details are also copied into the visit so a
 * stored visit can be shown when the person row is gone.
 */
public class Visit extends PersonnelActivity {
	private static final long serialVersionUID = 1L;

	/**
	 * Told when a visit's status changes.
	 */
	public interface VisitObserver {
		void visitStatusChanged(Visit visit, int previousStatus);
	}

	/** Row id in VISIT_INFO; -1 until the visit is stored. */
	public long id = -1;
	public String serverId;
	public String instanceID;
	/** 0 planned, 1 ongoing, 3 finished. */
	public int status;
	public Date endTime;
	public Date olddate;
	public String operator;
	public String owner;
	public String exceptionGuid;
	public String noteDescription;
	public String presenceVerificationMethod;
	public String btDeviceBatteryStatus;
	/** Minutes spent on the visit, as reported. */
	public long timeSpentOnVisit;

	public String nextPlannedVisitDescription;
	public String CoWorkerVisitDescription;
	public String CoWorkerVisitPhone;
	/** "1" when a co-worker shares the visit. */
	public String CoWorkerExist;
	public String CoWorkerTime;
	public String specialNotesVisit;

	public ServiceConsumer consumer;
	public ArrayList<Service> plannedServices;
	public ArrayList<Service> performedServices;

	/* The consumer's details as stored with the visit. */
	public String alarmCode;
	public String firstName;
	public String lastName;
	public String address;
	public String zipCode;
	public String city;
	public String doorCode;
	public String keyInfo;
	public String phoneNo;
	public String importantNotes;
	public String routeDescription;
	public String person_ssn;
	public String person_server_id;
	public boolean mainLock;
	public int mainLockValue;

	private boolean locked;

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isFinished() {
		return endTime != null || status == 3;
	}
}
