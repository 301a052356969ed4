/*
 * Shows a searchable list of service consumers, read from local SQLite storage and grouped under
 * last-name letters, with a popup filter menu and a key-validity banner. GetServiceConsumers loads
 * the list in the background the first time the view is built, choosing the query by the session's
 * role, and sorts it with SortBasedOnName. It then hands the list to setAdapterToListview, which
 * rebuilds the shared itemsSection vector that LockArrayAdapter draws. Search text and filter
 * choices narrow the list by passing other vectors through that same method, while
 * mServiceConsumers keeps the full list. Methods that open the database through DatabaseManager
 * close it again before returning, and these open and close calls nest.
 */
package se.dravavia.tesmobile.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import se.jalrizo.mobile.commonlock.TBDN;
import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.data.SessionSettings;
import se.dravavia.tesmobile.lockonly.AddLockFragment;
import se.dravavia.tesmobile.lockonly.LockActivityFragment;
import se.dravavia.tesmobile.lockonly.UpdateRemoveLockFragment;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.PersonInfoStorage;
import se.dravavia.tesmobile.storage.schema.LockInfoTable;
import se.dravavia.tesmobile.ui.Item;
import se.dravavia.tesmobile.ui.ItemsSections;
import se.dravavia.tesmobile.util.CalendarUtil;

/* ==============================================* 
 * Class: ServiceUsersFragment	 
 * ---------------------------------------------- 
 * This class presents list of service 
 * consumers. Used in lock-only mode.
 * ===============================================*/

public class ServiceUsersFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Identifiers for the filter popup rows, stored in LockFilterObject.mMenuItem and switched on
	 * in filterList and setServiceConsumersToListView.
	 */
	private static final int MENU_ITEM_ALL = 1;
	private static final int MENU_ITEM_NO_LOCK = 2;
	private static final int MENU_ITEM_BATT_WARNING = 3;
	private static final int MENU_ITEM_GATE_LOCK = 4;


	/**
	 * Row holder for the filter popup, so FilterArrayAdapter looks up each row's child views only
	 * once per inflated view.
	 */
	private class ViewHolder {
		public ImageView icon;
		public TextView text;
		public TextView number;
	}

	ListView listView ;
	EditText textView;
	/**
	 * Backing list of objLockArrayAdapter, holding letter headers and consumers. It must be
	 * changed in place and never reassigned, because the adapter keeps this same vector.
	 */
	Vector<Item> itemsSection = new Vector<Item>();
	LockArrayAdapter objLockArrayAdapter = null;

	LinearLayout mLayout;
	RelativeLayout mFilterLayout;
	TextView mNotficationText;
	ImageView mWarningImage;
	/**
	 * Last text read from the search box; empty text restores the full list.
	 */
	String searchString;
	PersonInfoStorage pis;
	LockInfoStorage lis;
	Dialog mFilterDialog;
	/**
	 * Longer text shown in the dialog when the notification banner is tapped; set together with
	 * the banner text.
	 */
	private String mDialogMessage;
	private Session mSession;
	/**
	 * Full, sorted list from the last background load. Search and the "all" filter read from it,
	 * and a non-empty value stops onCreateView from loading again.
	 */
	private Vector<ServiceConsumer> mServiceConsumers = null;
	/**
	 * Reused vector for search matches; cleared before each search and when "all" is chosen.
	 */
	Vector<ServiceConsumer> filterArray = null;
	/**
	 * Rows of the filter popup, rebuilt by addFilterOptions each time the view is created.
	 */
	Vector<LockFilterObject> mMenuFilterOptions;

	/**
	 * MEMBER FUNCTION: onCreate    
	 * 
	 * <pre/>
	 * @param savedInstanceState   
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Storage objects are made once per fragment instance and reused by the loading and
		// filtering methods.
		lis = new LockInfoStorage(getActivity());
		mSession = ((ApplicationState) getActivity().getApplication()).session();
		mServiceConsumers  = new Vector<ServiceConsumer>();
		filterArray = new Vector<ServiceConsumer>();
		mMenuFilterOptions = new Vector<ServiceUsersFragment.LockFilterObject>();
		pis = new PersonInfoStorage(getActivity());
	}
	/**
	 * MEMBER FUNCTION: onCreateView    
	 * 
	 * <pre/>
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return   
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView =  inflater.inflate(R.layout.fragment_main, container, false);
		listView = (ListView) rootView.findViewById(R.id.userlist);
		textView = (EditText) rootView.findViewById(R.id.search);  
		mLayout = (LinearLayout) rootView.findViewById(R.id.notificationlayout);
		mWarningImage = (ImageView) rootView.findViewById(R.id.warningimage);
		mFilterLayout = (RelativeLayout) rootView.findViewById(R.id.filterlayout);

		// The filter area opens the popup built from the current mMenuFilterOptions.
		mFilterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu(mFilterLayout,mMenuFilterOptions);
			}
		});

		// Filtering is only offered when lock mode is on.
		if(!mSession.getSettings().isLockModeEnabled()){
			mFilterLayout.setVisibility(View.GONE);
		}

		mNotficationText = (TextView) rootView.findViewById(R.id.notificationtext);
		// Tapping the banner shows the full message stored by checkKeyValidityAndShowNotification.
		mLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(mDialogMessage);

			}
		});

		// The fragment is also the click listener of the popup list, so onItemClick tells the two
		// lists apart by the type of the clicked item.
		listView.setOnItemClickListener(this);

		// Loads only when nothing is cached yet. After a back navigation the fragment instance
		// keeps its data and simply reattaches the existing adapter below.
		if (mServiceConsumers!=null&& mServiceConsumers.size()==0){
			GetServiceConsumers getServiceConsumers = new GetServiceConsumers();
			getServiceConsumers.execute();
		}
		if (objLockArrayAdapter != null){
			listView.setAdapter(objLockArrayAdapter);
			objLockArrayAdapter.notifyDataSetChanged();
		}

		textView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Rebuilds filterArray on every edit with a case-insensitive substring match on
				// the consumer's full name; for example "ber" matches "Berg" and "Alberto". Text
				// with no matches shows an empty list, while empty text shows mServiceConsumers
				// again.
				if(filterArray!=null) {

					filterArray.clear();
					if(textView !=null && textView.getText()!=null) {
						searchString = textView.getText().toString();
						if(mServiceConsumers != null && searchString != null){
							if(mServiceConsumers.size() >0 && searchString.length()>0) {
								for (ServiceConsumer name : mServiceConsumers)
								{
									if(name.getName().toLowerCase().contains(searchString.toLowerCase())) {

										filterArray.add(name);
									}
								}
								setAdapterToListview(filterArray);				
							}else {
								filterArray.clear();
								setAdapterToListview(mServiceConsumers);
							}
						}
					}
				}
			}
		});

		addFilterOptions();
		return rootView;
	}
	/**
	 * MEMBER FUNCTION: addFilterOptions    
	 * 
	 * <pre/>
	 */
	private void addFilterOptions(){

		mMenuFilterOptions.clear();
		mMenuFilterOptions.add(new LockFilterObject(MENU_ITEM_ALL, 0, getString(R.string.item_all), 0));

		// Runs on the UI thread, before the background load has finished.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int countBatteryWarning = 0;
		int gateCount =0;
		int numberWithoutLock =0;
		Cursor c = pis.getNumberOfPersonsWithoutLock(db);
		if(c!=null) {
			numberWithoutLock= c.getCount();
			c.close();
		}
		c =pis.getPersonsWithBatteryWarning(db);
		if(c!=null) {
			countBatteryWarning= c.getCount();
			c.close();
		}
		c =pis.getPersonsWithGateLock(db);
		if(c!=null) {
			gateCount= c.getCount();
			c.close();
		}

		DatabaseManager.getInstance().closeDatabase();

		if(numberWithoutLock!=0) {
			mMenuFilterOptions.add(new LockFilterObject(MENU_ITEM_NO_LOCK, R.drawable.ic_dropmenu_block, getString(R.string.item_no_lock), numberWithoutLock));
		}
		if(countBatteryWarning!=0) {
			mWarningImage.setVisibility(View.VISIBLE);
			mMenuFilterOptions.add(
					new LockFilterObject(MENU_ITEM_BATT_WARNING, R.drawable.ic_dropdown_warning, getString(R.string.item_battery_warning), countBatteryWarning));
		}else
		{
			mWarningImage.setVisibility(View.GONE);
		}
		if(gateCount!=0) {
			mMenuFilterOptions.add(new LockFilterObject(MENU_ITEM_GATE_LOCK, R.drawable.ic_dropdown_gate, getString(R.string.item_gate_lock), gateCount));
		}
	}
	/**
	 *  
	 * <pre/>
	 * @param dp
	 * @return int
	 */
	private int dpToPx(int dp)
	{
		Resources r = getActivity().getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}

	/**
	 * MEMBER FUNCTION: setAdapterToListview    
	 * 
	 * <pre/>
	 * @param listForAdapter   	void
	 */
	public void setAdapterToListview(Vector<ServiceConsumer> listForAdapter) {
		int index = 0;
		itemsSection.clear();
		if(listForAdapter!=null && listForAdapter.size()!=0){
			char checkChar = ' ';
			for(index = 0; index < listForAdapter.size(); index++) {
				ServiceConsumer objItem = listForAdapter.get(index);
				if(objItem!=null)
				{
					objItem.setLastItemInSection(false);
				}
				char firstChar = objItem.lastName.length() > 0 ? Character.toUpperCase(objItem.lastName.charAt(0)) : '#';

				// checkChar holds ' ' only before the first item, so the first item always gets a
				// header.
				if(' ' != checkChar) {
					if(checkChar != firstChar) {
						ItemsSections objSectionItem = new ItemsSections();
						objSectionItem.setSectionLetter(firstChar);

						Item item = itemsSection.lastElement();
						if(item!=null && item instanceof ServiceConsumer){
							((ServiceConsumer)item).setLastItemInSection(true);
						}
						itemsSection.add(objSectionItem);
					}
				}else {
					ItemsSections objSectionItem = new ItemsSections();
					objSectionItem.setSectionLetter(firstChar);
					itemsSection.add(objSectionItem);
				}
				checkChar = firstChar;
				itemsSection.add(objItem);
			}
		}

		// The adapter is created once, on the first call; later calls only notify it, because it
		// already shares itemsSection.
		if(objLockArrayAdapter == null) {
			objLockArrayAdapter = new LockArrayAdapter(getActivity(), R.layout.list_item_lockonly, itemsSection);
			listView.setAdapter(objLockArrayAdapter);
		}else {
			objLockArrayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * MEMBER FUNCTION: onItemClick    
	 * 
	 * <pre/>
	 * @param parent
	 * @param view
	 * @param position
	 * @param id   	void
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		Object anObject = parent.getItemAtPosition(position);
		String sectionTag = "";
		Fragment sectionFrag = null;
		boolean isLocks = false;
		if (anObject instanceof ServiceConsumer){
			ServiceConsumer consumer = (ServiceConsumer)anObject;

			// Hides the search keyboard before leaving, so it does not stay open over the next
			// screen.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			if  (consumer.lockInfos!=null && consumer.lockInfos.size() >0)
			{
				isLocks = true;
			}
			if(isLocks){
				if (mSession.getSettings().isRoleSet(SessionSettings.BITMASK_ROLE_LOCK_INSTALLER, true)) {
					sectionTag = UpdateRemoveLockFragment.class.getName();
					sectionFrag =  UpdateRemoveLockFragment.newInstance(consumer);
				}else if(mSession.getSettings().isRegModeEnabled()) {
					sectionTag = RegistrationFragment.class.getName();
					sectionFrag =  RegistrationFragment.newInstance(consumer);
				}else
				{
					sectionTag = LockActivityFragment.class.getName();
					sectionFrag =  LockActivityFragment.newInstance(consumer,null);
				}
			}else
			{
				if (mSession.getSettings().isRoleSet(SessionSettings.BITMASK_ROLE_LOCK_INSTALLER, false)) {
					sectionTag = AddLockFragment.class.getName();
					sectionFrag =  AddLockFragment.newInstance(consumer, false,false);
				}
			}
			// No fragment to show when the consumer has no lock and the user may not add one
			if (sectionFrag != null) {
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, sectionFrag, sectionTag).addToBackStack(sectionTag).commit();
			}

		}else if(anObject instanceof LockFilterObject) {
			LockFilterObject item = ( LockFilterObject)	anObject;
			filterList(item.mMenuItem);
		}
	}
	/**
	 * MEMBER FUNCTION: filterList    
	 * 
	 * <pre/>
	 * @param item   	void
	 */
	private void filterList(int item) {

		switch(item) {
		case MENU_ITEM_ALL:
			filterArray.clear();
			setServiceConsumersToListView(MENU_ITEM_ALL);
			break;
		case MENU_ITEM_NO_LOCK:
			setServiceConsumersToListView(MENU_ITEM_NO_LOCK);
			break;
		case MENU_ITEM_BATT_WARNING:
			setServiceConsumersToListView(MENU_ITEM_BATT_WARNING);
			break;
		case MENU_ITEM_GATE_LOCK:
			setServiceConsumersToListView(MENU_ITEM_GATE_LOCK);
			break;

		default:
			break;
		}
		if(mFilterDialog!=null){
			mFilterDialog.dismiss();
		}
	}
	/**
	 * MEMBER FUNCTION: setServiceConsumersToListView    
	 * 
	 * <pre/>
	 * @param menuID   	void
	 */
	private void setServiceConsumersToListView(int menuID) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = null;
		Vector<ServiceConsumer> serviceConsumers= null;
		switch (menuID) {
		case MENU_ITEM_ALL:
			serviceConsumers = mServiceConsumers;
			break;
		case MENU_ITEM_NO_LOCK:
			c = pis.getNumberOfPersonsWithoutLock(db);
			break;
		case MENU_ITEM_BATT_WARNING:
			c =pis.getPersonsWithBatteryWarning(db);
			break;
		case MENU_ITEM_GATE_LOCK:
			c =pis.getPersonsWithGateLock(db);
			break;
		default:
			break;
		}
		if(c!=null) {
			serviceConsumers = loadServiceConsumers(c);
		}
		if(serviceConsumers!=null && serviceConsumers.size()>0){
			// For "all" this sorts mServiceConsumers itself in place.
			Collections.sort(serviceConsumers, new SortBasedOnName());
			setAdapterToListview(serviceConsumers);
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	/**
	 * MEMBER FUNCTION: showPopupMenu    
	 * 
	 * <pre/>
	 * @param anchor   	void
	 */
	private void showPopupMenu(View anchor, Vector<LockFilterObject> list) {

		FilterArrayAdapter itemAdapter;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.list, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ListView listView = (ListView) rootView.findViewById(R.id.list);
		itemAdapter = new FilterArrayAdapter(getActivity(), R.layout.popum_menu_item, list);
		listView.setAdapter(itemAdapter);
		listView.setOnItemClickListener(this);

		mFilterDialog = new Dialog(getActivity());
		WindowManager.LayoutParams params = mFilterDialog.getWindow().getAttributes();

		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mFilterDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mFilterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mFilterDialog.setContentView(rootView);

		// setLayout takes pixels, so the width in dp differs between screen densities.
		mFilterDialog.getWindow().setLayout(650, params.height);

		int[] xy = calcPopupXY(rootView, anchor);

		mFilterDialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);

		// These coordinates are written into the attributes object fetched from the window above.
		params.x = xy[0];
		params.y = xy[1];
		mFilterDialog.setCanceledOnTouchOutside(true);

		mFilterDialog.show();

	}
	/**
	 * MEMBER FUNCTION: calcPopupXY    
	 * 
	 * <pre/>
	 * @param rootView
	 * @param anchor
	 * @return   	int[]
	 */
	private int[] calcPopupXY(View rootView, View anchor) {

		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		rootView.measure(w, h);

		int popupWidth = rootView.getMeasuredWidth();
		int popupHeight = rootView.getMeasuredHeight();

		Rect anchorRect = getViewAbsoluteLocation(anchor);

		//Calculate x and y.
		int x = anchorRect.left + (((anchorRect.right - anchorRect.left) / 2) - (popupWidth / 2));
		int y = anchorRect.top- (anchorRect.top - anchorRect.bottom)-
				popupHeight;

		return new int[]{x, y};
	}

	/**
	 * 
	 * <pre/>
	 * @param view
	 * @return Rect
	 */

	public static Rect getViewAbsoluteLocation(View view) {
		Rect rect;
		if ( view == null ) {
			rect = new Rect();
		}
		else {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			rect = new Rect();
			rect.left = location[0];
			rect.top = location[1];
			rect.right = rect.left + width;  
			rect.bottom = rect.top + height;
		}
		return rect;
	}

	/**
	 * MEMBER FUNCTION: loadServiceConsumers    
	 * 
	 * <pre/>
	 * @param c
	 * @return   	Vector<ServiceConsumer>
	 */
	private Vector<ServiceConsumer> loadServiceConsumers(Cursor c){
		Vector<ServiceConsumer> consumers = new Vector<ServiceConsumer>();

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		try {

			EventLog.add("Found " + c.getCount() + " persons");

			consumers = pis.getUsersAndLocks(c, db);

		} catch ( Exception e ) {
			EventLog.add("loadServiceConsumers:"+e.getMessage());
		} finally {

			if (c!=null){
				c.close();
			}

			DatabaseManager.getInstance().closeDatabase();
		}
		return consumers;
	}
	/**
	 * Builds the list for the performer role from the lock table: for every lock row it looks up
	 * the owning person by key id, attaches that person's locks and adds the person once.
	 * Duplicates are detected with Vector.contains, so they depend on ServiceConsumer's equals.
	 * Errors stop the scan, are logged, and whatever was collected so far is returned.
	 */
	private Vector<ServiceConsumer> loadServiceConsumersWithLocks(){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Vector<ServiceConsumer> consumers = new Vector<ServiceConsumer>();
		LockInfoStorage ls = new LockInfoStorage(getActivity());
		Cursor c = ls.getLockInfoAllLocks(db);
		try {

			EventLog.add("Found " + c.getCount() + " locks");

			if(c.getCount() >0) {
				c.moveToFirst();
				do{
					String personKeyId = LockInfoStorage.getCursorString(c, LockInfoTable.PERSON_KEY_ID);

					Cursor c2 = pis.getPersonInfoCursorByPersonKeyId(personKeyId, db);
					ServiceConsumer sc = PersonInfoStorage.getPersonInfoFromCursor(c2);
					c2.close();
					if(consumers!=null && !consumers.contains(sc)) {
						if (ApplicationState.isDebuggable() || sc != null) {
							getLocksForConsumer(sc);
							consumers.add(sc);
						}
					}
				}while(c.moveToNext());
			}
		} catch ( Exception e ) {
			EventLog.add("loadServiceConsumersWithLocks:"+e.getMessage());
		} finally {
			if (c!=null){
				c.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}

		return consumers;
	}
	/**
	 * MEMBER FUNCTION: getLocksForConsumer    
	 * 
	 * <pre/>
	 * @param consumer   	void
	 */
	private void getLocksForConsumer(ServiceConsumer consumer) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		LockInfoStorage lis = new LockInfoStorage(getActivity());
		Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(consumer.personKeyId, db);

		if(lockInfoCursor != null) {
			consumer.lockInfos = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
			lockInfoCursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	/**
	 * MEMBER FUNCTION: hasGateLock    
	 * 
	 * <pre/>
	 * @param consumer
	 * @return   	boolean
	 */
	private boolean hasGateLock(ServiceConsumer consumer) {
		boolean hasGate= false;
		if (consumer.lockInfos!=null){
			for (int i =0; i<consumer.lockInfos.size(); i++){
				if(consumer.lockInfos.get(i).deviceType ==  LockInfo.LOCK_TYPE_GATE){
					hasGate = true;
					break;
				}
			}
		}
		return hasGate;
	}
	/**
	 * MEMBER FUNCTION: hasMainLock    
	 * 
	 * <pre/>
	 * @param consumer
	 * @return   	boolean
	 */
	private boolean hasMainLock(ServiceConsumer consumer) {
		boolean hasMain= false;
		if (consumer.lockInfos!=null){
			for (int i =0; i<consumer.lockInfos.size(); i++){
				if(consumer.lockInfos.get(i).deviceType !=  LockInfo.LOCK_TYPE_GATE){
					hasMain = true;
					break;
				}
			}
		}
		return hasMain;
	}

	@Override
	public void onResume(){
		super.onResume();
		checkKeyValidityAndShowNotification();
	}

	/**
	 * Shows the short banner text; the matching dialog text is stored separately in
	 * mDialogMessage.
	 */
	private void showNotfication(String text){
		mNotficationText.setText(text);
		mLayout.setVisibility(View.VISIBLE);

	}
	private void checkKeyValidityAndShowNotification(){
		// Without this role neither the banner nor mDialogMessage is changed here.
		if(mSession.getSettings().isRoleSet(1, false)){
			TBDN tbdn = lis.getValidKeyPeriod();
			if(tbdn!=null) {
				int result = tbdn.isKeyValid(Calendar.getInstance().getTime());
				// Result 2 shows the start of the valid period and result 1 shows an expiry text;
				// any other result hides the banner. A missing key period is reported
				// separately.
				if(result== 2) {

					showNotfication(getString(R.string.keys_not_valid_yet)+" "+
							CalendarUtil.getFormattedTime(tbdn.startOfValidPeriod()));
					mDialogMessage = getString(R.string.keys_not_valid_yet)+" "+
					CalendarUtil.getFormattedTime(tbdn.startOfValidPeriod());
				}else if(result == 1) {
					showNotfication(getString(R.string.key_expired_label));
					mDialogMessage =getString(R.string.key_expired);
				}else {
					mLayout.setVisibility(View.GONE);
				}

			}else {
				showNotfication(getString(R.string.keys_missing));
				mDialogMessage =getString(R.string.keys_missing);
			}
		}
	}
	private void showDialog(String text) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(text)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Draws filter popup rows from LockFilterObject entries, reusing recycled rows through
	 * ViewHolder.
	 */
	private class FilterArrayAdapter extends ArrayAdapter<LockFilterObject> {

		private Vector<LockFilterObject> items;


		public FilterArrayAdapter(Context context, int textViewResourceId, Vector<LockFilterObject> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
		}

		@Override
		public int getCount() {
			return items.size();	
		}

		public LockFilterObject getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;            

			if(convertView == null) {
				holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.popum_menu_item, null);

				holder.text = (TextView)convertView.findViewById(R.id.itemtext);
				holder.icon = (ImageView)convertView.findViewById(R.id.statusicon);
				holder.number = (TextView)convertView.findViewById(R.id.itemnumber);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			LockFilterObject object = items.get(position);

			if (object != null) {
				if (holder.text != null) {
					holder.text.setText(object.mText);
					// INVISIBLE keeps the icon's and count's space in the row, unlike GONE.
					if(object.mDrawable ==0){
						holder.icon.setVisibility(View.INVISIBLE);
					}else {
						holder.icon.setImageResource(object.mDrawable);
						holder.icon.setVisibility(View.VISIBLE);
					}
					if(object.mNumber == 0 ){
						holder.number.setVisibility(View.INVISIBLE);
					}else {
						holder.number.setText(Integer.toString(object.mNumber));
						holder.number.setVisibility(View.VISIBLE);
					}
				}
			}

			return convertView;
		}
	}
	/**
	 * One popup row: the filter id, an icon resource (0 means none), its label and its person
	 * count (0 hides the number).
	 */
	private class LockFilterObject {
		int mMenuItem;
		int mDrawable;
		String mText;
		int mNumber;

		public LockFilterObject(int menuItem, int drawable, String text, int number){
			mMenuItem = menuItem;
			mDrawable = drawable;
			mText = text;
			mNumber = number;
		}
	}

	/**
	 * Draws itemsSection, which mixes letter headers and consumers, inflating a separate layout
	 * for each kind. The holder fields keep only the most recently created holder of each kind. A
	 * recycled view is reused only when its tag is that same holder object; otherwise a new row is
	 * inflated.
	 */
	private class LockArrayAdapter extends ArrayAdapter<Item>{

		private Vector<Item> items;
		private Item objItem;


		private LayoutInflater vi;
		ViewHolderName holderName;
		ViewHolderSectionName holderSection;

		public LockArrayAdapter(Context context, int textViewResourceId, Vector<Item> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			objItem = items.get(position);

			if(objItem.isSectionItem())
			{
				ItemsSections si = (ItemsSections)objItem;

				if(convertView != null && convertView.getTag().equals(holderSection))
				{
					holderSection = (ViewHolderSectionName) convertView.getTag();
				}
				else
				{
					convertView = vi.inflate(R.layout.new_alphabet_separator, null);
					holderSection = new ViewHolderSectionName();
					convertView.setTag(holderSection);
				}

				// The header TextView is looked up on every call, including reuse, so the holder
				// stays valid either way.
				holderSection.section = (TextView) convertView.findViewById(R.id.alphabet_letter);

				holderSection.section.setText(String.valueOf(si.getSectionLetter()));
			}

			else
			{
				ServiceConsumer ei = (ServiceConsumer)objItem;
				if(convertView != null && convertView.getTag().equals(holderName))
				{
					holderName = (ViewHolderName) convertView.getTag();
				}
				else
				{
					convertView = vi.inflate(R.layout.list_item_lockonly, null);
					holderName = new ViewHolderName();

					holderName.name = (TextView) convertView.findViewById(R.id.title);
					holderName.address = (TextView) convertView.findViewById(R.id.subtitle);
					holderName.gateIcon = (ImageView) convertView.findViewById(R.id.gateimage);
					holderName.lockIcon = (ImageView) convertView.findViewById(R.id.lockimage);
					convertView.setTag(holderName);
				}

				if(holderName.name != null) {
					holderName.name.setText(ei.getName());
				}
				if(holderName.address != null){
					holderName.address.setText(ei.address);
				}
				// Icon placement is reset on every bind because rows are recycled. With both lock
				// kinds, the lock icon sits at the top with an 8 dp margin and the gate icon below
				// it. With one kind, that icon is centred vertically, and addRule with 0 clears
				// the rule the other case set.
				if(mSession.getSettings().isLockModeEnabled()) {
					if (hasGateLock(ei) && hasMainLock(ei)) {

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holderName.gateIcon.getLayoutParams();
						params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
						params.addRule(RelativeLayout.BELOW, holderName.lockIcon.getId());
						holderName.gateIcon.setLayoutParams(params);
						holderName.gateIcon.setVisibility(View.VISIBLE);
						params = (RelativeLayout.LayoutParams)holderName.lockIcon.getLayoutParams();
						params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.setMargins(0, dpToPx(8), 0, 0);
						holderName.lockIcon.setLayoutParams(params);
						holderName.lockIcon.setVisibility(View.VISIBLE);

					}else if (hasGateLock(ei)){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holderName.gateIcon.getLayoutParams();
						params.addRule(RelativeLayout.BELOW, 0);
						params.addRule(RelativeLayout.CENTER_VERTICAL);
						holderName.gateIcon.setLayoutParams(params);
						holderName.gateIcon.setVisibility(View.VISIBLE);
						holderName.lockIcon.setVisibility(View.GONE);

					}else if(hasMainLock(ei)){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holderName.lockIcon.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
						params.topMargin = 0;
						params.addRule(RelativeLayout.CENTER_VERTICAL);
						holderName.lockIcon.setLayoutParams(params);
						holderName.lockIcon.setVisibility(View.VISIBLE);
						holderName.gateIcon.setVisibility(View.GONE);

					}else {
						holderName.lockIcon.setVisibility(View.GONE);
						holderName.gateIcon.setVisibility(View.GONE);
					}
				}else{
					holderName.lockIcon.setVisibility(View.GONE);
					holderName.gateIcon.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

	}
	/**
	 * Orders consumers by last name, ignoring case, then by first name, with a null first name
	 * placed first; for example "berg, Anna" comes before "Berg, Erik". If either consumer or
	 * either last name is null the pair compares as equal.
	 */
	private class SortBasedOnName implements Comparator<ServiceConsumer>{

		@Override
		public int compare(ServiceConsumer lhs, ServiceConsumer rhs) {
			int value = 0;

			if(lhs!=null && rhs!=null){
				if(lhs.lastName!=null && rhs.lastName!=null){
					value = lhs.lastName.compareToIgnoreCase(rhs.lastName);
					if(value==0){
						value = lhs.firstName == null ? (rhs.firstName == null ? 0 : -1)
								: (rhs.firstName == null ? 1 : lhs.firstName.compareToIgnoreCase(rhs.firstName));
					}
				}
			}
			return value;
		}
	}
	private static class ViewHolderSectionName
	{
		public TextView section;
	}
	private static class ViewHolderName 
	{
		public TextView name;
		public TextView address;
		public ImageView lockIcon;
		public ImageView gateIcon;
	}
	/**
	 * Loads the consumer list off the UI thread. The installer role gets every stored person
	 * through loadServiceConsumers, and the performer role gets only persons owning a lock. Any
	 * other role gets an empty list, and the installer check wins when both roles are set.
	 */
	private class GetServiceConsumers extends AsyncTask<Void, Void, Vector<ServiceConsumer>> {

		@Override
		protected Vector<ServiceConsumer> doInBackground(Void... params) {
			Vector<ServiceConsumer>  c = null;
			if(mSession.getSettings().isRoleSet(SessionSettings.BITMASK_ROLE_LOCK_INSTALLER, false)){
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

				Cursor c2 = pis.getAllPersonInfo(db);
				c = loadServiceConsumers(c2);
				DatabaseManager.getInstance().closeDatabase();
			}else if(mSession.getSettings().isRoleSet(SessionSettings.BITMASK_ROLE_PERFORMER, false)){
				c = loadServiceConsumersWithLocks();
			}else{
				c = new Vector<ServiceConsumer>();
			}
			return c;
		}

		@Override
		protected void onPostExecute(Vector<ServiceConsumer> c) {
			// The fragment may have left its activity while loading; then nothing is shown.
			if (getActivity() == null) {
				return;
			}
			if(c!=null && c.size()>0) {
				Collections.sort(c, new SortBasedOnName());
			}
			// The list is displayed before being cached. An empty result is cached too, so the
			// next onCreateView loads again.
			setAdapterToListview(c);
			mServiceConsumers = c;
		}
	}
}
