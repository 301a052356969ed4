/*
 * Hosts the main screen after login: onCreate builds the lock helpers and the UI helper, which
 * owns the toolbar, drawer, fragments and dialogs, then checks whether a newer required app
 * version should be offered. Menu, back, configuration and dialog-button events go to
 * MainActivityUi, and activity results are routed by request code to LockOperator or LockUpgrader.
 * While the activity is resumed, an observer on the global Session keeps the toolbar alarm badge
 * current. Logout runs as a background task that deletes locally stored lock, person, visit and
 * note data, then returns to LoginActivity.
 */
package se.dravavia.tesmobile.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.activity.DownloadFileAsync;
import se.dravavia.tesmobile.activity.VersionLoader;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.SessionSettings;
import se.dravavia.tesmobile.dialogs.LockDialogs;
import se.dravavia.tesmobile.lockhelpers.LockOperationResponseReceiver;
import se.dravavia.tesmobile.lockhelpers.LockOperator;
import se.dravavia.tesmobile.lockhelpers.LockUpgrader;
import se.dravavia.tesmobile.lockonly.SearchLockFragment;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.CommonVisitStorage;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.NoteInfoStorage;
import se.dravavia.tesmobile.storage.PersonInfoStorage;
import se.dravavia.tesmobile.storage.RequiredVisitDataStorage;
import se.dravavia.tesmobile.storage.SettingsStorage;
import se.dravavia.tesmobile.storage.VisitStorage;

public class MainActivity extends ActionBarActivity implements LockDialogs.DialogListener {
    public static final String CONSUMER_NAME = "serviceconsumer";

    private Vibrator mVibrator;
    private LockOperationResponseReceiver mLockOperationResponseReceiver;
    private LockOperator mLockOperator;
    private LockUpgrader mLockUpgrader;
    private MainActivityUi mMainActivityUi;
    private VersionLoader mVersionLoader;
    /**
     * APK file name for the required version; set by showUpgradeDialogIfNeeded and read by
     * startDownload to build the download URL.
     */
    private String mApkname;
    /**
     * Required app version copied from the session settings when an upgrade is offered.
     */
    private String mNewVersion;
    private SharedPreferences mPrefs;

    // @brief Provide global (application object) session object
    public Session session() {
        return ((ApplicationState) getApplication()).session();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVars();
        mMainActivityUi.initUi();
        showUpgradeDialogIfNeeded();
    }

    /**
     * The response receiver is created first because LockOperator and LockUpgrader are both given
     * the same instance; mMainActivityUi must be set here because onCreate calls initUi on it
     * right after this method.
     */
    private void initVars(){
        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        mLockOperationResponseReceiver = new LockOperationResponseReceiver();
        mLockOperator = new LockOperator(this, mLockOperationResponseReceiver, session(), mVibrator);
        mLockUpgrader = new LockUpgrader(this, session(), mLockOperationResponseReceiver);
        mVersionLoader = new VersionLoader(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mMainActivityUi = new MainActivityUi(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Handle Alarm button availability
        if (this.session().getSettings().isAlarmModeEnabled()) {
            // In alarm mode the alarm item gets a custom action view with a count badge; otherwise
            // the item is removed from the menu.
            mMainActivityUi.createAlarmMenuItem(menu);
        } else {
            menu.removeItem(R.id.menu_alarm);
        }

        // Users with the lock-installer role, and sessions without lock mode, never see the
        // search-lock action.
        if(session().getSettings().isRoleSet(SessionSettings.BITMASK_ROLE_LOCK_INSTALLER, true) || !session().getSettings().isLockModeEnabled())
            menu.removeItem(R.id.actionsearchlock);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The drawer toggle gets the item first, then the home/up button pops one back-stack entry
        // if one exists. Only when neither consumes it does search-lock open SearchLockFragment
        // and the item reach the superclass. Example: up with an empty back stack pops nothing and
        // falls through to super, whose result is returned.
        if (!mMainActivityUi.onOptionsItemSelected(item)
                && (item.getItemId() != android.R.id.home || !getSupportFragmentManager().popBackStackImmediate())) {
            if (item.getItemId() == R.id.actionsearchlock) {
                mMainActivityUi.replaceFragment(new SearchLockFragment());
            }

            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()...
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mMainActivityUi.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mMainActivityUi.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        session().removeAlarmCountObserver(mObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is registered only between onResume and onPause, so badge updates reach
        // this screen only while it is in the foreground.
        session().addAlarmCountObserver(mObserver);
    }

    /**
     * Forwards session alarm-count changes to the toolbar badge.
     */
    private Session.AlarmCountObserver mObserver = new Session.AlarmCountObserver() {
        @Override
        public void alarmCountChanged(int count) {
            updateAlarmCount(count);
        }
    };

    public void updateAlarmCount(int alarmCount){
        mMainActivityUi.updateAlarmCount(alarmCount);
    }

    private void showUpgradeDialogIfNeeded(){
        // An upgrade is considered when settings ask for automatic updates or a stored upgrade
        // action is set; logoutTask stores that action, so the check runs on the next start after
        // a logout.
        boolean upgradeStoredAction = (session().getSettings().autoUpdateApp || session().getUpgradeAction());
        if (upgradeStoredAction) {
            if (session().getSettings().requiredAppVersion != null) {
                mNewVersion = session().getSettings().requiredAppVersion;
                // The dialog is shown only when the required version is newer than the installed
                // one, and the APK name is kept for startDownload.
                if (mVersionLoader.compareVersionWithManifest(mNewVersion) == VersionLoader.VERSION_NEWER) {
                    mApkname = mVersionLoader.getApkName(mNewVersion);
                    dialogShow(10);
                }
            }
        }

    }
    @Override
    public void onBackPressed() {
        // MainActivityUi returns true when the drawer handled back or an alarm request is in
        // progress; the default back handling is then skipped.
        if (!mMainActivityUi.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void dialogShow(int dialogType){
        mMainActivityUi.showDialog(dialogType);
    }

    public void setTextInDialog(String text){
        mMainActivityUi.setTextInDialog(text);
    }


    /**
     * Returns the first visible fragment in the manager's list, skipping null entries, or null
     * when none is visible.
     */
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible())
                return fragment;
        }
        return null;
    }

    public LockOperator getLockOperator() {
        return mLockOperator;
    }
    public LockUpgrader getLockUpgrader() {
        return mLockUpgrader;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored after the superclass call.
        if(requestCode == RequestCodes.LOCK_SELECTION)
            mLockOperator.handleBleResult(requestCode, resultCode, data);
        else if (requestCode == RequestCodes.UPGRADE_SELECTION)
            mLockUpgrader.handleBleResult(requestCode, resultCode, data);
    }

    public void startDownload(){
        // Requires mApkname to have been set by showUpgradeDialogIfNeeded; the URL is
        // requiredAppUrl with the APK name appended and no separator added, so the base URL must
        // end where the file name starts.
        String url = session().getSettings().requiredAppUrl.concat(mApkname);
        DownloadFileAsync download = new DownloadFileAsync(mApkname, this, this);
        download.execute(url);
    }

    @Override
    public void onPositiveButton(int id, String input) {
        mMainActivityUi.onPositivButton(id, input);
    }

    @Override
    public void onNegativeButton(int id) {
        mMainActivityUi.onNegativeButton(id);
    }

    public void logout(){
        new LogoutAsync().execute();
    }

    /**
     * Runs logoutTask off the UI thread behind a progress dialog that cannot be cancelled, then
     * opens LoginActivity and finishes this activity; the returned 1 is not used.
     */
    public class LogoutAsync extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMainActivityUi.showProgressDialog(R.string.label_logout, false, false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            logoutTask();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mMainActivityUi.dismissProgressBar();
            startActivity(new Intent(MainActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Finishing removes the main screen so back from the login screen cannot return to it.
            finish();
        }
    }

    private void logoutTask(){
        // Stored so that the next showUpgradeDialogIfNeeded checks for a required version even
        // when auto-update is off.
        session().storeUpgradeAction(true);
        // Both callbacks are empty, so the local cleanup below runs whatever the logout outcome.
        session().logoutUser(new Session.LogoutCallback() {
            @Override
            public void onFailure(int failureReason, String errorMessage) {
            }

            @Override
            public void onSuccess() {
            }
        });
        LockInfoStorage lis;
        PersonInfoStorage pis ;
        VisitStorage vs;
        CommonVisitStorage cvs;
        // Any exception stops the remaining steps and is only logged, so later deletions and the
        // logout time may be skipped; the task still completes and login opens.
        try {
            // we know that we are leaving. Remove everything regarding locks from db and set logout time
            lis = new LockInfoStorage(getApplicationContext());
            lis.deleteAllLockInfoExceptProtected();
            pis = new PersonInfoStorage(getApplicationContext());
            pis.deleteAllPersonInfoExceptProtected();
            vs = new VisitStorage(getApplicationContext());
            cvs = new CommonVisitStorage(getApplicationContext());
            // remove old entries based on user setting

            Date compareToDate = new Date(System.currentTimeMillis() - session().getSettings().timeToStoreFinishedVisits * 1000);
            lis.deleteAllLockInfoExceptProtected();
            pis.deleteAllPersonInfoExceptProtected();
            vs.deleteAllInactiveVisit();
            // The cutoff is now minus timeToStoreFinishedVisits, multiplied by 1000 and so treated
            // as seconds: with 86400 the cutoff is 24 hours ago, and visits, deleted persons,
            // common visits and notes older than that are removed.
            vs.deleteOldEntries(compareToDate);
            vs.deleteAllInactiveVisit();
            pis.deleteAllEnteriesSetToDeleted(compareToDate);
            cvs.deleteOldEntries(compareToDate);
            NoteInfoStorage nfs = new NoteInfoStorage(getApplicationContext());
            nfs.deleteOldEntries(compareToDate);
            SharedPreferences.Editor edit = mPrefs.edit();
            // logoutTime holds the logout moment in epoch milliseconds; commit writes
            // synchronously, which is acceptable here because this runs on a background thread.
            edit.putLong("logoutTime", Calendar.getInstance().getTimeInMillis());
            edit.commit();

            // File-based data, cached requirement and alarm-reason data, and stored settings are
            // cleared after the database rows.
            RequiredVisitDataStorage.cleanRequiredVisitAllFiles();
            session().getVisitHandler().deletAllReqData();
            session().getAlarmController().deletAlarmReasonListFile();
            SettingsStorage.get().delete();
            EventLog.add("Removing data ended");
            lis.dumpDataBase();
        } catch (Exception e) {
            EventLog.add("Error while removing data at logout: " + e.getMessage());
            EventLog.add("Stacktrace: " + Arrays.toString(e.getStackTrace()));
        }

    }

    /* @return true if an ongoing lock installation exists
    * */
    public boolean isOngoingLockInstallation(){
        boolean result = false;
        Vector<LockInfo> lockInfoVector = null;
        try {
            EventLog.add("Trying to find lock in db");
            LockInfoStorage lis = new LockInfoStorage(this);
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            lockInfoVector = LockInfoStorage.getVectorLockInfoFromCursor(lis.getOnGoingInstallations(1, db));
        } catch (Exception e){
            EventLog.add("Error while trying to retrieve lock: " + e.getMessage());
            EventLog.add("Stacktrace: " + Arrays.toString(e.getStackTrace()));
        } finally {
            // closeDatabase runs in finally, whether or not the query succeeded.
            DatabaseManager.getInstance().closeDatabase();
        }

        // True when at least one ongoing installation row is found; a failed query leaves the
        // vector null and gives false.
        if(lockInfoVector != null && lockInfoVector.size() > 0){
            result = true;
        }
        return result;
    }


}
