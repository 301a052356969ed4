/*
 * Holds the main screen's view logic for MainActivity, which creates it and forwards lifecycle,
 * menu, back and dialog events to it. initUi must run first: it inflates the drawer layout,
 * installs the toolbar, puts either the alarm list or the pager into the content frame and then
 * initialises the drawer menu. Later screens swap into the same frame through replaceFragment,
 * which reuses back-stack entries by class name. It also tracks the current dialog, the logout
 * progress dialog and the toolbar alarm badge.
 */
package se.dravavia.tesmobile.core;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.alarm.AlarmListFragment;
import se.dravavia.tesmobile.dialogs.DialogsButtonPressHandlers;
import se.dravavia.tesmobile.dialogs.LockDialogs;
import se.dravavia.tesmobile.lockonly.ViewPagerFragment;

public class MainActivityUi  {
    /**
     * Created only in alarm mode and null otherwise, which onBackPressed checks.
     */
    private AlarmListFragment mAlarmListFragment;
    /**
     * Badge text view inside the alarm action view; null until createAlarmMenuItem runs, so count
     * updates before then are dropped.
     */
    private TextView mAlarmCountView;
    private DrawerMenu mDrawerMenu;
    private DialogsButtonPressHandlers mDialogsButtonPressHandlers;
    private ProgressDialog mProgressDialog;
    private MainActivity mActivity;
    private Toolbar mToolbar;
    /**
     * The dialog last shown by showDialog; it is dismissed whenever a new one is shown.
     */
    private DialogFragment mDialogFragment;

    public MainActivityUi(MainActivity mainActivity){
        mActivity = mainActivity;
        mDrawerMenu = new DrawerMenu(mActivity, this);
        mDialogsButtonPressHandlers = new DialogsButtonPressHandlers(mActivity);
    }

    public void initUi(){
        mActivity.setContentView(R.layout.drawer_layout);
        mToolbar = (Toolbar)mActivity.findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mActivity.setSupportActionBar(mToolbar);
        mActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        if (mActivity.session().getSettings().isAlarmModeEnabled()) {
            mAlarmListFragment = new AlarmListFragment();
        }

        // Only-alarm mode starts on the alarm list; every other mode starts on the pager.
        if (mActivity.session().getSettings().isOnlyAlarmModeEnabled() ) {
            initFragment(AlarmListFragment.class.getName(), mAlarmListFragment);
        } else {
            initFragment(ViewPagerFragment.class.getName(), new ViewPagerFragment());
        }
    }

    /**
     * Replaces the content frame without a back-stack entry, so this first fragment sits at the
     * bottom of the stack; the drawer is initialised afterwards.
     */
    private void initFragment(String tag, Fragment fragment){
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, tag);
        transaction.commit();
        mDrawerMenu.init();
    }

    public Toolbar getToolbar(){
        return mToolbar;
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        mDrawerMenu.onPostCreate(savedInstanceState);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mDrawerMenu.onConfigurationChanged(newConfig);
    }

    public boolean onOptionsItemSelected(MenuItem item){
        return mDrawerMenu.onOptionsItemSelected(item);
    }

    public void replaceFragment(Fragment fragment) {
        String backStateName =  fragment.getClass().getName();
        final String fragmentTag = backStateName;

        FragmentManager manager = mActivity.getSupportFragmentManager();
        // With flag 0, entries are popped down to, but not including, the one named after the
        // class.
        boolean fragmentPopped = manager.popBackStackImmediate (backStateName, 0);

        // Example: opening SearchLockFragment while it is on top pops nothing, but its tag is
        // found, so no duplicate is added; opening it while another fragment sits above it pops
        // back to it.
        if (!fragmentPopped && manager.findFragmentByTag(fragmentTag) == null){ //fragment not in back stack, create it.
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.content_frame, fragment, fragmentTag);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    public boolean onBackPressed() {
        // True means back was consumed: either the drawer handled it, or the alarm list is
        // requesting an alarm and back is held meanwhile.
        return  mDrawerMenu.onBackPressed() ||
                (mAlarmListFragment != null && mAlarmListFragment.isRequestingAlarm());
    }

    public void showDialog(int id){
        // Dismissing first keeps at most one tracked dialog on screen.
        dialogDismiss();
        mDialogFragment  = LockDialogs.newInstance(id);
        mDialogFragment.show(mActivity.getSupportFragmentManager(), "MainActivityDialog");
    }

    private void dialogDismiss(){
        if(mDialogFragment != null){
            mDialogFragment.dismiss();
        }
    }

    public void setTextInDialog(String text){
        // Does nothing if no dialog has been shown yet; the cast relies on the current dialog
        // coming from LockDialogs.newInstance.
        if(mDialogFragment != null){
            ((LockDialogs) mDialogFragment).setText(text);
        }
    }

    public void showProgressDialog(int stringId, boolean cancelable,boolean canceledOnTouchOutside){
        // The dialog is kept so dismissProgressBar can close it, so dismissProgressBar needs this
        // method to have run first.
        mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getText(stringId));
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public void dismissProgressBar(){
        mProgressDialog.dismiss();
    }

    public void createAlarmMenuItem(Menu menu) {
        final MenuItem alarm_item = menu.findItem(R.id.menu_alarm);
        // The alarm item gets a custom layout whose count view is stored for later updates, and
        // the current session count is shown at once.
        MenuItemCompat.setActionView(alarm_item, R.layout.alarm_action_bar_notification);
        final View menu_alarm = MenuItemCompat.getActionView(alarm_item);

        menu_alarm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        mAlarmCountView = (TextView) menu_alarm.findViewById(R.id.alarmcount);
        updateAlarmCount(mActivity.session().getAlarmCount());
    }


    public boolean onPositivButton(int id, String input) {
        return mDialogsButtonPressHandlers.onPositiveButton(id, input);
    }

    public boolean onNegativeButton(int id){
        return mDialogsButtonPressHandlers.onNegativeButton(id);
    }

    public void updateAlarmCount(final int alarmCount) {
        if (mAlarmCountView != null) {
            // Posted to the UI thread so the session observer can report counts from any thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Zero hides the badge but keeps its space (INVISIBLE); any other count, for
                    // example 3, is shown as the text "3".
                    if (alarmCount == 0) {
                        mAlarmCountView.setVisibility(View.INVISIBLE);
                    } else {
                        mAlarmCountView.setVisibility(View.VISIBLE);
                        mAlarmCountView.setText(Integer.toString(alarmCount));
                    }
                }
            });
        }
    }
}
