/*
 * Searches for nearby locks over Bluetooth and lists the ones whose address matches a stored lock,
 * one row per consumer or gate lock, sorted by signal strength. onStart starts a search. On
 * devices with Bluetooth LE, a 2-second LE scan runs first and a handler message then switches to
 * an 8-second classic discovery; without LE, only classic discovery runs. Both paths pass device
 * addresses to getDeviceOwner, which looks each address up in the database and hands every match
 * to addDeviceToUI for de-duplication and sorting. Tapping a row stops the search and either
 * unlocks a gate lock through the inherited lock operator or opens LockActivityFragment for the
 * consumer.
 */
package se.dravavia.tesmobile.lockonly;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.bt.BluetoothDeviceInfo;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.activity.LockUserInfo;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.lockhelpers.LockOperator;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LastusedLockUsers;
import se.dravavia.tesmobile.storage.LockInfoStorage;

@SuppressLint("NewApi")
public class SearchLockDialogFragment extends LockBaseDialogFragment implements View.OnClickListener 
{
	/**
	 * Backing list of the adapter; addDeviceToUI keeps it sorted by descending RSSI and
	 * clearDevices empties it.
	 */
	Vector<LockUserInfo> mConsumers = new Vector<LockUserInfo>();
	ServiceConsumerAdapter adapter;
	ListView mListView;
	TextView mEmptyText;

	/**
	 * What codes for myHandler: CANCEL_DISCOVERY ends the LE scan and starts classic discovery,
	 * while CANCEL_DISCOVERY_OLD_BLE cancels classic discovery if it is still running.
	 */
	private static final int CANCEL_DISCOVERY = 4;
	private static final int CANCEL_DISCOVERY_OLD_BLE = 5;
	/**
	 * Durations in milliseconds: classic discovery is given 8000 ms and the LE scan 2000 ms.
	 */
	private static final long SCAN_PERIOD = 8000;
	private static final long SCAN_PERIOD_BLE = 2000;
	/**
	 * True while mReceiver is not registered, so onStop and the discovery-finished broadcast never
	 * both unregister it.
	 */
	private boolean mReciverEnded = true;
	/**
	 * Set once an LE scan has ended, so doDiscovery keeps the LE results instead of clearing the
	 * list.
	 */
	private boolean mBleScanPerformed = false;

	private RelativeLayout mRefreshLayout;
	private ImageView mRefreshView;

	BluetoothAdapter.LeScanCallback mLeScanCallback = null;

	SearchLockDialogFragment mActivity;

	private BluetoothAdapter mBtAdapter;

	/**
	 * True while the refresh icon spins, that is while a search runs; a refresh tap is ignored
	 * during that time.
	 */
	private boolean mRefreshOngoing = false;
	TextView mlockCountTextLable;

	LastusedLockUsers storage = new LastusedLockUsers();

	private boolean mSearchStarted = false;

	/**
	 * The row chosen last; operationDone reads both of these.
	 */
	private ServiceConsumer mActiveConsumer;
	private Lock mActiveLock = null;

	int i = 0;

	private final MyHandler myHandler = new MyHandler(this);

	public static SearchLockDialogFragment newInstance()
	{
		SearchLockDialogFragment frag = new SearchLockDialogFragment();
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The title feature has to be requested before the dialog's content is attached, so it is
		// done here rather than in onStart.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View v = inflater.inflate(R.layout.searchlock, container, false);
		mListView = (ListView)v.findViewById(R.id.locklistview);
		mlockCountTextLable = (TextView)v.findViewById(R.id.numberoflock);

		mRefreshView = (ImageView)v.findViewById(R.id.searchbutton);
		mRefreshLayout = (RelativeLayout)v.findViewById(R.id.refreshlayout);
		mRefreshLayout.setOnClickListener(this);
		mEmptyText = (TextView)v.findViewById(R.id.emptylocklist);

		// On LE-capable devices the adapter comes from BluetoothManager and an LE callback is
		// built; otherwise only the default adapter is used and mLeScanCallback stays null.
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) 
		{
			final BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBtAdapter = bluetoothManager.getAdapter();
			mLeScanCallback = new BluetoothAdapter.LeScanCallback()
			{
				@SuppressLint("NewApi")
				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) 
				{
					// Only devices with a non-empty scan record whose address contains the prefix
					// text are passed on; any exception thrown inside is dropped.
					if (scanRecord.length > 0 && device != null) 
					{
						try 
						{
							if(device.getAddress()!= null && device.getAddress().indexOf("18:E2:88") != -1)
							{
								// The callback can fire after the fragment is detached, so isAdded
								// is checked before using getActivity; the lookup then runs on the
								// UI thread because it changes the list and its views.
								if(isAdded())
								{
									getActivity().runOnUiThread(new Runnable() 
									{
										@Override
										public void run()
										{
											getDeviceOwner(device.getAddress(), getActivity(),rssi);
										}
									});
								}
							}
						}
						catch (Exception e) {}
					}
				}
			};
		} 
		else 
		{
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		adapter = new ServiceConsumerAdapter(getActivity(), R.layout.locklistitem, mConsumers);		
		mListView.setAdapter(adapter);

		return v;
	}

	@SuppressLint("NewApi")
	@Override
	public void onStart()
	{
		super.onStart();

		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		// The dialog is 250 pixels shorter than the screen; for example, a 1920-pixel-high display
		// gives a height of 1670.
		params.height = height- 250 ;
		window.setAttributes(params);  

		// The search starts on the first onStart, and again only if onStop interrupted it.
		if(!mSearchStarted)
		{
			startDiscoverOperation();
			mSearchStarted = true;
		}
	}

	private void startDiscoverOperation()
	{
		// The spinner starts first, so mRefreshOngoing is true for the whole search.
		rotateRefreshIcon();
		clearDevices();
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			scanLeDevice(true);
		} 
		else 
		{
			doDiscovery();
		}
	}

	private void scanLeDevice(final boolean enable) 
	{
		if (enable) 
		{
			mBtAdapter.startLeScan(mLeScanCallback);
			// A delayed CANCEL_DISCOVERY ends the LE scan after 2000 ms and chains into classic
			// discovery.
			Message m = myHandler.obtainMessage(CANCEL_DISCOVERY);
			myHandler.sendMessageDelayed(m, SCAN_PERIOD_BLE);
		} 
		else 
		{
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private static class ViewHolderName 
	{
		public TextView topText;
		public TextView bottomText;
		public ImageView middleIcon;
		public ImageView rightIcon;
	}

	private void rotateRefreshIcon()
	{
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.refreshanim);
		animation.setRepeatCount(Animation.INFINITE);
		mRefreshView.startAnimation(animation);
		mRefreshOngoing = true;
	}

	/**
	 * Ends the spinner and shows the empty-list text only when no row was found.
	 */
	private void stopRotation()
	{
		mRefreshView.clearAnimation();
		mRefreshOngoing = false;

		if(mConsumers.size()>0)
		{
			mEmptyText.setVisibility(View.GONE);
		}
		else
		{
			mEmptyText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		// Pending timers are dropped so that no scan step runs while the fragment is stopped.
		myHandler.removeMessages(CANCEL_DISCOVERY);
		myHandler.removeMessages(CANCEL_DISCOVERY_OLD_BLE);

		if ( mBtAdapter != null ) 
		{
			mBtAdapter.stopLeScan(mLeScanCallback);
			mBtAdapter.cancelDiscovery();
		}
		// An interrupted search is started again in onStart
		if(mRefreshOngoing)
		{
			stopRotation();
			mSearchStarted = false;
		}
		if(!mReciverEnded)
		{
			if( mReceiver != null)
				getActivity().unregisterReceiver(mReceiver);
			mReciverEnded = true;
		}			
	}

	/**
	 * Called when a row is chosen. Only CANCEL_DISCOVERY is removed, so a pending
	 * CANCEL_DISCOVERY_OLD_BLE can still arrive; it cancels discovery only if discovery is
	 * running.
	 */
	private void stopDiscovery()
	{
		myHandler.removeMessages(CANCEL_DISCOVERY);
		stopRotation();
		if(mBtAdapter != null)
		{
			mBtAdapter.stopLeScan(mLeScanCallback);
			mBtAdapter.cancelDiscovery();
		}
	}

	@SuppressLint("NewApi")
	private void doDiscovery()
	{
		// A classic discovery that is already running is cancelled before a new one starts.
		if ( mBtAdapter.isDiscovering() ) 
		{
			mBtAdapter.cancelDiscovery();
		}
		// After an LE scan the list already holds the LE results, so it is cleared only when no LE
		// scan came before.
		if(!mBleScanPerformed)
		{
			clearDevices();
		}
		// This timer ends classic discovery after 8000 ms even if the finished broadcast has not
		// come yet.
		Message m = myHandler.obtainMessage(CANCEL_DISCOVERY_OLD_BLE);
		myHandler.sendMessageDelayed(m, SCAN_PERIOD);

		if(isAdded())
		{
			// The same receiver is registered for both the found and the finished actions;
			// clearing mReciverEnded marks it as registered so that it is unregistered only once.
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

			getActivity().registerReceiver(mReceiver, filter);

			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

			getActivity().registerReceiver(mReceiver, filter);
			mReciverEnded = false;
			mBtAdapter.startDiscovery();
		}
	}

	private void clearDevices()
	{
		mlockCountTextLable.setVisibility(View.GONE);
		mConsumers.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only addresses starting with one of the two prefixes are looked up. The database is closed
	 * in finally even when the query throws; a failure leaves locks null, so nothing is added.
	 * Each stored LockInfo that has a consumer is attached to that consumer and shown, and one
	 * address can produce several rows.
	 */
	private void getDeviceOwner(String uniqueId, Context context, int rssi)
	{
		if(uniqueId.startsWith("00:02:5B") || uniqueId.startsWith("18:E2:88"))
		{
			EventLog.add("Found lock: " + uniqueId);
			Vector<LockInfo> locks = null;

			try
			{
				EventLog.add("Trying to find lock in db");
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				LockInfoStorage lis = new LockInfoStorage(context);
				Cursor cursor = lis.getLockInfoByAddress(uniqueId, db);
				locks = LockInfoStorage.getVectorLockInfoFromCursor(cursor);

				if(cursor != null)
					cursor.close();
			}
			catch(Exception e) 
			{
				EventLog.add("Error while trying to retrieve lock: " + e.getMessage());
				EventLog.add("Stacktrace: " + e.getStackTrace());
			}
			finally
			{
				DatabaseManager.getInstance().closeDatabase();
			}

			if(locks != null)
			{
				for(int i = 0; i < locks.size(); i++)
				{
					ServiceConsumer sc = null;

					try
					{
						sc = locks.elementAt(i).getPerson(context);
					}
					catch(Exception e)
					{
						EventLog.add("Error while trying to retrieve Consumer for Lock: " + e.getMessage());
						EventLog.add("Stacktrace: " + e.getStackTrace());
					}

					if(sc != null)
					{
						sc.addLock(locks.elementAt(i));

						if(isAdded())
						{
							addDeviceToUI(sc, locks.elementAt(i),rssi);
						}
					}
					else
					{
						EventLog.add("No consumer for this lock found");
					}
				}
			}
		}
	}

	/**
	 * De-duplication depends on the lock type. A gate lock counts as a duplicate when a listed row
	 * has the same lock address, and any other lock when a listed row has an equal consumer, so a
	 * consumer with several normal locks appears once.
	 */
	private void addDeviceToUI(ServiceConsumer consumer, LockInfo lockInfo, int rssi)
	{
		boolean found = false;
		if(lockInfo.deviceType == LockInfo.LOCK_TYPE_GATE)
		{
			for (LockUserInfo cons : mConsumers) 
			{
				if(cons.lockInfo.address.equals(lockInfo.address))
				{
					found = true; 
					break;
				}
			}
		}
		else if(lockInfo.deviceType != LockInfo.LOCK_TYPE_GATE)
		{
			for (LockUserInfo cons : mConsumers) 
			{
				if(cons.consumer.equals(consumer))
				{
					found = true; 
					break;
				}
			}
		}

		if(!found)
		{
			LockUserInfo lockUser = new LockUserInfo(consumer, lockInfo);
			lockUser.rssi = rssi;
			mConsumers.add(lockUser);
			
			if (mConsumers != null && mConsumers.size() > 0) 
	        {
	            // Strongest signal first; for example, an RSSI of -50 sorts before -70.
	            Collections.sort(mConsumers, new SortBasedOnRSSI());
	        }
            
			adapter.notifyDataSetChanged();
			// The label is the count followed by a string resource, for example "3 " and then the
			// found-locks text.
			mlockCountTextLable.setText(""+mConsumers.size()+" "+getText(R.string.found_locks));
			mlockCountTextLable.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.refreshlayout:
		{
			if(!mRefreshOngoing)
				startDiscoverOperation();
			break;
		}
		}
	}

	/**
	 * Pops the top back-stack entry, then replaces content_frame with a LockActivityFragment
	 * tagged by its class name and adds it to the back stack. The lock can be null, as it is for
	 * normal locks chosen in the list.
	 */
	private void showUserLock(ServiceConsumer serviceConsumer, Lock lock)
	{
		String myTag = LockActivityFragment.class.getName();
		getActivity().getSupportFragmentManager().popBackStack();
		getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.content_frame, LockActivityFragment.newInstance(serviceConsumer, lock), myTag)
			.addToBackStack(myTag)
			.commit();
	}

	/**
	 * Expects mActiveConsumer to have been set by a row click. For result 26 with a gate consumer
	 * and a lock, the inherited upgrader upgrades the lock; otherwise a non-gate consumer opens
	 * its lock screen and a gate consumer gets the upgrade dialog when one is recommended.
	 */
	public void operationDone(int result)
	{
		if(result == 26 && mActiveConsumer.lockType == LockInfo.LOCK_TYPE_GATE && mActiveLock != null)
		{
			mLockUpgrader.upgradeToRecomendedVersion(mActiveLock, mActiveConsumer, false);
		}
		else
		{
			if(mActiveConsumer.lockType != LockInfo.LOCK_TYPE_GATE) 
			{
				showUserLock(mActiveConsumer, mActiveLock);
			}
			else
			{
				showUpgradeLockDialogIfRecommended(mActiveLock);
			}
		}
	}

	/**
	 * Holds the fragment through a WeakReference so that a delayed message does not keep it
	 * reachable; once the fragment has been collected, the message is ignored.
	 */
	private static class MyHandler extends Handler 
	{
		private final WeakReference<SearchLockDialogFragment> mActivity;

		public MyHandler(SearchLockDialogFragment activity) 
		{
			mActivity = new WeakReference<SearchLockDialogFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			SearchLockDialogFragment activity = mActivity.get();			
			if (activity != null) 
			{
				switch(msg.what)
				{
				case CANCEL_DISCOVERY:
				{
					// Chain step: the LE scan ends, mBleScanPerformed keeps its results in the
					// list, and classic discovery follows.
					activity.mBtAdapter.stopLeScan(activity.mLeScanCallback);
					activity.mBleScanPerformed = true;
					activity.doDiscovery();
					break;
				}
				case CANCEL_DISCOVERY_OLD_BLE:
				{
					if( activity.mBtAdapter.isDiscovering() ) 
					{
						activity.mBtAdapter.cancelDiscovery();
					}	
					break;
				}
				default:
					super.handleMessage(msg);
				}
			}
		}
	}

	/**
	 * Orders rows by descending RSSI. Equal values return 0, and Collections.sort is stable, so
	 * rows with equal signal keep their order.
	 */
	private class SortBasedOnRSSI implements Comparator<LockUserInfo> {

		@Override
		public int compare(LockUserInfo lhs, LockUserInfo rhs) {
			int diffrence = 0;
			if (lhs.rssi > rhs.rssi) {
				diffrence = -1;
			} else if (lhs.rssi < rhs.rssi) {
				diffrence = 1;
			}

			return diffrence;
		}
	}

	private class ServiceConsumerAdapter extends ArrayAdapter<LockUserInfo> 
	{
		private Vector<LockUserInfo> items;
		private LayoutInflater vi;
		ViewHolderName holderName;

		public ServiceConsumerAdapter(Context context, int textViewResourceId,
				Vector<LockUserInfo> items) 
		{
			super(context, textViewResourceId, items);
			this.items = items;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final LockUserInfo info = items.get(position);

			if (convertView == null) 
			{
				convertView = vi.inflate(R.layout.locklistitem, null);
				holderName = new ViewHolderName();
				holderName.topText = (TextView)convertView.findViewById(R.id.toptext);
				holderName.bottomText = (TextView)convertView.findViewById(R.id.bottomtext);
				holderName.middleIcon = (ImageView)convertView.findViewById(R.id.middleicon);
				holderName.rightIcon = (ImageView)convertView.findViewById(R.id.righticon);
				convertView.setTag(holderName);
			}
			else 
			{
				holderName = (ViewHolderName)convertView.getTag();
			}

			// Gate rows show the consumer address and the gate icon; other rows show the name and
			// address with both icons hidden.
			if (info != null && holderName.topText != null)
			{
				if(info.lockInfo.deviceType == LockInfo.LOCK_TYPE_GATE)
				{
					holderName.topText.setText(info.consumer.address);
					holderName.bottomText.setText("");
					holderName.middleIcon.setVisibility(View.GONE);
					holderName.rightIcon.setImageResource(R.drawable.ic_ab_bottom_lock_gate_open);
					holderName.rightIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					holderName.topText.setText(info.consumer.getName());
					holderName.bottomText.setText(info.consumer.address);
					holderName.middleIcon.setImageResource(R.drawable.lock_selector_white);
					holderName.middleIcon.setVisibility(View.GONE);
					holderName.rightIcon.setVisibility(View.GONE);
				}
			}

			// A new listener on every bind captures this row's info, so a recycled view acts on
			// the row it currently shows.
			convertView.setOnClickListener(
					new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// For a gate, the search stops, the consumer and a Lock built from the
					// LockInfo are recorded, and UNLOCK is sent through the inherited operator.
					// Other types open the lock screen with no lock.
					if(info.lockInfo.deviceType == LockInfo.LOCK_TYPE_GATE)
					{
						stopDiscovery();
						mActiveConsumer = info.consumer;
						mActiveConsumer.lockType = LockInfo.LOCK_TYPE_GATE;
						mActiveLock = new Lock(info.lockInfo);
						mLockOperator.lockOperation(LockOperator.LockOperation.UNLOCK,mActiveLock,mActiveConsumer);
					}
					else
					{
						stopDiscovery();
						mActiveConsumer = info.consumer;
						mActiveConsumer.lockType = LockInfo.LOCK_TYPE_NORMAL;
						showUserLock(mActiveConsumer, null);
					}
				}
			});
			return convertView;
		}
	}

	// Receives found devices and the end of classic discovery
	@SuppressLint("NewApi")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// When discovery finds a device
			if(BluetoothDevice.ACTION_FOUND.equals(action)) 
			{
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Short.MIN_VALUE is used when the intent carries no RSSI, which sorts such a
				// device after all others.
				int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);
				BluetoothDeviceInfo devInfo = new BluetoothDeviceInfo();
				if(device!=null)
				{
					devInfo.setAddress(device.getAddress());
					if(isAdded())
						getDeviceOwner(device.getAddress(), context,rssi);
				}
				else
				{
					EventLog.add("The device found is null");
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
			{
				// Discovery has finished: the spinner stops and the receiver is unregistered
				// unless onStop already did so.
				stopRotation();
				if(!mReciverEnded)
				{
					getActivity().unregisterReceiver(mReceiver);
					mReciverEnded = true;
				}
			}
		}
	};
}
