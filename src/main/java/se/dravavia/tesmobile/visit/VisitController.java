/*
 * Keeps one session's visit planning data in memory and moves it between the server, local storage
 * and the UI. Requests go out through the session's communicator as ListRequest or
 * MultiListRequest objects. Their onResponse callbacks fill requiredData (services, cancel and
 * missed exception lists, planned activities) and consumerData (person info). saveRequiredData
 * then rewrites RequiredVisitDataStorage on a background thread. Visit reports and notes are built
 * as VisitTaskMessage objects and posted with TaskMessagePost, and finished visits are also
 * written to VisitStorage or CommonVisitStorage. The planned-visit lookups find nothing until a
 * schedule response or loadReqData has filled plannedActivities.
 */
package se.dravavia.tesmobile.visit;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.jalrizo.mobile.lock.LockFirmwareStorageUpdater;
import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.ConsumerList;
import se.dravavia.tesmobile.data.DataResponse;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.NoteInfo;
import se.dravavia.tesmobile.data.PersonnelActivity;
import se.dravavia.tesmobile.data.RequiredVisitData;
import se.dravavia.tesmobile.data.Service;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.data.TesListItem;
import se.dravavia.tesmobile.data.VisitTaskMessage;
import se.dravavia.tesmobile.dm80.ListRequest;
import se.dravavia.tesmobile.dm80.MultiListRequest;
import se.dravavia.tesmobile.dm80.NoteRequest;
import se.dravavia.tesmobile.dm80.TaskMessagePost;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.CommonVisitStorage;
import se.dravavia.tesmobile.storage.LoggedInUser;
import se.dravavia.tesmobile.storage.RequiredVisitDataStorage;
import se.dravavia.tesmobile.storage.VisitStorage;
import se.dravavia.tesmobile.util.CalendarUtil;

public class VisitController {
	
	/**
	 * Failure code that the callbacks' onFailure receives when a request fails or times out.
	 */
	protected final static int FAILURE_NO_RESPONSE = 0;
	protected final static int FAILURE_MISSING_DATA = 0;
	
	/**
	 * Replaced by a new instance each time loadFirmwareFiles runs with lock support enabled.
	 */
	protected LockFirmwareStorageUpdater lockFirmwareStorageUpdater;
	private Session session;
	/**
	 * Used only for the one-shot started-visit reminder.
	 */
	private Timer timer = new Timer();	
	/**
	 * Its fields are replaced by the response handlers, and loadReqData replaces the whole object
	 * with what storage returns.
	 */
	private RequiredVisitData requiredData = new RequiredVisitData();
	private ConsumerList consumerData = new ConsumerList();
	/**
	 * Created lazily by getStorage, then shared by the caller's thread and the background save
	 * threads.
	 */
	private RequiredVisitDataStorage storage = null;
	/**
	 * Held only in memory, newest first, because the store methods insert at index 0.
	 */
	private Vector<Visit> storedVisits = new Vector<Visit>();
	/**
	 * Non-null while a reminder is pending, which stops scheduleStartedVisitReminder from
	 * scheduling a second one.
	 */
	private TimerTask startedVisitsCheckTimerTask;
	private Context mContext;
	
	public VisitController(Session session, Context context) {
		this.session = session;
		mContext = context;
	}
	
	/**
	 * These getters return the live collections, so a caller's changes affect the controller. When
	 * a field is not of the expected type, or is null, a fresh empty collection is returned and
	 * not kept, so additions to it are lost.
	 */
	public Vector<ServiceConsumer> getPersonInfoList() {
		return ensureVector(consumerData.consumerList);
	}
	
	public ArrayList<Service> getServiceList() {
		return ensureArrayList(requiredData.serviceList);
	}
	
	public Vector<TesListItem> getVisitExceptionCancel() {
		return ensureVector(requiredData.visitExceptionCancel);
	}
	
	public Vector<TesListItem> getVisitExceptionMissed() {
		return ensureVector(requiredData.visitExceptionMissed);
	}
	
	public Vector<PersonnelActivity> getPlannedActivities() {
		return ensureVector(requiredData.plannedActivities);
	}

	/**
	 * The plannedActivities list can contain both Visits and CommonVisits, 
	 * so this method handles both kinds of argument.
	 */
	public void removeFromPlannedActivities(PersonnelActivity removeThisPlannedActivity) {
		// Only Visit entries are examined and other PersonnelActivity kinds are skipped. A
		// CommonVisit can be added to a Visit list (see storeCommonFinishedVisit), so the first
		// branch catches CommonVisit arguments before the second branch. Both branches apply the
		// same match test.
		for (PersonnelActivity pa: requiredData.plannedActivities) {
			if (pa instanceof Visit && removeThisPlannedActivity instanceof CommonVisit) {
				final Visit v1 = (Visit)pa;
				final CommonVisit v2 = (CommonVisit)removeThisPlannedActivity;
				// An id of -1 never matches by id. Such entries can still match when name,
				// consumer ssn, personKeyId and serverId all compare equal. Both consumers
				// must be non-null.
				if ((v1.id == v2.id && !(v1.id == -1)) ||
						(sameValue(v1.name, v2.name) && sameValue(v1.consumer.ssn, v2.consumer.ssn)
						&& sameValue(v1.consumer.personKeyId, v2.consumer.personKeyId)
						&& sameValue(v1.serverId, v2.serverId))) {
					EventLog.add("removeFromPlannedActivities: Found by matching description,name" +
							" or id");
					// The memory copy is removed at once. The background thread then reloads the
					// stored data, removes the visit by equals and rewrites everything. Storage is
					// left untouched when the loaded list holds no entry that equals v1.
					requiredData.plannedActivities.remove(v1);
					new Thread(new Runnable() {
						@Override
						public void run() {
							RequiredVisitData data = getStorage().loadData();
							if (data != null && data.plannedActivities != null
									&& data.plannedActivities.remove(v1)) {
								getStorage().deleteAll();
								getStorage().store(data);
							}
						}
					}).start();
					// The list was modified, so iterating further is not possible
					break;
				}
			}
			else if (pa instanceof Visit && removeThisPlannedActivity instanceof Visit) {
				final Visit v1 = (Visit)pa;
				final Visit v2 = (Visit)removeThisPlannedActivity;
				// Example: ids 7 and 7 match at once. Ids -1 and -1 match only when name, both
				// consumer fields and serverId all agree, with nulls counting as equal.
				if ((v1.id == v2.id && !(v1.id == -1)) ||
						(sameValue(v1.name, v2.name) && sameValue(v1.consumer.ssn, v2.consumer.ssn)
						&& sameValue(v1.consumer.personKeyId, v2.consumer.personKeyId)
						&& sameValue(v1.serverId, v2.serverId))) {
					EventLog.add("removeFromPlannedActivities: Found by matching description,name" +
							" or id");
					requiredData.plannedActivities.remove(v1);
					new Thread(new Runnable() {
						@Override
						public void run() {
							RequiredVisitData data = getStorage().loadData();
							if (data != null && data.plannedActivities != null
									&& data.plannedActivities.remove(v1)) {
								getStorage().deleteAll();
								getStorage().store(data);
							}
						}
					}).start();
					// The list was modified, so iterating further is not possible
					break;
				}
			}
		}
	}
	
	/**
	 * Changes only the stored copy; the in-memory plannedActivities keep the entry. Nothing is
	 * rewritten when storage is empty or the activity is not found by equals.
	 */
	public void removeFromRequiredList(final PersonnelActivity plannedActivity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RequiredVisitData data = getStorage().loadData();
				if(data != null)	{
					if (data.plannedActivities != null && plannedActivity != null)
						if (data.plannedActivities.remove(plannedActivity)) {
							getStorage().deleteAll();
							getStorage().store(data);
						}
				}
			}
		}).start();
	}
	
	/**
	 * Null-safe equality in which two nulls count as equal, so entries whose compared fields are
	 * all null match each other.
	 */
	private static boolean sameValue(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
	
	/**
	 * Any in-memory changes that were not yet saved are discarded.
	 */
	public void loadReqData() {
		requiredData = getStorage().loadData();
	}
	
	/**
	 * Clears storage only; the in-memory requiredData stays as it is.
	 */
	public void deletAllReqData () {
		getStorage().deleteAll();
	}
	
	private RequiredVisitDataStorage getStorage() {
		if (storage == null) {
			storage = new RequiredVisitDataStorage();
		}
		return storage;
	}
	
	
	/**
	 * When the flag is set it logs and clears the flag but writes nothing itself; persisting is
	 * done by saveRequiredData's thread.
	 */
	public void storeRequiredData() {
		if (requiredData.hasUnsavedChanges) {
			try {
				EventLog.add("Deleting all previous RequiredData...");
				EventLog.add("Storing RequiredData...");
				requiredData.hasUnsavedChanges = false;
				EventLog.add("Finished storing RequiredData...");
			} catch (Exception exc) {
				EventLog.addError("Failed to save required data.", exc);
			}
		}
	}
	
	public Vector<Visit> getStoredVisits() {
		return ensureVector(storedVisits);
	}
	
	@SuppressWarnings("unchecked")
	private <T> Vector<T> ensureVector(Object data) {
		if(data instanceof Vector<?>) {
			return (Vector<T>)data;
		}
		else {
			return new Vector<T>();
		}
	}
	
	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> ensureArrayList(Object data) {
		if(data instanceof ArrayList<?>) {
			return (ArrayList<T>)data;
		}
		else {
			return new ArrayList<T>();
		}
	}
	
	/**
	 * Set by createAndSendMultiListRequest, so a later call replaces it and responses to an
	 * earlier request report to the latest callback.
	 */
	private Session.RequiredDataCallback requiredDataCallback;
	/**
	 * Requests personInfo
	 * @param teamId
	 * @param callback
	 */
	public void requestPersonInfo(String teamId, final Session.RequiredDataCallback callback) {
		// The request parameter is the team id and the last list date joined by a comma. For team
		// "12" with no earlier list it is "12,null".
		Date consumerDate = consumerData.getPersonInfoListDate();
		String date = consumerDate == null ? "null" : CalendarUtil
				.getDateString(consumerDate);
		session.getDm80ClientsCommunicator().send(
				new ListRequest("PersonInfo", "TeamID", teamId
						+ "," + date, "nolocks") {
					@Override
					public void onResponse(Object data) {
						// The response replaces the whole list, and a non-Vector response leaves
						// it empty. The flag is raised, but nothing in this class writes
						// consumerData to storage.
						consumerData.consumerList = ensureVector(data);
						consumerData.updatePersonInfoListDate();
						consumerData.hasUnsavedChanges = true;
						if (callback != null)
							callback.onRequiredDataReceived();
						EventLog.add("Received person info.");
					}

					@Override
					public void onFailureOrTimeout() {
						// The callback may be null because the single-argument overload passes
						// null.
						if (callback != null)
							callback.onFailure(FAILURE_NO_RESPONSE, null);
					}

					@Override
					public String toString() {
						return "PersonInfoListRequest";
					}
				});

	}
	
	/**
	 * Requests personInfo
	 * @param teamId
	 */
	public void requestPersonInfo(String teamId){
		requestPersonInfo(teamId,null);
	}
	
	/**
	 * Set only by createAndSendMultiListRequest, not by requestPersonInfo.
	 */
	private String lastTeamId;
	public String getLastTeamId() {
		return lastTeamId;
	}
	
	/**
	 * cb must be non-null, since both outcomes call it. A non-Vector response reaches cb as an
	 * empty vector.
	 */
	public void requestNoteListData(String serverId, final Session.FetchNoteListCallback cb) {
		EventLog.add("Requesting NoteList data.");
		session.getDm80ClientsCommunicator().send(new NoteRequest(serverId) {
			public void onResponse(Object data) {
				Vector<NoteInfo> v = ensureVector(data);
				cb.onFetchNoteListDataReceived(v);
			}
			
			public void onFailureOrTimeout() {
				cb.onFailure(FAILURE_NO_RESPONSE, null);
			}
		});
	}
	
	public void requestServiceList() {
		EventLog.add("Requesting serviceList data.");
		session.getDm80ClientsCommunicator()
				.send(new ListRequest("TESList", "Category", "SERVICELIST") {
					@Override
					public void onResponse(Object data) {
						parseServiceList(data);
					}

					@Override
					public void onFailureOrTimeout() {
						EventLog.add("Failed to get requestServiceListListData.");
					}
				});
	}
	
	private void parseServiceList(Object data) {
		// Assumes the response is a DataResponse. The current requiredData is saved even when the
		// tag is not TESList.
		DataResponse resp = (DataResponse) data;
		if (resp.getTag().equals("TESList")) {
			handleTesListResp(resp);
		}
		saveRequiredData();
	}
	
	private void handleTesListResp(DataResponse resp) {
		
		// Branches on the three TESList categories that addTesListAndPersonnelScheduleReq
		// requests, and ignores any other value. Services are copied field by field into new
		// Service objects, while the exception lists keep the response's own vector.
		if(resp.getValue().equals("SERVICELIST")) { // Find services
			// The list is replaced rather than merged, with its capacity sized to the response.
			requiredData.serviceList = new ArrayList<Service>(resp.getDataList().size());
			for (int i = 0; i < resp.getDataList().size(); i++) {
				Service service = new Service();
				TesListItem item = (TesListItem) resp.getDataList().get(i);
				service.id = item.itemId;
				service.name = item.itemText;
				service.type = item.type;
				service.serviceType = item.serviceType;
				service.subCategory = item.subCategory;
				requiredData.serviceList.add(service);
			}
		}
		else if (resp.getValue().equals("VISITEXCEPT_CANCEL")) { // Find visitExceptionCancel
			requiredData.visitExceptionCancel = (Vector<TesListItem>) resp.getDataList();
		}
		else if (resp.getValue().equals("VISITEXCEPT_MISSED")) { // Find visitExeptionMissed
			requiredData.visitExceptionMissed = (Vector<TesListItem>) resp.getDataList();
		}
	}
	
	/**
	 * The thread stores the shared requiredData object itself, not a snapshot, so changes made
	 * before the thread runs are saved too.
	 */
	private void saveRequiredData() {
		// Save new data in a thread!
		requiredData.hasUnsavedChanges = true;
		requiredData.setWhenPutIntoQueueTime();
		new Thread(new Runnable() {
			@Override
			public void run() {
				getStorage().deleteAll();
				getStorage().store(requiredData);
			}
		}).start();
	}
	
	/**
	 * Includes the PersonInfo and LockInfo sub-requests. requestUpdatePlanData adds neither, so
	 * its first request goes out with no sub-requests from this class.
	 */
	public void requestRequiredData(String teamId, Session.RequiredDataCallback cb) {
		createAndSendMultiListRequest(cb, true, true, teamId);
	}
	
	public void requestUpdatePlanData(String teamId, Session.RequiredDataCallback cb) {
		createAndSendMultiListRequest(cb, false, false, teamId);
	}
	
	/**
	 * A two-stage chain. The first request's response is parsed, then a second request for the TES
	 * lists and the schedule is sent, then firmware files are loaded if lock mode is on. Only a
	 * failure of the first stage reaches the callback.
	 */
	private void createAndSendMultiListRequest(Session.RequiredDataCallback cb,boolean withPersonInfoReq,
			boolean withLockInfoReq, String teamId) {
		requiredDataCallback = cb;

		lastTeamId = teamId;
		// Unlike the report methods, this assumes LoggedInUser already has a user.
		// requestUpdatePlanData passes its team id as well.
		LoggedInUser.getInstance().user.teamId = lastTeamId;
		EventLog.add("Requesting required data.");
		// The user is stamped on the data before sending, so the next save includes it.
		requiredData.user = session.getUser();

		MultiListRequest multiListRequest = new MultiListRequest() {
			@Override
			public void onResponse(Object data) {
				parseDataResponses(data);
				requestTesListAndPersonnelScheduleReq();
				// Firmware loading begins once the second request is sent, without waiting for its
				// answer.
				if(session.getSettings().isLockModeEnabled()) {
					loadFirmwareFiles();
				}
			}

			@Override
			public void onFailureOrTimeout() {
				EventLog.add("requestRequiredData>>onFailure");
				requiredDataCallback
						.onFailure(FAILURE_NO_RESPONSE, null);
			}

			@Override
			public String toString() {
				return "RequiredDataMultiListRequest";
			}
		};
		if(withPersonInfoReq) {
			addPersonInfoReq (multiListRequest, teamId);
		}
		if(withLockInfoReq) {
			addLockInfoReq(multiListRequest, teamId);
		}
		session.getDm80ClientsCommunicator().send(multiListRequest);

	}
	
	private void requestTesListAndPersonnelScheduleReq() {
		MultiListRequest multiListRequest = new MultiListRequest() {
			@Override
			public void onResponse(Object data) {
				parseDataResponses(data);
			}

			@Override
			public void onFailureOrTimeout() {
				EventLog.add("requestRequiredData>>onFailure");
			}

			@Override
			public String toString() {
				return "RequiredDataMultiListRequest";
			}
		};

		// Only performers with the action-registration or plan module get lists and schedule.
		// Otherwise an empty MultiListRequest is still sent.
		if (session.getSettings().isPerformer()
				&& ( session.getSettings().isActionRegModuleActive()
						|| session.getSettings().isPlanModuleActive())) {
			addTesListAndPersonnelScheduleReq(multiListRequest);
		}
		session.getDm80ClientsCommunicator().send(multiListRequest);
	}
	
	private void addPersonInfoReq (MultiListRequest multiListRequest, String teamId) {
		Date consumerDate = consumerData.getPersonInfoListDate();
		String date = consumerDate == null ? "null" : CalendarUtil
				.getDateString(consumerDate);

		multiListRequest.add(new ListRequest("PersonInfo", "TeamID", teamId
				+ ","
				+ date, "nolocks"));
	}
	
	private void addTesListAndPersonnelScheduleReq(MultiListRequest multiListRequest) {
		multiListRequest.add(new ListRequest("TESList", "Category", "SERVICELIST"));
		multiListRequest.add(new ListRequest("TESList", "Category", "VISITEXCEPT_CANCEL"));
		multiListRequest.add(new ListRequest("TESList", "Category", "VISITEXCEPT_MISSED"));
		multiListRequest.add(new ListRequest("PersonnelSchedule", "PersonnelID", session
							.getUser().personnelId));
	}
	
	private void addLockInfoReq (MultiListRequest multiListRequest,String teamId) {
		// The performer check comes first, so a user who is both performer and lock installer gets
		// "withkeys". Neither role, or an inactive lock module, adds nothing.
		if (session.getSettings().isLockModuleActive()) {
			if (session.getSettings().isPerformer())
				multiListRequest.add(new ListRequest("LockInfo", "TeamID",
						teamId, "withkeys"));
			else if (session.getSettings().isLockInstaller())
				multiListRequest.add(new ListRequest("LockInfo", "TeamID",
						teamId, "nokeys"));
		}
	}
	
	/**
	 * Expects a Vector of DataResponse. A PersonInfo response only notifies requiredDataCallback,
	 * which must be non-null here, and its data is not stored. Every batch ends in a save, even an
	 * empty one.
	 */
	private void parseDataResponses(Object data) {
		Vector<DataResponse> dataResponses = (Vector<DataResponse>) data;
		for (int i = 0; i < dataResponses.size(); i++) {
			DataResponse resp = dataResponses.elementAt(i);
			if (resp.getTag().equals("PersonInfo")) {
				requiredDataCallback.onRequiredDataReceived();
			} else if (resp.getTag().equals("TESList")) {
				handleTesListResp(resp);
			}
		
			else if (resp.getTag().equals("PersonnelSchedule")) {
				requiredData.plannedActivities = (Vector<PersonnelActivity>) resp
						.getDataList();
			}
		}

		saveRequiredData();
	}
	
	private void loadFirmwareFiles() {		
		// Requires both this flag and the lock mode setting checked by the caller.
		if(session.getSettings().lockSupportEnabled) {
			EventLog.add("load FIRMWARE files");
			lockFirmwareStorageUpdater = new LockFirmwareStorageUpdater(session,ApplicationState.getContext() );
			lockFirmwareStorageUpdater.update( );
		}
	}
	
	/**
	 * The visit is stored locally before the message is built. visit.consumer is read for the ssn
	 * before any null check, so it must be non-null.
	 */
	public void reportVisit(Visit visit, int status) {
		if (visit != null) {
			EventLog.add(new StringBuffer().append(
					"Reporting visit: ").append(visit.getKey()).append(
					" TimeSpent: ").append(visit.timeSpentOnVisit)
					.toString());
			visit.operator = session.getUserName();
			new VisitStorage(mContext).storeVisit(visit);
			VisitTaskMessage tm = new VisitTaskMessage();
			tm.ssn = visit.consumer.ssn;
			tm.personnelId = session.getPersonnelId();
			tm.operator = session.getUserName();
			tm.status = status;
			tm.visitStartTime = visit.startTime;
			tm.visitId = visit.serverId;
			tm.exceptionGuid = visit.exceptionGuid;
			tm.noteMessage = visit.noteDescription;
			
			tm.presenceVerificationMethod = visit.presenceVerificationMethod;
			tm.btDeviceBatteryStatus = visit.btDeviceBatteryStatus;
			
			// The team id is sent only when a logged-in user is present.
			if (LoggedInUser.getInstance().user != null)
				tm.teamID = LoggedInUser.getInstance().user.teamId;

			tm.visitStopTime = visit.endTime;
			if (visit.consumer != null) {
				if (visit.consumer.lockInfos != null) {
					Vector<LockInfo> locks = visit.consumer.lockInfos;
					if (locks != null && locks.size() > 0) {
						LockInfo lockInfo = null;
						// Report the first lock whose device type is not 2
						for (int i=0; i<locks.size(); i++)
							if(locks.get(i).deviceType != LockInfo.LOCK_TYPE_GATE) {
								lockInfo = locks.get(i);
								break;
							}
						// The message carries at most one lock. For locks [gate, door, door] only
						// the first door is sent, and when every lock is a gate tm.locks stays
						// unset.
						if(lockInfo != null) {
							Vector<LockInfo> lockVector = new Vector<LockInfo>();
						lockVector.add(lockInfo);
						tm.locks = lockVector;
					}
				}
				}
			}
			
			// Only status 2 attaches the performed service ids. A visit without services then
			// sends an empty list rather than none.
			if (status == 2) {
				tm.performedServices = new ArrayList<>();
				if (visit.performedServices != null) {
					for (Service s : visit.performedServices) {
						tm.performedServices.add(s.id);
					}
				}
			}
			session.getDm80ClientsCommunicator().send(
					new TaskMessagePost(tm));
		}
	}
	
	/**
	 * Builds the same message as reportVisit, but does not store the visit locally and sends no
	 * lock information.
	 */
	public void reportCommonVisit(Visit visit, int status) {
		if (visit != null) {
			EventLog.add(new StringBuffer().append(
					"Reporting visit: ").append(visit.getKey()).append(
					" TimeSpent: ").append(visit.timeSpentOnVisit)
					.toString());
			visit.operator = session.getUserName();
			VisitTaskMessage tm = new VisitTaskMessage();
			tm.ssn = visit.consumer.ssn;
			tm.personnelId = session.getPersonnelId();
			tm.operator = session.getUserName();
			tm.status = status;
			tm.visitStartTime = visit.startTime;
			tm.visitId = visit.serverId;
			tm.exceptionGuid = visit.exceptionGuid;
			tm.noteMessage = visit.noteDescription;
			tm.presenceVerificationMethod = visit.presenceVerificationMethod;			
			tm.btDeviceBatteryStatus = visit.btDeviceBatteryStatus;

			if (LoggedInUser.getInstance().user != null)
				tm.teamID = LoggedInUser.getInstance().user.teamId;

			tm.visitStopTime = visit.endTime;
			

			if (status == 2) {
				tm.performedServices = new ArrayList<>();
				if (visit.performedServices != null) {
					for (Service s : visit.performedServices) {
						tm.performedServices.add(s.id);
					}
				}
			}

			session.getDm80ClientsCommunicator().send(
					new TaskMessagePost(tm));
		}
	}
	
	/**
	 * Sends note without treating event as ongoing
	 * @param visit contains the required target field consumer
	 * @param noteMsg is the message; nothing is sent if it is null or empty
	 */
	public void sendNote(Visit visit, String noteMsg) {
		if(visit == null || TextUtils.isEmpty(noteMsg))
			return;

		EventLog.add(new StringBuffer()
			.append("Reporting visit: ").append(visit.getKey())
			.append(" TimeSpent: ").append(visit.timeSpentOnVisit)
			.toString());
		VisitTaskMessage tm = new VisitTaskMessage();
		tm.ssn = visit.consumer.ssn;
		tm.personnelId = session.getPersonnelId();
		tm.operator = session.getUserName();
		// A note is sent as status 4, stamped with the current time instead of visit start and
		// stop times.
		tm.status = 4;
		tm.noteTime = CalendarUtil.getTime();
		tm.visitId = visit.serverId;
		tm.noteMessage = noteMsg;
		if (LoggedInUser.getInstance().user != null)
			tm.teamID = LoggedInUser.getInstance().user.teamId;

		session.getDm80ClientsCommunicator().send(
				new TaskMessagePost(tm));
	}
	
	/**
	 * Writes the visit to the database and puts it at the head of the in-memory list.
	 */
	public void storeFinishedVisit(Visit visit) {
		EventLog.add("Saving finished visit to db.");
		visit.operator = session.getUserName();
		new VisitStorage(mContext).storeVisit(visit);
		getStoredVisits().add(0, visit);
	}
	
	public void storeCommonFinishedVisit(CommonVisit visit) {
		EventLog.add("Saving finished visit to db.");
		visit.operator = session.getUserName();
		new CommonVisitStorage(mContext).storeVisit(visit);
		getStoredVisits().add(0, visit);
	}
	
	/**
	 * Unlike storeFinishedVisit, this does not stamp the operator or add the visit to
	 * storedVisits.
	 */
	public void storeVisit(Visit visit) {
		EventLog.add("Saving visit to db");
		new VisitStorage(mContext).storeVisit(visit);
	}
	
	/**
	 * rfid must be non-null. The first match in list order is returned, and elements that are not
	 * ServiceConsumer are skipped.
	 */
	public ServiceConsumer findPersonInfoByRFID(String rfid) {
		ServiceConsumer pi;
		EventLog.add("Searching for PersonInfo by RFID.");
		Enumeration<ServiceConsumer> e = getPersonInfoList().elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (!(o instanceof ServiceConsumer)) {
				EventLog.add("Skipped invalid PersonInfo.");
				continue;
			}
			pi = (ServiceConsumer) o;
			if (rfid.equals(pi.rfid)) {
				EventLog.add("Found PersonInfo.");
				return pi;
			}
		}
		return null;
	}
	/**
	 * key must be non-null. The first consumer whose getKey equals it is returned.
	 */
	public ServiceConsumer findPersonInfoByKey(String key) {
		ServiceConsumer pi;
		EventLog.add("Searching for PersonInfo by key.");
		Enumeration<ServiceConsumer> e = getPersonInfoList().elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (!(o instanceof ServiceConsumer)) {
				EventLog.add("Skipped invalid PersonInfo.");
				continue;
			}
			pi = (ServiceConsumer) o;
			if (key.equals(pi.getKey())) {
				EventLog.add("Found PersonInfo.");
				return pi;
			}
		}
		return null;
	}
	/**
	 * @param id the person key id to search for
	 */
	public ServiceConsumer findPersonInfoById(String id) {
		// Casts each element without an instanceof test, so it relies on the list holding only
		// ServiceConsumer objects. id must be non-null.
		ServiceConsumer pi;
		EventLog.add("Searching for PersonInfo by id.");
		Enumeration<ServiceConsumer> e = getPersonInfoList().elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			pi = (ServiceConsumer) o;
			if (id.equals(pi.personKeyId)) {
				EventLog.add("Found PersonInfo.");
				return pi;
			}
		}
		return null;
	}
	
	/**
	 * Always returns a new vector, empty for a null consumer or no match. Matching uses
	 * ServiceConsumer.equals against each Visit's consumer.
	 */
	public Vector<Visit> findPlannedVisitsByPersonInfo(ServiceConsumer pi) {
		EventLog.add("Searching for planned visits by PersonInfo.");
		Vector<Visit> list = new Vector<Visit>();
		if (pi == null) {
			EventLog.add("Aborting search, bad PersonInfo.");
		} else {
			Vector<PersonnelActivity> plannedVisits = getPlannedActivities();
			Enumeration<PersonnelActivity> e = plannedVisits.elements();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				if (o instanceof Visit) {
					if (pi.equals(((Visit) o).consumer)) {
						EventLog.add("Found matching visit.");
						list.addElement((Visit) o);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns the first Visit whose key matches, or null for a null key or no match.
	 */
	public Visit findPlannedVisitByKey(String key) {
		EventLog.add("Searching for planned visit by Key.");
		if (key != null) {

			Vector<PersonnelActivity> plannedVisits = getPlannedActivities();
			Enumeration<PersonnelActivity> e = plannedVisits.elements();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				if (o instanceof Visit) {
					if (key.equals(((Visit) o).getKey())) {
						EventLog.add("Found matching visit.");
						return (Visit) o;
					}
				}
			}
		} else {
			EventLog.add("Aborting search, bad key.");
		}
		return null;
	}
	
	/**
	 * Fires once after half of monitorReminderTimeout, treated as seconds: 600 gives 600*1000/2 =
	 * 300000 ms. It is synchronized with checkStartedVisits so that scheduling and clearing do not
	 * interleave.
	 */
	public synchronized void scheduleStartedVisitReminder() {
		if (startedVisitsCheckTimerTask == null) {
			startedVisitsCheckTimerTask = new TimerTask() {
				public final void run() {
					checkStartedVisits();
				}
			};
			timer.schedule(startedVisitsCheckTimerTask, session
					.getSettings().monitorReminderTimeout * 1000 / 2);
		}
	}
	
	/**
	 * The field is cleared only while logged in. When logged out it stays set, so later reminder
	 * scheduling does nothing.
	 */
	public synchronized void checkStartedVisits() {
		if (session.isLoggedIn()) {
			EventLog.add("Checking started visits.");
			startedVisitsCheckTimerTask = null;
		}
	}

	/**
	 * Returns the first Visit in list order that is started and not finished, or null.
	 */
	public Visit getFirstStartedVisit() {
		Vector<PersonnelActivity> plannedVisits = getPlannedActivities();
		Enumeration<PersonnelActivity> e = plannedVisits.elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (!(o instanceof Visit)) {
				continue;
			}
			Visit v = (Visit) o;
			if (v.isStarted() && !v.isFinished()) {
				return v;
			}
		}
		return null;
	}
	
	/**
	 * The field is not cleared, so a later scheduleStartedVisitReminder call sees it set and
	 * schedules nothing.
	 */
	public void cancelTimerTasks() {
		if (startedVisitsCheckTimerTask != null) {
			startedVisitsCheckTimerTask.cancel();
		}
	}
	
	/**
	 * Returns the RFID of the first planned Visit whose consumer has one, in list order, or null.
	 */
	public String getFirstPlannedVisitTagUid() {
		Vector<PersonnelActivity> plannedList = getPlannedActivities();
		for (PersonnelActivity pa : plannedList) {
			if (pa instanceof Visit) {
				Visit v = (Visit) pa;
				if (v.consumer != null && v.consumer.rfid != null) {
					return v.consumer.rfid;
				}
			}
		}
		return null;
	}	
}
