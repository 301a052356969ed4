/*
 * Runs Bluetooth scans for locks and tags on background threads and reports the results through
 * callbacks. Each public search method tests the Bluetooth LE system feature and picks a private
 * variant built on either AndroidBluetoothLockSearcherAndBle or AndroidBluetoothLockSearcher.
 * Every variant starts a minimum-priority thread that prepares a Looper, starts a search with the
 * argument 15000 and an anonymous listener, and then runs the Looper until that listener quits it
 * on completion or failure. Lock listeners filter devices by address prefix and collect either
 * LockInfo objects or Visit objects resolved through the local database and the session's planned
 * activities. Tag listeners store the last matching address and battery status in instance fields,
 * which getBTAddress and getBTBatteryStatus return.
 */
package se.jalrizo.mobile.lock;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Vector;

import se.jalrizo.mobile.commonlock.LockSearcher;
import se.jalrizo.mobile.lock.bt.AndroidBluetoothLockSearcher;
import se.jalrizo.mobile.lock.bt.AndroidBluetoothLockSearcherAndBle;
import se.jalrizo.mobile.lock.bt.BluetoothDeviceInfo;
import se.jalrizo.mobile.lock.util.Log;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.PersonnelActivity;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.VisitStorage;
import se.dravavia.tesmobile.visit.Visit;

/**
 * The only state kept across searches is the two tag fields; each result list lives inside its own
 * anonymous listener, so every search call starts with an empty list.
 */
public class SttLockSearcher
{
	/**
	 * Written by the tag listeners with the colons removed and the letters lowercased; it stays
	 * null until a tag is found, and each later match overwrites it.
	 */
	private String mBTdeviceAddress = null;
	/**
	 * Holds the battery string the searcher reported with the latest matching tag, or null before
	 * any match.
	 */
	private String mBTdeviceBatteryStatus = null;
	/**
	 * Lock listeners compare the upper-cased device address against this prefix and LOCK_ID; a
	 * device that matches either one is treated as a lock.
	 */
	private String BT_TAG = "00:02:5B";
	/**
	 * The filtered searchLocks listeners keep only locks whose address starts with this prefix,
	 * even though BT_TAG addresses pass their first check.
	 */
	private String LOCK_ID = "18:E2:88";
	

	// Uses the BLE-capable searcher when the phone supports Bluetooth LE.
	public void searchForLocksWithoutVisits(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback)
	{

		// The test runs on the caller's thread, and both branches return as soon as the worker
		// thread is started, so results arrive only through the callback.
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
             searhlockwithoutvisitAndBle(context,lockSearchCallback);

		}
		else
		{
			searhlockwithoutvisit(context,lockSearchCallback);
		}


	}

	/**
	 * Collects every distinct lock-prefixed address seen during one search into LockInfo objects
	 * that carry only the address and the device type.
	 */
	private void searhlockwithoutvisitAndBle(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback) {
		Thread t = new Thread( new Runnable()
		{
			public void run()
			{
				// Looper.prepare gives the worker thread its own message queue, and Looper.loop at
				// the end blocks the thread until a listener calls quit, so the thread lives for
				// the whole search.
				Looper.prepare();
				try
				{
					AndroidBluetoothLockSearcherAndBle bts = new AndroidBluetoothLockSearcherAndBle(context, new LockSearcher.LockSearchEventListener()
					{
						Vector<LockInfo> lockList = new Vector<LockInfo>();

						public void onLockFound(BluetoothDeviceInfo btInfo)
						{
							String btAddress = btInfo.getAddress().toUpperCase();
							int devicetype       = btInfo.getLockType();
							// Comparing the upper-cased address against the upper-case constants
							// makes the prefix test independent of the case the searcher reports.
							if(btAddress.startsWith(BT_TAG) || btAddress.startsWith(LOCK_ID))
							{
								EventLog.add("Found lock: " + btAddress);
								// Only the address and the device type are set; the other string
								// fields are empty and the last argument is -1.
								LockInfo currentLock = new LockInfo(btAddress, "", "",devicetype,"",-1);
								boolean found = false;
								// A linear scan by address, so a lock reported several times
								// during one search appears only once in the list.
								for(LockInfo li:lockList)
								{
									if(li.address.equals(currentLock.address))
									{
										found = true;
										break;
									}
								}
								if(!found)
								{
									lockList.add(currentLock);
								}
							}
							else
							{
								EventLog.add("Found another device: " + btAddress);
							}
						}

						// Hands the collected list to the caller and then quits this thread's
						// Looper, which lets Looper.loop return and the thread end.
						public void onSearchCompleted()
						{
							Log.debug("OnSearchCompleted()");
							lockSearchCallback.onSearchFinished(lockList);
							Looper.myLooper().quit();
						}

						// The error code is only logged; the caller's onSearchFailed receives no
						// details.
						@Override
						public void onSearchFailed(final int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();

						}

						public void onLogEvent(String logEvent)
						{
							Log.debug(logEvent);
						}
					});
					bts.searchForLocks(15000);
				}
				catch (Exception e)
				{
					// If constructing or starting the searcher throws, the exception is only
					// printed and no callback is called from this path.
					e.printStackTrace();
				}


				Looper.loop();
			}

		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Same flow as searhlockwithoutvisitAndBle, built on the searcher for devices without
	 * Bluetooth LE.
	 */
	private void searhlockwithoutvisit(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback) {
		Thread t = new Thread( new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				try
				{
					AndroidBluetoothLockSearcher bts = new AndroidBluetoothLockSearcher(context, new LockSearcher.LockSearchEventListener() {
						Vector<LockInfo> lockList = new Vector<LockInfo>();

						public void onLockFound(BluetoothDeviceInfo btInfo) {
							String btAddress = btInfo.getAddress().toUpperCase();
							int devicetype = btInfo.getLockType();
							if (btAddress.startsWith(BT_TAG) || btAddress.startsWith(LOCK_ID)) {
								EventLog.add("Found lock: " + btAddress);
								LockInfo currentLock = new LockInfo(btAddress, "", "", devicetype, "", -1);
								boolean found = false;
								for (LockInfo li : lockList) {
									if (li.address.equals(currentLock.address)) {
										found = true;
										break;
									}
								}
								if (!found) {
									lockList.add(currentLock);
								}
							} else {
								EventLog.add("Found another device: " + btAddress);
							}
						}

						public void onSearchCompleted() {
							Log.debug("OnSearchCompleted()");
							lockSearchCallback.onSearchFinished(lockList);
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(final int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();

						}

						public void onLogEvent(String logEvent) {
							Log.debug(logEvent);
						}
					});
					bts.searchForLocks(15000);
				} catch (Exception e) {
					e.printStackTrace();
				}


				Looper.loop();
			}

		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}


	/**
	 * Resolves the found locks to Visit objects through the lock table and the session's planned
	 * activities, instead of returning bare LockInfo objects.
	 */
	public void searchForLocks(final Context context, final LockSearchCallback lockSearchCallback, final Session session)
	{

		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
             searchlocksWithBle(context,lockSearchCallback,session);

		}
		else
		{
			searchlocks(context,lockSearchCallback,session);
		}




	}

	/**
	 * Maps a found lock to the visits of its consumer. A lock found in the database leads to its
	 * ServiceConsumer, and an unknown lock is matched against the consumers of the planned visits.
	 * The result list is filled only while it is empty, so once it holds a visit, later locks add
	 * nothing.
	 */
	private void searchlocksWithBle(final Context context, final LockSearchCallback lockSearchCallback, final Session session) {
		Thread t = new Thread( new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				try
				{
					EventLog.add("Inside searchForLocks Thread");
					// One VisitStorage is created per search and shared by every onLockFound call
					// of this listener.
					final VisitStorage vs = new VisitStorage(context);
					AndroidBluetoothLockSearcherAndBle btSearch = new AndroidBluetoothLockSearcherAndBle(context, new LockSearcher.LockSearchEventListener()
					{
						// Because additions happen only while the list is empty, the caller
						// receives the visits of the first lock that resolves to a consumer.
						Vector<Visit> visitsWithLockInfo = new Vector<Visit>();

						public void onLockFound(BluetoothDeviceInfo btInfo)
						{
							String btAddress = btInfo.getAddress().toUpperCase();

							if(btAddress.startsWith(BT_TAG) || btAddress.startsWith(LOCK_ID))
							{
								EventLog.add("Found lock: " + btAddress);

								LockInfo li = null;
								// The handle is opened for each lock-prefixed device and serves
								// both the lock lookup and the visits query below.
								SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
								try {
									EventLog.add("Trying to find lock in db");
									LockInfoStorage lis = new LockInfoStorage(context);
									// A null result or an exception during the lookup leaves li
									// null, and control moves to the planned-activities branch.
									Cursor lockCur = lis.getLockInfoByAddress(btAddress, db);
									li = LockInfoStorage.getLockInfoFromCursor(lockCur);
								} catch (Exception e) {
									EventLog.add("Error while trying to retrieve lock: " + e.getMessage());
									EventLog.add("Stacktrace: " + e.getStackTrace());
								}
								if (li==null)
								{
									EventLog.add("No lock found in db");
									try {
									// Fallback path: walks the session's planned activities, keeps
									// only Visit instances whose consumer has lock infos, and
									// compares each of those lock addresses with the found one.
									Vector<PersonnelActivity> pAs = session.getVisitHandler().getPlannedActivities();
										if(pAs!=null && pAs.size() > 0)
										{
											for(PersonnelActivity pa : pAs)
											{
												if(pa instanceof Visit)
												{
													Visit v1 = (Visit) pa;
													if(v1.consumer!=null && v1.consumer.lockInfos!=null)
													{
														int size = v1.consumer.lockInfos.size();
														if(v1.consumer.lockInfos.size() > 0)
														{
															for (int i=0; i<size;i++)
															{
																// equals is an exact comparison, so a stored address
																// written in lower case never matches the
																// upper-cased found address. On a match, the
																// consumer's stored visits are loaded if the list is
																// empty, and the planned visit itself is used if the
																// database has none.
																if(v1.consumer.lockInfos.get(i).address.equals(btAddress))
																{
																	if(visitsWithLockInfo.isEmpty())
																	{
																		visitsWithLockInfo.addAll(vs.getVisitsForConsumer(v1.consumer,db));
																	}
																	if (visitsWithLockInfo.isEmpty()) {
																		visitsWithLockInfo.addElement(v1);
																		EventLog.add("Adding visit with consumer");
																	}
																	// Stops at the first matching planned visit; the
																	// remaining activities are not examined.
																	return;
																}
															}
														}
													}
												}
											}
										}

									} catch (Exception e) {
									}
								}
								else
								{
									ServiceConsumer sc = null;
									try
									{
										// Failures are logged and then handled the same way as a
										// lock with no consumer.
										sc = li.getPerson(context);
									}
									catch (Exception e)
									{
										EventLog.add("Error while trying to retrieve Consumer for Lock: " + e.getMessage());
										EventLog.add("Stacktrace: " + e.getStackTrace());
									}
									if(sc != null)
									{
										sc.addLock(li);
										// This placeholder visit, holding only its consumer, is
										// used only when the database returns no visits for that
										// consumer.
										Visit v = new Visit();
										v.consumer = sc;
										if(visitsWithLockInfo.isEmpty())
										{
											visitsWithLockInfo.addAll(vs.getVisitsForConsumer(sc,db));
										}
                                         // When stored visits were loaded, nothing more is added;
                                         // otherwise the placeholder becomes the single result.
                                         if (!visitsWithLockInfo.isEmpty()) {

										} else {
											visitsWithLockInfo.addElement(v);
											EventLog.add("Adding visit with consumer");
										}
									}
									else
									{
										EventLog.add("No consumer for this lock found");
									}


									DatabaseManager.getInstance().closeDatabase();
								}
							}
							else
							{
								EventLog.add("Found another device: " + btAddress);
							}
						}

						public void onSearchCompleted()
						{
							Log.debug( "OnSearchCompleted()");
							// The list may be empty if no lock resolved to a consumer; the Looper
							// is quit after the caller has been notified.
							lockSearchCallback.onSearchFinished(visitsWithLockInfo);
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(final int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();

						}

						public void onLogEvent(String logEvent)
						{
							Log.debug(logEvent);
						}
					});
					btSearch.searchForLocks(15000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}


				Looper.loop();
			}

		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * The same lock-to-visit resolution as searchlocksWithBle, built on the searcher for devices
	 * without Bluetooth LE.
	 */
	private void searchlocks(final Context context, final LockSearchCallback lockSearchCallback, final Session session) {

		Thread t = new Thread( new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				try
				{
					EventLog.add("Inside searchForLocks Thread");
					final VisitStorage vs = new VisitStorage(context);
					AndroidBluetoothLockSearcher btSearch = new AndroidBluetoothLockSearcher(context, new LockSearcher.LockSearchEventListener()
					{
						Vector<Visit> visitsWithLockInfo = new Vector<Visit>();

						public void onLockFound(BluetoothDeviceInfo btInfo)
						{
							String btAddress = btInfo.getAddress().toUpperCase();

							if(btAddress.startsWith(BT_TAG) || btAddress.startsWith(LOCK_ID))
							{
								// Here the database is opened before the found lock is logged, and
								// the handle is shared by the lookup and the visits query.
								SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
								EventLog.add("Found lock: " + btAddress);

								LockInfo li = null;
								try {
									EventLog.add("Trying to find lock in db");
									LockInfoStorage lis = new LockInfoStorage(context);
									Cursor lockCur = lis.getLockInfoByAddress(btAddress, db);
									li = LockInfoStorage.getLockInfoFromCursor(lockCur);
								} catch (Exception e) {
									EventLog.add("Error while trying to retrieve lock: " + e.getMessage());
									EventLog.add("Stacktrace: " + e.getStackTrace());
								}
								if (li==null)
								{
									EventLog.add("No lock found in db");
									try {
										Vector<PersonnelActivity> pAs = session.getVisitHandler().getPlannedActivities();
										if(pAs!=null && pAs.size() > 0)
										{
											for(PersonnelActivity pa : pAs)
											{
												if(pa instanceof Visit)
												{
													Visit v1 = (Visit) pa;
													if(v1.consumer!=null && v1.consumer.lockInfos!=null)
													{
														int size = v1.consumer.lockInfos.size();
														if(v1.consumer.lockInfos.size() > 0)
														{
															for (int i=0; i<size;i++)
															{
																if(v1.consumer.lockInfos.get(i).address.equals(btAddress))
																{
																	if(visitsWithLockInfo.isEmpty())
																	{
																		visitsWithLockInfo.addAll(vs.getVisitsForConsumer(v1.consumer,db));
																	}
																	if (visitsWithLockInfo.isEmpty()) {
																		visitsWithLockInfo.addElement(v1);
																		EventLog.add("Adding visit with consumer");
																	}
																	return;
																}
															}
														}
													}
												}
											}
										}

									} catch (Exception e) {
									}
								}
								else
								{

									ServiceConsumer sc = null;
									try
									{
										sc = li.getPerson(context);
									}
									catch (Exception e)
									{
										EventLog.add("Error while trying to retrieve Consumer for Lock: " + e.getMessage());
										EventLog.add("Stacktrace: " + e.getStackTrace());
									}
									if(sc != null)
									{
										sc.addLock(li);
										Visit v = new Visit();
										v.consumer = sc;
										if(visitsWithLockInfo.isEmpty())
										{
											visitsWithLockInfo.addAll(vs.getVisitsForConsumer(sc,db));
										}
										if (!visitsWithLockInfo.isEmpty()) {

										} else {
											visitsWithLockInfo.addElement(v);
											EventLog.add("Adding visit with consumer");
										}
									}
									else
									{
										EventLog.add("No consumer for this lock found");
									}


									DatabaseManager.getInstance().closeDatabase();
								}
							}
							else
							{
								EventLog.add("Found another device: " + btAddress);
							}
						}

						public void onSearchCompleted()
						{
							Log.debug( "OnSearchCompleted()");
							lockSearchCallback.onSearchFinished(visitsWithLockInfo);
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(final int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();

						}

						public void onLogEvent(String logEvent)
						{
							Log.debug(logEvent);
						}
					});
					btSearch.searchForLocks(15000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}


				Looper.loop();
			}

		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();

	}

	/**
	 * Looks for a device whose address starts with a third prefix and records it in the instance
	 * fields; the callback receives the listener's visit list, which no tag listener ever fills.
	 */
	public void searchForTag(final Context context, final LockSearchCallback lockSearchCallback,final  Session session)
	{

		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
             searchTagWithBle(context,lockSearchCallback);

		}
		else
		{
			searchTag(context,lockSearchCallback);
		}


	}

	/**
	 * Tag search for devices without Bluetooth LE; the found tag reaches the caller only through
	 * getBTAddress and getBTBatteryStatus.
	 */
	private void searchTag(final Context context, final LockSearchCallback lockSearchCallback) {
		Thread t = new Thread( new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				try
				{
					EventLog.add("Inside searchForLocks Thread");


					AndroidBluetoothLockSearcher btSearch = new AndroidBluetoothLockSearcher(context, new LockSearcher.LockSearchEventListener()
					{
						Vector<Visit> visitsWithLockInfo = new Vector<Visit>();

						public void onLockFound(BluetoothDeviceInfo btInfo)
						{
							// Unlike the lock listeners, this one does not upper-case the address
							// before the prefix test, so the match depends on the case the
							// searcher reports.
							String btAddress = btInfo.getAddress();

							if (btAddress.startsWith("00:A0:96")) {
								// Example: 00:A0:96:12:34:AB becomes 00A0961234AB followed by five
								// '\0' characters; trim removes them and the result is
								// 00a0961234ab.
								mBTdeviceAddress = getTrimmedAddress(btAddress).trim().toLowerCase();
								// Each match overwrites both fields, so when several tags are seen
								// the fields describe the last one.
								mBTdeviceBatteryStatus = btInfo.getBatterySatus();
							} else {
								EventLog.add("Found another device: " + btAddress);
							}
						}

						public void onSearchCompleted()
						{
							Log.debug( "OnSearchCompleted()");
							lockSearchCallback.onSearchFinished(visitsWithLockInfo);
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(final int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();


						}

						public void onLogEvent(String logEvent)
						{
							Log.debug(logEvent);
						}
					});
					btSearch.searchForLocks(15000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}


				Looper.loop();
			}

		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();

	}


	/**
	 * The Bluetooth LE counterpart of searchTag, with the same listener logic.
	 */
	private void searchTagWithBle(final Context context, final LockSearchCallback lockSearchCallback) {
		Thread t = new Thread( new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				try
				{
					EventLog.add("Inside searchForLocks Thread");


					AndroidBluetoothLockSearcherAndBle btSearch = new AndroidBluetoothLockSearcherAndBle(context, new LockSearcher.LockSearchEventListener()
					{
						Vector<Visit> visitsWithLockInfo = new Vector<Visit>();

						public void onLockFound(BluetoothDeviceInfo btInfo)
						{
							String btAddress = btInfo.getAddress();

							if(btAddress.startsWith("00:A0:96"))
							{
								mBTdeviceAddress = getTrimmedAddress(btAddress).trim().toLowerCase();
								mBTdeviceBatteryStatus = btInfo.getBatterySatus();
							}
							else
							{
								EventLog.add("Found another device: " + btAddress);
							}
						}

						public void onSearchCompleted()
						{
							Log.debug( "OnSearchCompleted()");
							lockSearchCallback.onSearchFinished(visitsWithLockInfo);
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(final int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();


						}

						public void onLogEvent(String logEvent)
						{
							Log.debug(logEvent);
						}
					});
					btSearch.searchForLocks(15000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}


				Looper.loop();
			}

		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();

	}
	/**
	 * Returns null until a tag search has matched a device; otherwise lower-case hex without
	 * separators.
	 */
	public String getBTAddress()
	{
		return mBTdeviceAddress != null ? mBTdeviceAddress.toLowerCase():mBTdeviceAddress;
	}
	
	/**
	 * Null until a tag has matched; otherwise the raw string the searcher reported for the latest
	 * tag.
	 */
	public String getBTBatteryStatus()
	{
		return mBTdeviceBatteryStatus;
	}
	
	// Drops the ':' separators; the unused tail of the buffer is left as '\0' characters.
	private String getTrimmedAddress(String addr)
	{
		StringBuffer r = new StringBuffer(addr.length());
		r.setLength(addr.length());
		int current = 0;
		for (int i = 0; i < addr.length(); i ++) {
			char cur = addr.charAt(i);
			if (cur == ':') continue;
			// current falls behind i by the number of colons skipped, so each kept character moves
			// left; for example AB:CD gives ABCD followed by one '\0'.
			r.setCharAt(current ++, cur);
		}
		// The result is as long as the input, and the tag listeners trim it, which removes the
		// trailing '\0' characters because trim strips every character up to a space.
		return r.toString();
	}

	/**
	 * onSearchFinished receives the listener's own Vector of visits; onSearchFailed carries no
	 * error code.
	 */
	public interface LockSearchCallback
	{
		void onSearchFinished(Vector<Visit> visitsWithLockInfo);

		void onSearchFailed();
	}

	/**
	 * Used both by the plain lock scan and by the filtered searchLocks; the list holds LockInfo
	 * objects rather than visits.
	 */
	public interface LockSearchWithoutVisitsCallback
	{
		void onSearchFinished(Vector<LockInfo> visitsWithLockInfo);

		void onSearchFailed();
	}


	

	// Searches only for the given locks among the found devices.
	public void searchLocks(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback,final Vector<LockInfo> lockInfos)
	{

		// lockInfos is the caller's list of expected locks, read on the worker thread while the
		// search runs.
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			searchlocksWithBle(context,lockSearchCallback,lockInfos);

		}
		else
		{
			searchlocks(context,lockSearchCallback,lockInfos);
		}




	}

	/**
	 * Keeps only devices that appear in lockInfos by exact address and whose address starts with
	 * LOCK_ID; the caller's own LockInfo instances are returned, not new ones.
	 */
	private void searchlocksWithBle(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback,final Vector<LockInfo> lockInfos) {
		Thread t = new Thread( new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				try
				{
					AndroidBluetoothLockSearcherAndBle bts = new AndroidBluetoothLockSearcherAndBle(context, new LockSearcher.LockSearchEventListener()
					{
						Vector<LockInfo> lockList = new Vector<LockInfo>();
						// The default adapter is fetched once per listener and is used to cancel
						// discovery when an expected lock is seen.
						BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

						public void onLockFound(BluetoothDeviceInfo btInfo)
						{
							String btAddress = btInfo.getAddress().toUpperCase();

							LockInfo currentLock=null;
							if(btAddress.startsWith(BT_TAG) || btAddress.startsWith(LOCK_ID))
							{
								if(lockInfos !=null && lockInfos.size()>0) {
									for (int j = 0; j < lockInfos.size(); j++) {
										// On the first expected lock that matches, cancelDiscovery
										// is called before the lock is recorded, and the loop
										// stops.
										if (lockInfos.elementAt(j).address.equals(btAddress)) {
											btAdapter.cancelDiscovery();

											currentLock=lockInfos.elementAt(j);

											break;
										}
									}

								}
								// Checked in order: not already listed, non-null, non-empty
								// address, LOCK_ID prefix. Example: an expected lock whose address
								// starts with BT_TAG passes the outer prefix test but is never
								// added here.
								if(!lockList.contains(currentLock)&&currentLock!=null&&!TextUtils.isEmpty(currentLock.address)&& currentLock.address.startsWith(LOCK_ID)) {

									lockList.add(currentLock);

								}


							}
							else
							{
								EventLog.add("Found another device: " + btAddress);
							}
						}

						public void onSearchCompleted()
						{
							Log.debug("OnSearchCompleted()");
							EventLog.add("locklist size ="+lockList.size());
							// Logs each kept lock with its index before handing the list over.
							for(int i=0;i<lockList.size();i++){
								EventLog.add("lock afssf is "+i+String.valueOf(lockList.elementAt(i)));
							}
							lockSearchCallback.onSearchFinished(lockList);
							// Clearing happens after the callback returns, and it empties the same
							// Vector the caller received, so a caller that keeps the list must
							// copy it inside onSearchFinished.
							lockList.removeAllElements();
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(final int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();

						}

						public void onLogEvent(String logEvent)
						{
							Log.debug(logEvent);
						}
					});
					bts.searchForLocks(15000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}


				Looper.loop();
			}

		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();

	}



	/**
	 * The counterpart of the filtered Bluetooth LE search for devices without Bluetooth LE, with
	 * the same matching and clearing rules.
	 */
	private void searchlocks(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback, final Vector<LockInfo> lockInfos) {
		Thread t = new Thread( new Runnable()
		{
			public void run()
			{
				Looper.prepare();
				try
				{
					AndroidBluetoothLockSearcher bts = new AndroidBluetoothLockSearcher(context, new LockSearcher.LockSearchEventListener()
					{
						Vector<LockInfo> lockList = new Vector<LockInfo>();

						BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

						public void onLockFound(BluetoothDeviceInfo btInfo)
						{
							String btAddress = btInfo.getAddress().toUpperCase();

							LockInfo currentLock=null;
							if(btAddress.startsWith(BT_TAG) || btAddress.startsWith(LOCK_ID))
							{
								if(lockInfos !=null && lockInfos.size()>0) {
									for (int j = 0; j < lockInfos.size(); j++) {
										if (lockInfos.elementAt(j).address.equals(btAddress)) {

											btAdapter.cancelDiscovery();
											currentLock = lockInfos.elementAt(j);
											break;
										}
									}
								}
								if(!lockList.contains(currentLock)&&currentLock!=null&&!TextUtils.isEmpty(currentLock.address)&& currentLock.address.startsWith(LOCK_ID)) {
									lockList.add(currentLock);
								}




							}
							else
							{
								EventLog.add("Found another device: " + btAddress);

							}
						}

						public void onSearchCompleted()
						{
							Log.debug("OnSearchCompleted()");
							EventLog.add("locklist size ="+lockList.size());
							for(int i=0;i<lockList.size();i++){
								EventLog.add("lock afssf is "+i+String.valueOf(lockList.elementAt(i)));
							}
							lockSearchCallback.onSearchFinished(lockList);
							lockList.removeAllElements();
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(final int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();

						}

						public void onLogEvent(String logEvent)
						{
							Log.debug(logEvent);
						}
					});
					bts.searchForLocks(15000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				Looper.loop();
			}

		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}



}
