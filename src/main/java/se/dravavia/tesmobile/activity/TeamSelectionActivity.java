/*
 * Lets the user pick a team from the session's department list, saves that choice, and loads the
 * team's working data before finishing with a result. There are two ways in. If the intent carries
 * a "TeamId" extra, the window is hidden and loading starts at once. Otherwise onStart fills a
 * name-sorted list, and a click starts the load. requestRequiredData stores the id, arms an
 * eight-minute timeout, prunes old local records and asks the session's visit handler for data. On
 * success it restores visits and, in alarm mode, alarms from the local SQLite database. The static
 * isLoading flag reports progress to other code.
 */
package se.dravavia.tesmobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.alarm.Alarm;
import se.dravavia.tesmobile.alarm.AlarmMonitor;
import se.dravavia.tesmobile.core.LoginActivity;
import se.dravavia.tesmobile.data.Department;
import se.dravavia.tesmobile.data.PersonnelActivity;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.data.SessionSettings;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.AlarmInfoStorage;
import se.dravavia.tesmobile.storage.CommonVisitStorage;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LastusedLockUsers;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.NoteInfoStorage;
import se.dravavia.tesmobile.storage.PersonInfoStorage;
import se.dravavia.tesmobile.storage.VisitStorage;
import se.dravavia.tesmobile.storage.schema.VisitInfoTable;
import se.dravavia.tesmobile.ui.TitleBarHelper;
import se.dravavia.tesmobile.visit.CommonVisit;
import se.dravavia.tesmobile.visit.Visit;

public class TeamSelectionActivity extends DravaviaListActivityWithoutPin {
    /**
     * Progress dialog for the load. It stays null unless requestRequiredData runs while the
     * activity is visible, and endActivity and onPause test whether it is still showing.
     */
    ProgressDialog dialog = null;
    /**
     * Decides whether requestRequiredData shows a progress dialog. It is set on resume and also in
     * the intent-extra path, so that hidden path still shows one.
     */
    boolean isActivityVisible = false;
    /**
     * The timeout handler and task are static, so they outlive any one instance. Only the list
     * path of onCreate creates them, and the success and failure callbacks clear them.
     */
    private static Handler timeHandler;
    private static Runnable updateTimeTask;
    /**
     * Static so isLoading() can be read without an instance. It is true from resume or the start
     * of a load until the load ends or the activity pauses without a showing dialog.
     */
    private static boolean isLoading = false;
    /**
     * Key under which the trimmed team id is written to the "logginfile" preferences.
     */
    public static final String PREF_TEAM_ID = "teamId";

    @Override
    public void onPause() {
        super.onPause();
        EventLog.add("TeamSelectionActivity Notvisible");
        isActivityVisible = false;
        // A pause while the loading dialog is still up keeps the flag set, so a load in progress
        // is still reported.
        if (dialog == null || !dialog.isShowing())
            isLoading = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventLog.add("TeamSelectionActivity Visible");
        isActivityVisible = true;

        // A session that is not logged in sends the user to the login screen and closes this one.
        // A logged-in resume marks loading as true.
        if (!session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else
            isLoading = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // A caller that already knows the team skips the list entirely. The activity stays
        // invisible but counts as visible, so the progress dialog still appears during the load.
        if (getIntent().getExtras() != null) {
            String teamId = getIntent().getExtras().getString("TeamId");
            if (teamId != null) {
                setVisible(false);
                isActivityVisible = true;
                requestRequiredData(teamId);
                return;
            }
        }

        setVisible(true);
        // Backing out without choosing a team reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.dialog_listview);
        TitleBarHelper.updateTitle(this);

        final ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        // The handler is created on the UI thread, so the posted timeout task runs there.
        timeHandler = new Handler();

        // Timeout action that requestRequiredData posts eight minutes ahead. Both load callbacks
        // cancel it.
        updateTimeTask = new Runnable() {
            public void run() {
                endActivity();
            }
        };

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each row is itself a TextView, and TeamAdapter.getView stores the row's
                // Department as its tag.
                Department department = (Department) (((TextView) view).getTag());
                String teamId = department.mGuid;

                // The chosen department goes into the session settings before loading, so the data
                // request sees the active team.
                session().getSettings().setActiveDepartment(department);
                requestRequiredData(teamId);
            }
        });
    }

    /**
     * Runs on timeout and finishes with RESULT_CANCELED only while the progress dialog is still
     * showing. If loading already dismissed it, or no dialog was shown because the activity was
     * not visible, it does nothing.
     */
    private void endActivity() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

    }


    /**
     * Appends visits that were in progress (status 1) to the session's planned activities without
     * clearing that list first. It reads the visit table, then the common-visit table, through one
     * database handle. Each visit with a nonzero person id gets a consumer from stored person
     * info, or one rebuilt from the visit's own fields.
     */
    public void loadOngoingVisits() {
        //Restore the visits
        EventLog.add("loadOngoingVisits: Restoring visits from internal db");
        Vector<PersonnelActivity> plannedActivities = session().getVisitHandler().getPlannedActivities();

        // Opened once for both passes. It is closed only in the second pass's finally, which pairs
        // this open with that close.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        VisitStorage vs = new VisitStorage(this.getApplicationContext());
        vs.dumpDataBase();
        Cursor c = vs.getVisitsWithStatus(new String[]{"1"}, db);

        try {

            EventLog.add("Found " + c.getCount() + " visits to be restored");

            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Visit v = vs.getVisitFromCursor(c, db);
                    if (v != null) {
                        // Status 1 means the visit was under way, so it is restored as started.
                        if(v.status==1)
                            v.started=true;
                        
                        // A non-numeric person id throws here. The catch below then logs it and
                        // skips this cursor's remaining rows, while the common-visit pass still
                        // runs.
                        int personId= Integer.parseInt(vs.getCursorString(c, VisitInfoTable.PERSON_ID));
                        // A zero person id means no stored person, so the visit is added with no
                        // consumer lookup.
                        if(personId==0)
                        {
                            if(v.status == 1)
                                plannedActivities.add(v);
                            
                        }
                        else
                        {
                            String ssn=vs.getCursorString(c, VisitInfoTable.PERSON_SSN);
                            String person_id=vs.getCursorString(c, VisitInfoTable.PERSON_ID);
                            PersonInfoStorage pis = new PersonInfoStorage(ApplicationState.getContext());
                            // Person info is looked up by both SSN and id on the shared handle.
                            // The inner cursor is closed right after being read.
                            Cursor c2 = pis.getPersonInfoCursorByIds(ssn, person_id, db);
                            ServiceConsumer sc = PersonInfoStorage.getPersonInfoFromCursor(c2);
                            c2.close();
                            // When no person record exists, a consumer is built from the contact
                            // and key details saved with the visit. For example, a visit with
                            // person_server_id 42 yields personKeyId "42".
                            if(sc==null)
                            {
                                sc=new ServiceConsumer();
                                sc.address=v.address;
                                sc.personKeyId=v.person_server_id+"";
                                sc.ssn=v.person_ssn;
                                sc.alarmCode=v.alarmCode;
                                sc.city=v.city;
                                sc.doorCode=v.doorCode;
                                sc.firstName=v.firstName;
                                sc.lastName=v.lastName;
                                sc.importantNotes=v.importantNotes;
                                sc.phoneNo=v.phoneNo;
                                sc.keyInfo=v.keyInfo;
                            }
                            v.consumer=sc;
                            
                            if(v.status == 1)
                                plannedActivities.add(v);
                            
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            EventLog.add("getVisitsWithStatus:" + e.getMessage());
            EventLog.add("log" + e.getStackTrace());
        } finally {
            if (c != null)
                c.close();

        }

        // Second pass over common visits with status 1, reusing the still-open handle. Matching
        // rows are marked started like the ones above.
        CommonVisitStorage storage = new CommonVisitStorage(this.getApplicationContext());
        Cursor cursor = storage.getVisitsWithStatus(new String[]{"1"}, db);

        try {

            EventLog.add("Found " + cursor.getCount() + " CommonVisit to be restored");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    CommonVisit v = storage.getSimpleVisitFromCursor(cursor, db);
                    if (v != null && v.status == 1) {
                        v.started = true;
                        plannedActivities.add(v);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            EventLog.add("getVisitsWithStatus:" + e.getMessage());
            EventLog.add("log" + e.getStackTrace());
        } finally {
            if (cursor != null)
                cursor.close();

            // Releases the handle taken by openDatabase at the start of the method.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Rebuilds the session's stored-visit list from finished rows (status 3). The list is cleared
     * first, so repeated calls do not duplicate entries. The consumer lookup and fallback match
     * loadOngoingVisits.
     */
    public void loadFinishedVisits() {
        //Restore the visits
        EventLog.add("loadFinishedVisits: Restoring visits from internal db");
        Vector<Visit> storedVisits = session().getVisitHandler().getStoredVisits();
        storedVisits.clear();

        VisitStorage vs = new VisitStorage(this.getApplicationContext());
        vs.dumpDataBase();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = vs.getFinishedVisits(new String[]{"3"}, db);

        try {

            EventLog.add("Found " + c.getCount() + " visits to be restored");

            if (c.getCount() > 0) {
                c.moveToFirst();
                do {

                    Visit v = vs.getVisitFromCursor(c, db);
                    if (v != null) {

                        // A parse failure here ends this cursor's loop through the catch below,
                        // leaving the list partly filled.
                        int personId= Integer.parseInt(vs.getCursorString(c, VisitInfoTable.PERSON_ID));
                        if(personId==0)
                        {
                            if(v.status == 3)
                                storedVisits.add(v);
                            
                        }
                        else
                        {
                            String ssn=vs.getCursorString(c, VisitInfoTable.PERSON_SSN);
                            String person_id=vs.getCursorString(c, VisitInfoTable.PERSON_ID);
                            PersonInfoStorage pis = new PersonInfoStorage(ApplicationState.getContext());
                            Cursor c2 = pis.getPersonInfoCursorByIds(ssn, person_id, db);
                            ServiceConsumer sc = PersonInfoStorage.getPersonInfoFromCursor(c2);
                            c2.close();
                            if(sc==null)
                            {
                                sc=new ServiceConsumer();
                                sc.address=v.address;
                                sc.personKeyId=v.person_server_id+"";
                                sc.ssn=v.person_ssn;
                                sc.alarmCode=v.alarmCode;
                                sc.city=v.city;
                                sc.doorCode=v.doorCode;
                                sc.firstName=v.firstName;
                                sc.lastName=v.lastName;
                                sc.importantNotes=v.importantNotes;
                                sc.phoneNo=v.phoneNo;
                                sc.keyInfo=v.keyInfo;
                            }
                            v.consumer=sc;
                            
                            if(v.status == 3)
                                storedVisits.add(v);
                            
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            EventLog.add("getVisitsWithStatus:" + e.getMessage());
            EventLog.add("log" + e.getStackTrace());
        } finally {
            if (c != null)
                c.close();

        }


        // Finished common visits are added as they are, without consumer lookup or a started flag.
        CommonVisitStorage storage = new CommonVisitStorage(this.getApplicationContext());
        Cursor cursor = storage.getVisitsWithStatus(new String[]{"3"}, db);

        try {

            EventLog.add("Found " + cursor.getCount() + " CommonVisit to be restored");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    CommonVisit v = storage.getSimpleVisitFromCursor(cursor, db);
                    if (v != null && v.status == 3)
                        storedVisits.add(v);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            EventLog.add("getVisitsWithStatus:" + e.getMessage());
            EventLog.add("log" + e.getStackTrace());
        } finally {
            if (cursor != null)
                cursor.close();

            // Closes the handle opened before the first cursor in this method.
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    /**
     * Drops alarm records older than the retention window, then rebuilds the finished-alarm list
     * from "Completed" rows, newest closed first. Last, it hands every alarm the monitor loads
     * back to monitor().
     */
    public void loadOngoingAlarms() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        //Restore the alarms
        EventLog.add("loadOngoingAlarms: Restoring alarms from internal db");
        AlarmInfoStorage alarmStorage = new AlarmInfoStorage(
                ApplicationState.getContext());

        // timeToStoreFinishedVisits is taken as seconds and scaled to milliseconds. For example,
        // 86400 gives a cutoff 24 hours before now.
        Date oldDate = new Date(System.currentTimeMillis()
                - (session().getSettings().timeToStoreFinishedVisits * 1000));

        try {
            // A failed purge is only printed, and restoring continues with whatever rows remain.
            alarmStorage.deleteOldEntries(oldDate);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        Cursor c = alarmStorage.getAlarmsCursor(new String[]{"Completed"}, db, "time_closed DESC");

        Vector<Alarm> finishedAlarms = session()
                .getAlarmMonitor().getFinishedAlarms();

        // Cleared before refilling, so the list holds only what is in storage now.
        finishedAlarms.clear();


        try {

            EventLog.add("Found " + c.getCount() + " alarms to be restored");

            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Alarm alarm = alarmStorage.getSimpleAlarmFromCursor(c, db);

                    if (alarm != null)
                        finishedAlarms.add(alarm);

                } while (c.moveToNext());
            }

        } catch (Exception e) {
            EventLog.add("getAlarmsWithStatus:" + e.getMessage());
            EventLog.add("" + e.getStackTrace());
        } finally {
            if (c != null)
                c.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        // Runs after the database is closed and re-registers each monitored alarm with the
        // session's monitor.
        AlarmMonitor monitor = session().getAlarmMonitor();
        Vector<Alarm> moitoredAlarms = monitor.loadMonitoredAlarms();
        for (Alarm alarm : moitoredAlarms) {
            monitor.monitor(alarm);
        }

    }


    /**
     * Entry point for loading one team, called from a list click or from onCreate with the intent
     * extra. teamId must be non-null because trim() is called on it.
     */
    public void requestRequiredData(String teamId) {
		//Store the teamID in a shared register 
		SharedPreferences settings = getSharedPreferences("logginfile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_TEAM_ID, teamId.trim());
		// commit() writes synchronously, so the id is saved before any loading starts.
		editor.commit();

        if (timeHandler != null && updateTimeTask != null)
            timeHandler.postDelayed(updateTimeTask, 480000L);

        if (isActivityVisible)
            dialog = ProgressDialog.show(this, "", this.getText(R.string.ALERT_LOADING_DATA), true);

        // Set before the slow work, so isLoading() reports true during cleanup and the server
        // request.
        isLoading = true;

        // Local pruning before new data arrives. Any exception silently skips the remaining
        // cleanup steps, and loading goes on anyway.
        try {

            LockInfoStorage lis = new LockInfoStorage(this);
            VisitStorage vs = new VisitStorage(this);
            PersonInfoStorage pis = new PersonInfoStorage(this);
            CommonVisitStorage cvs = new CommonVisitStorage(this);

            // Same retention cutoff as loadOngoingAlarms: current time minus the retention seconds
            // times 1000.
            Date compareToDate = new Date(System.currentTimeMillis() - (session().getSettings().timeToStoreFinishedVisits * 1000));
            lis.deleteAllLockInfoExceptProtected();
            pis.deleteAllPersonInfoExceptProtected();
            pis.deleteAllEnteriesSetToDeleted(compareToDate);
            vs.deleteOldEntries(compareToDate);
            cvs.deleteOldEntries(compareToDate);

            NoteInfoStorage nfs = new NoteInfoStorage(this);
            nfs.deleteOldEntries(compareToDate);
            LastusedLockUsers storage = new LastusedLockUsers();
            // Removes last-used lock users older than the cutoff for the current user name.
            storage.deleteAllConsumer(compareToDate, session().getUserName());

        } catch (Exception e) {
        }

        // In only-alarm mode no team data is requested. The timeout is cancelled, the dialog
        // closed and the activity finishes with RESULT_OK at once.
        if (session().getSettings().isOnlyAlarmModeEnabled()) {
            if (timeHandler != null && updateTimeTask != null)
                timeHandler.removeCallbacks(updateTimeTask);
            if (dialog != null)
                dialog.dismiss();
            isLoading = false;
            setResult(RESULT_OK);
            finish();
        } else {
            // Both outcomes do their UI work through runOnUiThread, so dismissing the dialog and
            // finishing happen on the UI thread whichever thread delivers the callback.
            session().getVisitHandler().requestRequiredData(teamId, new Session.RequiredDataCallback() {

                public void onRequiredDataReceived() {
                    // Copies the session's keep-alive timeout into the static default disconnect
                    // timeout. Both outcomes do this.
                    SessionSettings.DEFAULT_DISCONNECT_TIMEOUT = session().getSettings().keepAliveTimeout;
                    // Ongoing visits are restored before finished ones, and alarms only in alarm
                    // mode. All of this runs before the UI-thread step that finishes the activity.
                    loadOngoingVisits();
                    loadFinishedVisits();

                    if (session().getSettings().isAlarmMode()) {
                        loadOngoingAlarms();
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {

                            // Cancels the timeout and nulls the static handler and task. Later
                            // loads in instances that did not go through onCreate's list path
                            // therefore arm no timeout.
                            if (timeHandler != null) {
                                if (updateTimeTask != null) {
                                    timeHandler.removeCallbacks(updateTimeTask);
                                    updateTimeTask = null;
                                }
                                timeHandler = null;
                            }

                            try {
                                if (dialog != null)
                                    dialog.dismiss();
                            } catch (Exception e) {
                            }

                            isLoading = false;

                            // RESULT_OK tells the caller that the team's data is loaded.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }

                public void onFailure(final int reason, final String msg) {
                    SessionSettings.DEFAULT_DISCONNECT_TIMEOUT = session().getSettings().keepAliveTimeout;
                    // Logs the failure reason and message, then finishes with RESULT_CANCELED
                    // after the same timeout teardown as the success path.
                    EventLog.add("Fail:" + msg + " reson: " + reason);

                    runOnUiThread(new Runnable() {
                        public void run() {

                            if (timeHandler != null) {
                                if (updateTimeTask != null) {
                                    timeHandler.removeCallbacks(updateTimeTask);
                                    updateTimeTask = null;
                                }
                                timeHandler = null;
                            }

                            dialog.dismiss();

                            isLoading = false;

                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });

                }

            });
        }

    }

    /**
     * Builds the team list every time the activity starts, except in the intent-extra path, which
     * never shows it.
     */
    @Override
    protected void onStart() {
        super.onStart();


        if (getIntent().getExtras() != null) {
            String teamId = getIntent().getExtras().getString("TeamId");
            if (teamId != null) {
                return;
            }
        }

        Vector<Department> departments = session().getDepartmentList();

        // A null or empty department list sets no adapter, so the list stays empty.
        if (departments != null && departments.size() > 0) {
            // Sorts the session's own vector in place, so the session's department order changes
            // as well.
            Collections.sort(departments, new SortBasedOnName());

            setListAdapter(new TeamAdapter(this, R.layout.simple_list_item, departments));

        }


    }

    /**
     * Lets other components check whether a team load is in progress without holding this
     * activity.
     */
    public static boolean isLoading() {
        return isLoading;
    }


    /**
     * Shows each department's name in a simple_list_item row and tags the row with the Department,
     * which the item-click listener reads back.
     */
    private class TeamAdapter extends ArrayAdapter<Department> {
        private Vector<Department> items;

        public TeamAdapter(Context context, int textViewResourceId, Vector<Department> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one and inflates a new one only when convertView is
            // null.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.simple_list_item, null);
            }
            Department o = items.get(position);
            if (o != null) {
                TextView tt = (TextView) v;
                if (tt != null) {
                    tt.setText(o.mName);
                    tt.setTag(o);
                }
            }
            return v;
        }
    }

    /**
     * Orders departments by name, ignoring case. A null department or a null name counts as equal
     * to anything, so those entries keep no fixed place.
     */
    private class SortBasedOnName implements Comparator<Department> {
        public int compare(Department lhs, Department rhs) {

            if (lhs == null || rhs == null || lhs.mName == null || rhs.mName == null)
                return 0;

            int value = lhs.mName.compareToIgnoreCase(rhs.mName);
            if (value == 0)
                value = lhs.mName.compareToIgnoreCase(rhs.mName);

            return value;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = super.onKeyDown(keyCode, event);

        // A long press of the menu key is reported as handled whatever the superclass returned.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
            result = true;

        return result;
    }
}
