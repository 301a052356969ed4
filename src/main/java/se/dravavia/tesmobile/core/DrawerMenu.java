/*
 * Builds and drives MainActivity's navigation drawer. init inflates a header showing the session
 * user's name and active department, and a footer with settings and logout actions. It then adds a
 * list of rows, each tied to a fragment, and wires an ActionBarDrawerToggle to the toolbar. Row
 * clicks go through selectDrawerItem to MainActivityUi.replaceFragment. A back-stack listener
 * switches the toolbar between the drawer indicator and an up arrow, locking the drawer closed
 * while entries are stacked. init must run before the activity forwards onPostCreate,
 * onConfigurationChanged, onOptionsItemSelected or onBackPressed, because those use the layout and
 * toggle it creates.
 */
package se.dravavia.tesmobile.core;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.alarm.AlarmHistoryFragment;
import se.dravavia.tesmobile.data.Department;
import se.dravavia.tesmobile.data.SessionSettings;
import se.dravavia.tesmobile.lockonly.SearchLockFragment;
import se.dravavia.tesmobile.ui.DrawerListViewAdapter;
import se.dravavia.tesmobile.ui.DrawerRowItem;

public class DrawerMenu {

    /**
     * Rows in adapter order; row index i sits at list position i+1 because the header takes
     * position 0.
     */
    private List<DrawerRowItem> mDrawerRowItems;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private MainActivity mActivity;
    private MainActivityUi mMainActivityUi;

    /**
     * Only stores references and touches no views, so the activity's content view must already be
     * set when init is called later.
     */
    public DrawerMenu(MainActivity activity, MainActivityUi mainActivityUi) {
        mActivity = activity;
        mMainActivityUi = mainActivityUi;
    }

    /** Sets up the drawer header, footer, menu items and toggle. */
    public void init() {

        mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) mActivity.findViewById(R.id.left_drawer_list);

        LayoutInflater inflater = mActivity.getLayoutInflater();

        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.drawer_header_list_view,
                mDrawerList, false);
        // Passing false makes the header non-selectable, but it still shifts every data row's list
        // position by one.
        mDrawerList.addHeaderView(header, null, false);

        TextView username = (TextView) header.findViewById(R.id.drawer_header_username);
        // Upper-cases only the first character and keeps the rest as typed, e.g. "anna" becomes
        // "Anna".
        String nameWithFirstCapLetter = new StringBuilder().append(mActivity.session().getUser().name.substring(0, 1).toUpperCase())
                .append(mActivity.session().getUser().name.substring(1)).toString();
        username.setText(nameWithFirstCapLetter);

        TextView group = (TextView) header.findViewById(R.id.drawer_header_team);
        Department group1 = mActivity.session().getSettings().getActiveDepartment();
        // With no active department the team line is set to an empty string.
        if(group1 != null) {
            group.setText(group1.toString());
        } else {
            group.setText("");
        }

        // Footer
        ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.drawer_footer_list_view,
                mDrawerList, false);
        // The footer is also non-selectable, so its two actions react only through their own click
        // listeners below.
        mDrawerList.addFooterView(footer, null, false);
        View drawerFooterSettings = footer.findViewById(R.id.drawer_footer_settings);
        drawerFooterSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings entry opens a SearchLockFragment, the same fragment class used by
                // the colleagues row.
                mMainActivityUi.replaceFragment(new SearchLockFragment());
            }
        });
        View drawerFooterLogout = footer.findViewById(R.id.drawer_footer_logout);
        drawerFooterLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog id 1 is passed to MainActivityUi, which performs the logout flow.
                mMainActivityUi.showDialog(1);
            }
        });

        mDrawerRowItems = new ArrayList<>();
        mDrawerRowItems.add(new DrawerRowItem(R.drawable.ic_users,
                mActivity.getString(R.string.collegues), new SearchLockFragment()));
        mDrawerRowItems.add(new DrawerRowItem(R.drawable.ic_larm_history,
                mActivity.getString(R.string.alarm_history), new AlarmHistoryFragment()));

        // Extra items when role 1 is set
        if(mActivity.session().getSettings().isRoleSet(SessionSettings.BITMASK_ROLE_PERFORMER, false)) {
            mDrawerRowItems.add(new DrawerRowItem(R.drawable.ic_add,
                    mActivity.getString(R.string.personal_activity), new SearchLockFragment()));
            mDrawerRowItems.add(new DrawerRowItem(R.drawable.ic_timer,
                    mActivity.getString(R.string.time_stamping), new SearchLockFragment()));
        }

        mDrawerList.setAdapter(new DrawerListViewAdapter(mActivity,
                R.layout.drawer_list_item, mDrawerRowItems));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Zero is passed for both open and close description resources.
        mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout,
                mMainActivityUi.getToolbar(),
                0,
                0);
        // The layout reports drawer slides and open/close events to the toggle, which animates the
        // indicator.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Every push or pop of the fragment back stack re-runs
        // setActionBarArrowDependingOnFragmentsBackStack.
        mActivity.getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);
        mDrawerToggle.syncState();

    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The position counts the header, and selectDrawerItem corrects for that.
            selectDrawerItem(position);
        }
    }

    /**
     * Example: tapping the alarm-history row gives position 2, so row index 1 is read. The
     * fragments are created once in init, so the same instance is passed on every selection.
     */
    private void selectDrawerItem(int position) {
        // Position 0 is the header view
        mMainActivityUi.replaceFragment(mDrawerRowItems.get(position-1).getFragment());
        // The checked state uses the raw list position, header included.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the indicator with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only handled by the toggle while the drawer indicator is shown
        return mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item);
    }

    /** Shows either a home button as up navigation, or a home button as drawer toggle
     * depending on whether the backstack is empty or not
     * */
    private void setActionBarArrowDependingOnFragmentsBackStack() {
        // Example: count 0 unlocks the drawer and enables the drawer indicator; count 1 locks it
        // closed and shows the back arrow.
        int backStackEntryCount = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            // Lock the drawer closed while fragments are on the back stack
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_ab_back);

            // The arrow pops one entry. When the count reaches 0, the listener runs again and
            // restores the drawer indicator.
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.getSupportFragmentManager().popBackStack();
                }
            });
            mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mActivity.getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Disabling the drawer indicator makes the toggle show the home-as-up arrow set above.
        mDrawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
    }

    /**
     * Created with the object, but only attached to the fragment manager inside init.
     */
    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            setActionBarArrowDependingOnFragmentsBackStack();
        }
    };

    /**
     * Returns true when it closed an open drawer, so the caller should skip its default back
     * handling; otherwise returns false.
     */
    public boolean onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

}
