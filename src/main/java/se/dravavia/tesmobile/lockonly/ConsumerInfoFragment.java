/*
 * Shows one service consumer's details and offers shortcuts to act on them. newInstance stores the
 * consumer in the arguments under "serviceconsumer". onCreateView reads it back without checking
 * the arguments for null, so the fragment is meant to be created through newInstance. onCreateView
 * fills the text views, hides the key and door rows when they are empty, and picks the lock icons
 * from getConsumerLockType. The call area opens PhoneContactListDialog, the address area opens a
 * map search, and the road area shows the route description in an alert.
 */
package se.dravavia.tesmobile.lockonly;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;

public class ConsumerInfoFragment extends Fragment {
	private TextView mName;
	private TextView mSSn;
	private TextView mAddress;
	private TextView mPostCode;
	private TextView mKeyNumber;
	private TextView mPortNumber;
	private ServiceConsumer mConsumer;
	private ImageView keyImage;
	private ImageView gateImage;
	/**
	 * Codes returned by getConsumerLockType and switched on in onCreateView. A result of 0 stands
	 * for no keyed lock.
	 */
	private static final int MAIN_LOCK = 1;
	private static final int GATE_LOCK = 2;
	private static final int GATE_MAIN_LOCK = 3;
	private DialogFragment mDialogFragment;
	/**
	 * The key must match the one read in onCreateView. Keeping the consumer in the arguments lets
	 * it survive fragment recreation.
	 */
	public static ConsumerInfoFragment newInstance(ServiceConsumer consumer) {
		ConsumerInfoFragment fragment = new ConsumerInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable("serviceconsumer", consumer);
		fragment.setArguments(args);
		return fragment;
	}

	public ConsumerInfoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.lockconsumerinfo, container,
				false);
		mName = (TextView) rootView.findViewById(R.id.nameinfo);
		mSSn = (TextView) rootView.findViewById(R.id.ssn_number);
		mAddress = (TextView) rootView.findViewById(R.id.addressvalue);
		mPostCode = (TextView) rootView.findViewById(R.id.postcode);
		mKeyNumber = (TextView) rootView.findViewById(R.id.keynumbervalue);
		mPortNumber = (TextView) rootView.findViewById(R.id.portnumbervalue);
		keyImage=(ImageView)rootView.findViewById(R.id.lockkeyicon);
		gateImage=(ImageView)rootView.findViewById(R.id.lockgateicon);
		RelativeLayout callView = (RelativeLayout) rootView
			.findViewById(R.id.callview);
		callView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the activity's support FragmentManager, so the dialog is attached to the
				// activity rather than to this fragment.
				dialogShow(getActivity().getSupportFragmentManager());
			}
		});
		RelativeLayout mapView = (RelativeLayout) rootView
			.findViewById(R.id.addressdescription);
		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map opens only when both address and city are set. For "Main St 1" and
				// "Town" the query "Main St 1, Town" is URI-encoded into "geo:0,0?q=...&z=17", a
				// search at zoom level 17.
				if (!TextUtils.isEmpty(mConsumer.address)
						&& !TextUtils.isEmpty(mConsumer.city)) {
					String answer = mConsumer.address + ", "
							+ mConsumer.city;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("geo:0,0?q=" + Uri.encode(answer) + "&z=17"));
					startActivity(intent);

				}
			}
		});
		RelativeLayout roaddesc = (RelativeLayout)rootView.findViewById(R.id.roaddescription);
		roaddesc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mConsumer!=null&& !TextUtils.isEmpty(mConsumer.routeDescription)) {
					showAlertdilog(mConsumer.routeDescription);
				}
			}
		});
		// The click listeners above read mConsumer only when tapped, so reading it after they are
		// set works.
		mConsumer = (ServiceConsumer) getArguments().getSerializable(
				"serviceconsumer");
		if (mConsumer != null) {
			mName.setText(mConsumer.getName());
			mSSn.setText(mConsumer.ssn);
			// An empty address leaves the layout's default text in place. The post code line is
			// likewise set only when zipCode is non-empty, and then shows zip and city, e.g.
			// "12345 Town".
			if (!TextUtils.isEmpty(mConsumer.address))
				mAddress.setText(mConsumer.address);
			if (!TextUtils.isEmpty(mConsumer.zipCode))
				mPostCode.setText(mConsumer.zipCode + " " + mConsumer.city);
			if (!TextUtils.isEmpty(mConsumer.keyInfo)) {
				// Key and door code are trimmed before display, and their views are hidden
				// entirely when empty.
				mKeyNumber.setText(mConsumer.keyInfo.trim());
				mKeyNumber.setVisibility(View.VISIBLE);
			}else mKeyNumber.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(mConsumer.doorCode)) {
				mPortNumber.setText(mConsumer.doorCode.trim());
				mPortNumber.setVisibility(View.VISIBLE);
			}else mPortNumber.setVisibility(View.GONE);
			// MAIN_LOCK shows only the key icon, GATE_LOCK only the gate icon, GATE_MAIN_LOCK
			// both, and 0 neither.
			int result=getConsumerLockType(mConsumer.lockInfos);
			switch (result) {
			case MAIN_LOCK:
				keyImage.setVisibility(View.VISIBLE);
				gateImage.setVisibility(View.GONE);
				break;
			case GATE_LOCK:
				keyImage.setVisibility(View.GONE);
				gateImage.setVisibility(View.VISIBLE);
				break;
			case GATE_MAIN_LOCK:
				keyImage.setVisibility(View.VISIBLE);
				gateImage.setVisibility(View.VISIBLE);
				break;
			default:
				keyImage.setVisibility(View.GONE);
				gateImage.setVisibility(View.GONE);
				break;
			}
		}
		return rootView;
	}

	/**
	 * Creates a new contact dialog for the current consumer on each call, keeps it in
	 * mDialogFragment and shows it under the tag "phoneContact".
	 */
	public void dialogShow(FragmentManager manager) {
		mDialogFragment = PhoneContactListDialog.getInstance(mConsumer);
		mDialogFragment.show(manager, "phoneContact");
	}

	/**
	 * Shows the text in a plain alert whose OK button cancels it.
	 */
	private void showAlertdilog(String data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(data);
		builder.setPositiveButton(getText(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Returns MAIN_LOCK, GATE_LOCK or GATE_MAIN_LOCK. Only locks with hasLockKey() count.
	 * deviceType 2 marks a gate lock and any other value a main lock. A null, empty or keyless
	 * list gives 0, which hides both icons.
	 */
	private int getConsumerLockType(Vector<LockInfo> locks) {
		boolean mainLock = false;
		boolean gateLock = false;
		if (locks != null) {
			for (int i = 0; i < locks.size(); i++) {
				if (locks.get(i).deviceType == LockInfo.LOCK_TYPE_GATE) {
					LockInfo info = locks.get(i);
					if (info.hasLockKey())
						gateLock = true;
				} else {
					LockInfo info = locks.get(i);
					if (info.hasLockKey())
						mainLock = true;
				}
			}
			// E.g. a keyed gate lock plus an unkeyed main lock sets only gateLock and returns
			// GATE_LOCK. A keyed lock of each kind returns GATE_MAIN_LOCK.
			if (mainLock && gateLock)
				return GATE_MAIN_LOCK;
			else if (mainLock)
				return MAIN_LOCK;
			else if (gateLock)
				return GATE_LOCK;

		}
		return 0;
	}
}
