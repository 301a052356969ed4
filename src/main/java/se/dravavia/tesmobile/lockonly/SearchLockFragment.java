/*
 * Lists nearby locks with their owners by scanning over Bluetooth and lets the user open or unlock
 * one. On devices with Bluetooth LE the scan starts with an LE pass and then hands over to classic
 * discovery; without LE it uses classic discovery alone. Each found address goes through
 * getDeviceOwner, which looks the lock up in the local database and passes every lock that has an
 * owner to addDeviceToUI. addDeviceToUI appends it to mConsumers, the list the adapter shows. The
 * handler, the broadcast receiver and onStop share the scan flags and must keep receiver
 * registration and pending messages balanced.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
/**
 * Screen that scans for nearby locks over Bluetooth and lists them with their owners in a listview
 * user can select a lock in the listview to unlock it or to open the lock overview
 *
 */
public class SearchLockFragment extends LockBaseFragment implements OnClickListener{
	
	
	/**
	 * What codes for the handler: CANCEL_DISCOVERY ends the LE pass and starts classic discovery,
	 * while CANCEL_DISCOVERY_OLD_BLE ends classic discovery.
	 */
	private static final int CANCEL_DISCOVERY = 4;
	private static final int CANCEL_DISCOVERY_OLD_BLE = 5;
	
	/**
	 * Backing list of the list adapter, kept sorted by signal strength, strongest first. It is
	 * changed only by clearDevices and addDeviceToUI, and each change is followed by
	 * notifyDataSetChanged.
	 */
	Vector<LockUserInfo> mConsumers = new Vector<LockUserInfo>();
	
	
	/**
	 * Longest run of classic discovery in milliseconds; the LE pass before it lasts
	 * SCAN_PERIOD_BLE, so one refresh takes at most about 10 seconds.
	 */
	private static final long SCAN_PERIOD = 8000;
	private static final long SCAN_PERIOD_BLE = 2000;

	SearchLockFragment mActivity;
	private BluetoothAdapter mBtAdapter;
	ListView mListView;
	TextView mlockCountTextLable;
	private ImageView mRefreshView;
	private RelativeLayout mRefreshLayout;
	ServiceConsumerAdapter adapter;
	TextView mEmptyText;
	/**
	 * True while mReceiver is not registered. It prevents unregistering twice, which would throw
	 * IllegalArgumentException.
	 */
	private boolean mReciverEnded = true;
	/**
	 * Set once the LE pass has ended, so doDiscovery keeps the locks the LE pass already listed
	 * instead of clearing them.
	 */
	private boolean mBleScanPerformed = false;
	BluetoothAdapter.LeScanCallback mLeScanCallback = null;
	/**
	 * True while the refresh icon spins; the refresh button ignores clicks during that time.
	 */
	private boolean mRefreshOngoing = false;

	LastusedLockUsers storage = new LastusedLockUsers();
	private boolean mSearchStarted = false;
	int i = 0;

	/** Called when the fragment is first created. 
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Set when a list row is clicked and read back in operationDone after the lock operation
	 * finishes.
	 */
	private ServiceConsumer mActiveConsumer;
	private Lock mActiveLock = null;

	/**
	 * Callback when the operation to the lock is done
	 * @param dialogId
	 */
	public void operationDone(int dialogId) {

		// Dialog id 26 for a gate with a known lock starts the upgrade to the recommended version
		// directly. Every other case shows the user's lock overview, or for a gate the upgrade
		// dialog if an upgrade is recommended.
		if (dialogId == 26 && mActiveConsumer.lockType == LockInfo.LOCK_TYPE_GATE && mActiveLock != null){
			mLockUpgrader.upgradeToRecomendedVersion(mActiveLock,mActiveConsumer,false);		

		} else {
			if(mActiveConsumer.lockType != LockInfo.LOCK_TYPE_GATE){
				showUserLock(mActiveConsumer, mActiveLock);
			}else{
				//Check if the lock should be upgraded
				showUpgradeLockDialogIfRecommended(mActiveLock);
			}
		}
	}
	
	
	/**
	 * Handler for auto stop the discovery and recovery after a given number of seconds
	 *
	 */
	private static class MyHandler extends Handler {
		/**
		 * A weak reference stops delayed messages from keeping a destroyed fragment in memory;
		 * messages that arrive after it is collected are ignored.
		 */
		private final WeakReference<SearchLockFragment> mActivity; 
		
		public MyHandler(SearchLockFragment activity)
		{
			mActivity   = new WeakReference<SearchLockFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchLockFragment activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case CANCEL_DISCOVERY:
					// This message ends only the LE pass. Classic discovery runs after it, so the
					// two scans never overlap.
					activity.mBtAdapter.stopLeScan(activity.mLeScanCallback); // End the BLE scan first 
					activity.mBleScanPerformed = true;
					activity.doDiscovery();
					break;
				case CANCEL_DISCOVERY_OLD_BLE:
					if (activity.mBtAdapter.isDiscovering()) {
						activity.mBtAdapter.cancelDiscovery();
					}
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}
	
	private final MyHandler myHandler = new MyHandler(this);

	/**
	 * Inits the view.
	 * Add layout and listeners for the lock list and the refresh button
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.searchlock,container, false);

		mListView = (ListView) v.findViewById(R.id.locklistview);
		mlockCountTextLable = (TextView) v.findViewById(R.id.numberoflock);
		mRefreshView = (ImageView) v.findViewById(R.id.searchbutton);
		mRefreshLayout = (RelativeLayout) v.findViewById(R.id.refreshlayout);
		mRefreshLayout.setOnClickListener(this);
		mEmptyText = (TextView) v.findViewById(R.id.emptylocklist);
		// The LE callback is created only on devices that have Bluetooth LE, so mLeScanCallback
		// stays null elsewhere, and onStop checks for that.
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			final BluetoothManager bluetoothManager =
					(BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBtAdapter = bluetoothManager.getAdapter();
			
			 mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
	
	            @Override
	            @SuppressLint("NewApi")
	            public void onLeScan(final BluetoothDevice device, final int rssi,
	                    byte[] scanRecord) {
					if(scanRecord.length > 0){
						if (device != null){
							try {  
								// Only addresses containing this prefix are passed on. onLeScan
								// runs on a Bluetooth thread, so the lookup is moved to the UI
								// thread, which it changes through the adapter. The isAdded check
								// skips results that arrive after the fragment is detached, when
								// getActivity would return null.
								if (device.getAddress() != null && device.getAddress().indexOf("18:E2:88")!= -1){
									if (isAdded()) {
										getActivity().runOnUiThread(new Runnable() {
					                        @Override
					                        public void run() {
					                            getDeviceOwner(device.getAddress(),getActivity(),rssi);
					                        }
					                    });
									}
								}
							}catch (Exception e) {
							}
						}
					}
	            	
	            	
	            }
	        };
		}else{
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		// The adapter wraps mConsumers itself rather than a copy, so changes to the vector appear
		// after notifyDataSetChanged.
		adapter = new ServiceConsumerAdapter(getActivity(), R.layout.locklistitem, mConsumers);
		mListView.setAdapter(adapter);



		return v;
	}

	@SuppressLint("NewApi")
	public void onStart() {
		super.onStart();
		// The scan starts once per fragment instance, and again only if onStop interrupted it.
		if (!mSearchStarted) {
			startDiscoverOperation();
			mSearchStarted = true;
		}
	}

	private void startDiscoverOperation() {
		// Order matters here: the list is cleared before a scan starts, so results from the
		// previous refresh never mix with new ones.
		rotateRefreshIcon();
		clearDevices();
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			scanLeDevice(true);
		}else{
			doDiscovery();
		}
	}


	private void scanLeDevice(boolean isEnable){

		if (isEnable) {	       
			//Bluetooth smart	
			mBtAdapter.startLeScan(mLeScanCallback);
			//Set a delay on when to end the scan
			Message msg = myHandler.obtainMessage(CANCEL_DISCOVERY);
			// After 2000 ms the handler stops the LE scan and calls doDiscovery, which chains the
			// classic scan.
			myHandler.sendMessageDelayed(msg, SCAN_PERIOD_BLE);
		}else{
			mBtAdapter.stopLeScan(mLeScanCallback);
		}

	}

	/**
	 * Rotate the icon.
	 */
	private void rotateRefreshIcon(){
		Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.refreshanim);
		// Repeats until stopRotation clears the animation. Stops come from the finished-discovery
		// broadcast, a row click, or onStop.
		rotation.setRepeatCount(Animation.INFINITE);
		mRefreshView.startAnimation(rotation);
		mRefreshOngoing = true;
	}

	/**
	 * Stop the icon rotation.
	 */
	private void stopRotation(){
		mRefreshView.clearAnimation();
		mRefreshOngoing = false;
		// The empty-list text is shown only when the scan ends with no locks listed.
		if(mConsumers.size()>0){
			mEmptyText.setVisibility(View.GONE);
		}else{
			mEmptyText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pending messages are removed first so that a delayed CANCEL_DISCOVERY cannot call
		// doDiscovery and register the receiver again after the fragment has stopped.
		myHandler.removeMessages(CANCEL_DISCOVERY);
		myHandler.removeMessages(CANCEL_DISCOVERY_OLD_BLE);
		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			if (mLeScanCallback != null) {
				mBtAdapter.stopLeScan(mLeScanCallback);
			}
			mBtAdapter.cancelDiscovery();
		}
		// An interrupted scan is started again in onStart
		if (mRefreshOngoing) {
			stopRotation();
			mSearchStarted = false;
		}

		// Unregister broadcast listeners
		if (!mReciverEnded) {
			if (mReceiver != null) {
				// A single unregisterReceiver call removes both registrations made in doDiscovery.
				getActivity().unregisterReceiver(mReceiver);
			}
			mReciverEnded = true;
		}
	}


	private void stopDiscovery(){
		stopRotation();
		// Only the LE-to-classic handover message is removed. A pending CANCEL_DISCOVERY_OLD_BLE
		// just finds discovery already cancelled.
		myHandler.removeMessages(CANCEL_DISCOVERY);
		if (mBtAdapter != null) {			
			mBtAdapter.stopLeScan(mLeScanCallback);
			mBtAdapter.cancelDiscovery();
		}
		
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	@SuppressLint("NewApi")
	private void doDiscovery() {
		if (mBtAdapter.isDiscovering()) {
			// If we're already discovering, stop it
			mBtAdapter.cancelDiscovery();
		}
		// On a classic-only device this clears the list; after an LE pass it keeps the locks
		// already found.
		if (!mBleScanPerformed) {
			clearDevices();
		}
		//Set a delay on when to end the discovery
		Message msg = myHandler.obtainMessage(CANCEL_DISCOVERY_OLD_BLE);
		// Caps classic discovery at 8000 ms even if the system never sends
		// ACTION_DISCOVERY_FINISHED in that time.
		myHandler.sendMessageDelayed(msg, SCAN_PERIOD);

		// Request discover
		if (isAdded()) {
			// Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			// The same receiver is registered for two actions, and onReceive tells them apart by
			// the intent action.
			getActivity().registerReceiver(mReceiver, filter);
			// Register for broadcasts when discovery has finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			getActivity().registerReceiver(mReceiver, filter);
			mReciverEnded = false;
			mBtAdapter.startDiscovery();
		}

	}

	/**
	 * Clear the lock list
	 */
	private void clearDevices(){

		mlockCountTextLable.setVisibility(View.GONE);
		mConsumers.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 *  The BroadcastReceiver that listens for discovered devices and
	 *  stops the refresh animation when discovery is finished
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// If the broadcast carries no RSSI, the value becomes -32768, which the sorter
				// places after every real reading.
				int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
				BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
				// Look up the owner of the found device
				if(device!= null){
					deviceInfo.setAddress(device.getAddress());
					if(isAdded()) {
						getDeviceOwner(device.getAddress(),context,rssi);
					}
				} else{
					EventLog.add("The device found is null");
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					
				// Discovery has ended on its own or through cancelDiscovery, so the icon stops and
				// the receiver is removed, guarded by mReciverEnded.
				stopRotation();
				if (!mReciverEnded) {
					getActivity().unregisterReceiver(mReceiver);
					mReciverEnded = true;
				}
			}
		}
	};

	private void getDeviceOwner(String address, Context context,int rssi) {

		// Addresses without either prefix are ignored. The classic receiver passes every found
		// device here, while the LE callback has already filtered by the second prefix.
		if (address.startsWith("00:02:5B")
				|| address.startsWith("18:E2:88")) {
			EventLog.add("Found lock: " + address);
			Vector<LockInfo> lockinfo = null;
			try {
				EventLog.add("Trying to find lock in db");
				// The database is opened through the shared manager and closed in the finally
				// block, so each open is matched by a close even when the query throws. If the
				// lookup fails, lockinfo stays null and nothing is added.
				SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
				LockInfoStorage lis = new LockInfoStorage(context);
				Cursor c = lis.getLockInfoByAddress(address,mDb);
				lockinfo = LockInfoStorage.getVectorLockInfoFromCursor(c);
				if (c != null) {
					c.close();
				}

			}catch (Exception e) {
				EventLog.add("Error while trying to retrieve lock: " + e.getMessage());
				EventLog.add("Stacktrace: " + e.getStackTrace());
			} finally {
				DatabaseManager.getInstance().closeDatabase();
			}

			if (lockinfo != null) {
				// One address can match several stored locks. Each lock is attached to its owner
				// and offered to the list, and locks whose owner lookup fails or returns null are
				// only logged.
				for (int i = 0; i < lockinfo.size(); i++) {


					ServiceConsumer sc = null;
					try {
						sc = lockinfo.elementAt(i).getPerson(context);
					} catch (Exception e) {
						EventLog.add("Error while trying to retrieve Consumer for Lock: " + e.getMessage());
						EventLog.add("Stacktrace: " + e.getStackTrace());
					}

					if (sc != null) {
						sc.addLock(lockinfo.elementAt(i));
						if (isAdded()) {
							addDeviceToUI(sc,lockinfo.elementAt(i),rssi);
						}											
					}else{
						EventLog.add("No consumer for this lock found");
					}

				}
			}
		}
	}
	
	/**
	 * Adds a device
	 * @param consumer
	 * @param aLockInfo
	 * @param rssi
	 */
	private void addDeviceToUI(ServiceConsumer consumer,LockInfo aLockInfo,int rssi){
		
		boolean found = false;
		// Duplicates are found differently by type: gates by lock address, so two gates with one
		// owner both appear, and other locks by owner, so each owner is listed once however many
		// of their locks are found.
		if (aLockInfo.deviceType == LockInfo.LOCK_TYPE_GATE) {
			for (LockUserInfo info : mConsumers) {
				if (info.lockInfo.address.equals(aLockInfo.address)) {
					found = true;
					break;
				}
			}
		}else if (aLockInfo.deviceType != LockInfo.LOCK_TYPE_GATE) {
			for (LockUserInfo info : mConsumers) {
				if (info.consumer.equals(consumer)) {
					found = true;
					break;
				}
			}
		}
		if (!found) {
			LockUserInfo info = new LockUserInfo(consumer, aLockInfo);
			info.rssi = rssi;
			mConsumers.add(info);
			if(mConsumers!=null && mConsumers.size()>0){
				// The list is sorted again after each insert. For example, RSSI readings -70, -50
				// and -60 give the order -50, -60, -70.
				Collections.sort(mConsumers, new SortBasedOnRSSI());
			}
			adapter.notifyDataSetChanged();
			// The count label shows the size of the list after deduplication, not the number of
			// raw scan hits.
			mlockCountTextLable.setText(mConsumers.size()+" "+getText(R.string.found_locks));
			mlockCountTextLable.setVisibility(View.VISIBLE);

		}
	}

	/** View items
	 */
	private static class ViewHolderName {
		public TextView topText; //Main info, user name or address
		public TextView bottomText; //Small text underneeth, can be address or nothing
		public ImageView middleIcon; //Lock type icon
		public ImageView rightIcon; //Gate icon
	}

	/**
	 * Comparator to sort the locks, strongest signal first
	 *
	 */
	private class SortBasedOnRSSI implements Comparator<LockUserInfo> {

		@Override
		public int compare(LockUserInfo lhs, LockUserInfo rhs) {
			// Sorts in descending order because RSSI values are negative dBm, where values closer
			// to zero mean a stronger signal.
			if(lhs.rssi > rhs.rssi){
				return -1;
			}else if (lhs.rssi < rhs.rssi){
				return 1;
			}else{
				return 0;
			}
			
		}

	}
	
	/**
	 * The list adapter to populate the list with all locks
	 */
	private class ServiceConsumerAdapter extends ArrayAdapter<LockUserInfo> {

		/**
		 * Holds the tag of the row currently being bound, whether new or recycled; it is
		 * reassigned on every getView call.
		 */
		ViewHolderName holderName;
		private Vector<LockUserInfo> items;
		private LayoutInflater vi;

		public ServiceConsumerAdapter(Context context, int textViewResourceId,
				Vector<LockUserInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LockUserInfo info = items.get(position);
			View v = convertView;
			// Rows are inflated only when the list has no view to recycle. A recycled row gets its
			// holder back from the tag, which avoids calling findViewById again.
			if (v == null) {
				v = vi.inflate(R.layout.locklistitem, null);
				holderName = new ViewHolderName();
				holderName.topText = (TextView) v.findViewById(R.id.toptext);
				holderName.bottomText = (TextView) v.findViewById(R.id.bottomtext);
				holderName.middleIcon = (ImageView) v.findViewById(R.id.middleicon);
				holderName.rightIcon = (ImageView) v.findViewById(R.id.righticon);
				v.setTag(holderName);
			} else {
				holderName = (ViewHolderName) v.getTag();
			}
			if (info != null) {

				if (holderName.topText != null) {

					// Gate rows show the owner address with the gate icon. Other rows show the
					// owner name with the address below and hide both icons.
					if (info.lockInfo.deviceType == LockInfo.LOCK_TYPE_GATE) {
						holderName.topText.setText(info.consumer.address);	
						holderName.bottomText.setText("");
						holderName.middleIcon.setVisibility(View.GONE);
						holderName.rightIcon.setImageResource(R.drawable.ic_ab_bottom_lock_gate_open);
						holderName.rightIcon.setVisibility(View.VISIBLE);
					}else{
						holderName.topText.setText(info.consumer.getName());	
						holderName.bottomText.setText(info.consumer.address);
						holderName.middleIcon.setImageResource(R.drawable.lock_selector_white);
						holderName.middleIcon.setVisibility(View.GONE);
						holderName.rightIcon.setVisibility(View.GONE);
					}
				}
			}

			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Both branches stop scanning before acting on the row. A gate is unlocked
					// directly through mLockOperator and its result comes back through
					// operationDone; other locks open the owner's overview with no lock.
					if (info.lockInfo.deviceType == LockInfo.LOCK_TYPE_GATE) {
						stopDiscovery();
						mActiveConsumer = info.consumer;
						mActiveConsumer.lockType = LockInfo.LOCK_TYPE_GATE;
						mActiveLock = new Lock(info.lockInfo);
						mLockOperator.lockOperation(LockOperator.LockOperation.UNLOCK, mActiveLock, mActiveConsumer);
					}else{
						stopDiscovery();
						mActiveConsumer = info.consumer;
						mActiveConsumer.lockType = LockInfo.LOCK_TYPE_NORMAL;
						showUserLock(mActiveConsumer, null);
					}
				}
			});
			return v;
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refreshlayout:
			// Ignored while a refresh is running, so a second scan cannot start on top of the
			// first.
			if(!mRefreshOngoing){
				startDiscoverOperation();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Call the LockActivity, listing all lock events for consumer. 
	 * The consumer can be in a state of having no locks assigned to it, so we need to pass it seperatly.
	 * @param sc - the service consumer to which the lock belongs
	 * @param aLock - The lock to operate, can be null
	 */
	private void showUserLock(ServiceConsumer sc,Lock aLock) {

		String tag = LockActivityFragment.class.getName();

		// The current back-stack entry is popped before the new fragment is added, so the stack
		// does not grow each time a lock is opened.
		getActivity().getSupportFragmentManager().popBackStack();

		// The lock fragment replaces the content frame and is tagged with its class name on the
		// back stack.
		getActivity().getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.content_frame, LockActivityFragment.newInstance(sc,aLock),tag)
		.addToBackStack(tag)
		.commit();
	}
	

	
}
