/*
 * Holds a team's service consumers together with the date the list was set, and decides whether
 * the list is stale. isPersonInfoExpired treats a null list, or a date that CalendarUtil.isToday
 * rejects, as expired. updatePersonInfoListDate stamps the current time. loadConsumerData returns
 * a new empty list for the given team.
 */
package se.dravavia.tesmobile.data;

import java.util.Date;
import java.util.Vector;

import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.util.CalendarUtil;

public class ConsumerList {

	public Vector<ServiceConsumer> consumerList;

	public Date consumerListDate;

	private String teamId;
	
	/**
	 * Starts false, and nothing in this class changes it.
	 */
	public transient boolean hasUnsavedChanges = false;

	public Date getPersonInfoListDate() {
		return consumerListDate;
	}

	public void updatePersonInfoListDate() {
		consumerListDate = CalendarUtil.getTime();
	}

	public boolean isPersonInfoExpired() {
		if (consumerList == null) {
			return true;
		}

		if (CalendarUtil.isToday(consumerListDate) == false) {
			return true;
		}

		return false;
	}

	public static ConsumerList loadConsumerData(String teamId) {
		EventLog.add("Loading ConsumerData...");
		ConsumerList consumerData = null;
		if (consumerData == null) {
			EventLog.add("Didn't find PersonInfoData.");
			consumerData = new ConsumerList();
			consumerData.teamId = teamId;
			consumerData.consumerList = new Vector<ServiceConsumer>();
			// The date is set two days back, provided CalendarUtil.isToday accepts only the
			// current day. That makes isPersonInfoExpired report the empty list as expired until
			// updatePersonInfoListDate runs.
			consumerData.consumerListDate = CalendarUtil.addDays(CalendarUtil.getTime(), -2);
		}
		return consumerData;
	}

}
