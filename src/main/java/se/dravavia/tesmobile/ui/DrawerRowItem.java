package se.dravavia.tesmobile.ui;

import android.support.v4.app.Fragment;

/**
 * One row of the navigation drawer: its icon, its title and the fragment it opens.
 */
public class DrawerRowItem {
	private int mIconRes;
	private String mTitle;
	private Fragment mFragment;

	public DrawerRowItem(int iconRes, String title, Fragment fragment) {
		mIconRes = iconRes;
		mTitle = title;
		mFragment = fragment;
	}

	public int getIconRes() {
		return mIconRes;
	}

	public String getTitle() {
		return mTitle;
	}

	public Fragment getFragment() {
		return mFragment;
	}
}
