/*
 * Shows two swipeable pages under a sliding tab strip: service users at position 0 and history at
 * position 1. onCreate builds the pager adapter on the child fragment manager, and onViewCreated
 * attaches it to the ViewPager and then binds the tab strip. Moving to the history page hides the
 * soft keyboard. The two page fragments are created on first request and kept in fields for later
 * requests.
 */
package se.dravavia.tesmobile.lockonly;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.ServiceUsersFragment;
import se.dravavia.tesmobile.ui.SlidingTabLayout;

/**
 * Fragment with two tabs: service users and history.
 */

public class ViewPagerFragment extends Fragment {

    /**
     * Built on the child fragment manager so the page fragments are nested inside this fragment.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Viewpager to switch between two fragments.
     */
    private ViewPager mViewPager;


    /**
     * Created lazily by getItem and then reused for that position.
     */
    Fragment serviceUserFragment = null;
    Fragment historyFragment = null;
    InputMethodManager mInputManager;


    // Custom tab indicator
    private SlidingTabLayout mSlidingTabLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        // Needs the fragment attached to an activity; the page listener uses it later to hide the
        // keyboard.
        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);


        // Create the adapter that will return a fragment for each of the two
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.view_pager_container_fragment, container, false);

        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
                // Both sides are lowercased because getPageTitle upper-cases the title with the
                // default locale, so position 1 matches title_section2 whatever its case.
                if (mSectionsPagerAdapter.getPageTitle(position).toString().toLowerCase().equals(getString(R.string.title_section2).toLowerCase())) {
                    // HIDE_NOT_ALWAYS closes a keyboard that was opened implicitly, not one the
                    // user forced open.
                    mInputManager.hideSoftInputFromWindow(mViewPager.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.slidingtab);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.action_bar_tab_color));
        mSlidingTabLayout.setFittingChildren(true);
        // The tab strip is bound last, once the pager has its adapter.
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Stays null for any position other than 0 or 1; getCount returns 2, so the pager asks
            // only for those positions.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (serviceUserFragment == null) {
                        serviceUserFragment = new ServiceUsersFragment();
                    }
                    fragment = serviceUserFragment;
                    break;
                case 1:
                    if (historyFragment == null) {
                        historyFragment = new HistoryFragment();
                    }
                    fragment = historyFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            final Locale l = Locale.getDefault();
            // Null for any position other than 0 or 1; onPageSelected calls toString on this
            // title, so it relies on positions staying in that range.
            String s = null;
            switch (position) {
                case 0:
                    s = getString(R.string.title_section1).toUpperCase(l);
                    break;
                case 1:
                    s = getString(R.string.title_section2).toUpperCase(l);
                    break;
            }
            return s;
        }
    }

}
