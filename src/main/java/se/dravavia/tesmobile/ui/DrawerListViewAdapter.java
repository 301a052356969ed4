/*
 * Turns a list of DrawerRowItem into drawer rows. getView inflates the given row layout only when
 * no recycled view is offered. It then fills that row's icon and title from the item at the row's
 * position.
 */
package se.dravavia.tesmobile.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.dravavia.tesmobile.R;

/**
 * Fills the navigation drawer's rows: the row layout's icon and title views show each
 * DrawerRowItem.
 */
public class DrawerListViewAdapter extends ArrayAdapter<DrawerRowItem> {
	private int mLayoutRes;

	public DrawerListViewAdapter(Context context, int layoutRes, List<DrawerRowItem> items) {
		super(context, layoutRes, items);
		mLayoutRes = layoutRes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows its previous item, so the icon and title are set again on
		// every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mLayoutRes, parent, false);
		}
		DrawerRowItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIconRes());
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		return convertView;
	}
}
