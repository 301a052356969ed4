/*
 * Collects the names used as request tags, parameter keys and parameter values for data requests.
 */
package se.dravavia.tesmobile.data;

public class DataTags 
{	
	/**
	 * A TESList request takes a Category key. Its value selects alarm reasons, the service list,
	 * or missed or cancelled visit exceptions.
	 */
	public static final String DATA_TESLIST_REQ = "TESList";
	public static final String DATA_TESLIST_REQ_KEY_CAT = "Category";
	public static final String DATA_TESLIST_REQ_VAL_ALARM_REASON = "ALARM_REASON";
	public static final String DATA_TESLIST_REQ_VAL_SERVICELIST = "SERVICELIST";
	public static final String DATA_TESLIST_REQ_VAL_VISITEXCEPT_MISSED = "VISITEXCEPT_MISSED";
	public static final String DATA_TESLIST_REQ_VAL_VISITEXCEPT_CANCEL = "VISITEXCEPT_CANCEL";
	
	/**
	 * A PersonnelSchedule request takes a PersonnelID key, and TeamID and nolocks sit alongside
	 * the PersonInfo tag.
	 */
	public static final String DATA_PERSONNEL_SCHEDULE_REQ = "PersonnelSchedule";
	public static final String DATA_PERSONNEL_SCHEDULE_REQ_KEY_PERSONNEL_ID = "PersonnelID";
	public static final String DATA_TEAM_ID = "TeamID";
	public static final String DATA_PERSON_INFO_REQ = "PersonInfo";
	public static final String DATA_PERSON_INFO_PARAM_NO_LOCKS = "nolocks";

	/**
	 * A LockInfo request is paired with either nokeys or withkeys.
	 */
	public static final String DATA_LOCK_INFO_REQ = "LockInfo";
	public static final String DATA_LOCK_INFO_NO_KEYS = "nokeys";
	public static final String DATA_LOCK_INFO_WITH_KEYS = "withkeys";
}
