/*
 * Keeps the login state of a phone client that talks to a primary and an optional secondary Dm80
 * server. Login sends an authentication request and then a LoginRequest to the primary. On
 * rejection or timeout it tries the secondary, and the first accepted response is copied into
 * SessionSettings. Which servers are logged in is kept in static flags and mirrored to the login
 * preferences file, so reconnectSession can restore them after a restart. The class also schedules
 * and cancels the repeating AlarmManager intents, restores visits from SQLite, handles RFID
 * registration and forwards alarm counts to observers.
 */
package se.dravavia.tesmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Vector;

import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.SttLoginHelper;
import se.dravavia.tesmobile.activity.LockUserInfo;
import se.dravavia.tesmobile.activity.VersionLoader;
import se.dravavia.tesmobile.alarm.Alarm;
import se.dravavia.tesmobile.alarm.AlarmController;
import se.dravavia.tesmobile.alarm.AlarmListFragment;
import se.dravavia.tesmobile.alarm.AlarmMonitor;
import se.dravavia.tesmobile.alarm.NewAlarmUi;
import se.dravavia.tesmobile.data.Department;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.LoginResponse;
import se.dravavia.tesmobile.data.NoteInfo;
import se.dravavia.tesmobile.data.PersonnelActivity;
import se.dravavia.tesmobile.data.PhoneSettings;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.data.SessionSettings;
import se.dravavia.tesmobile.data.User;
import se.dravavia.tesmobile.dm80.AuthRequiredRequest;
import se.dravavia.tesmobile.dm80.Dm80Client;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator;
import se.dravavia.tesmobile.dm80.Dm80RequestQueue;
import se.dravavia.tesmobile.dm80.Dm80Settings;
import se.dravavia.tesmobile.dm80.ListRequest;
import se.dravavia.tesmobile.dm80.LoginRequest;
import se.dravavia.tesmobile.dm80.LogoutPost;
import se.dravavia.tesmobile.dm80.RegisterRFIDPost;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.log.LogHandler;
import se.dravavia.tesmobile.storage.AlarmInfoStorage;
import se.dravavia.tesmobile.storage.CommonVisitStorage;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.LoggedInUser;
import se.dravavia.tesmobile.storage.PersonInfoStorage;
import se.dravavia.tesmobile.storage.RfidMessageStatus;
import se.dravavia.tesmobile.storage.SettingsStorage;
import se.dravavia.tesmobile.storage.VisitStorage;
import se.dravavia.tesmobile.storage.schema.VisitInfoTable;
import se.dravavia.tesmobile.util.RsaCipher;
import se.dravavia.tesmobile.util.SoundUtil;
import se.dravavia.tesmobile.visit.CommonVisit;
import se.dravavia.tesmobile.visit.Visit;
import se.dravavia.tesmobile.visit.VisitController;

/**
 * One instance owns the communicator, cipher, alarm controller and visit controller, while the
 * login, lock and time flags are static. Static methods such as setLocked can therefore reach
 * those flags, and every instance shares them.
 */
public class Session
{

	public static final Boolean DEBUGG = false;

	/**
	 * Set by loginUser(User, cb) or loginUserFromActivity. notifyLoginSuccess and
	 * notifyLoginFailure each fire it at most once and then null it, so a later response from the
	 * other server cannot report a second outcome.
	 */
	private LoginCallback loginCallback;
	private LogoutCallback logoutCallback;
	private SessionSettings sessionSettings = new SessionSettings();

	/**
	 * Cleared before every login attempt so handlers never read a response from an earlier
	 * attempt; while it is null, getLastRequiredAppUrl returns "".
	 */
	private LoginResponse lastLoginResponse;

	private Dm80ClientsCommunicator mDm80ClientsCom;
	private RsaCipher mDm80RsaCipher;
	private AlarmController alarmController;

	Lock mLock;

	Alarm activeAlarm;
	Visit activeVisit;
	CommonVisit commonActiveVisit;

	private VisitController visitController;

	private VersionLoader mVersionLoader;

	/**
	 * Static and assigned in the constructor, so methods that schedule or cancel intents rely on a
	 * Session having been built first.
	 */
	private static AlarmManager alarmManager;

	PendingIntent mConnectPendingIntent;

	public static final boolean REMOVE_SCREEN_SHOT = false;
	public static final boolean LockApplication = false;

	public static final String PREF_PERSONNEL_ID = "PersonelId";
	public static final String PREF_LOGIN_FILE = "logginfile";
	public static final String PREF_LOGIN_PRIMARY = "loggedinprim";
	public static final String PREF_LOGIN_SECONDARY = "loggedinsec";
	private static final String PREF_ISLOCKED = "isLocked";
	private static final String PREF_LOGIN_KEEP_DATA = "loggedinkeep";
	public static final String PREF_APPLICATION_MODE = "applicationmode";
	public static final String PREF_MAIL_LOG = "MailLog";
	private static final String PREF_PINCODE_ENABLED = "PinCode";
	private static final String PREF_LOCK_TIME = "lockTime";
	public static final String PREF_UPPGRADE_ACTION = "uppgradeaction";
	public static final String PREF_LOCK_HW_ID_OTHER = "lockHwIdOther";
	public static final String PREF_LOCK_HW_ID_ACE = "lockHwIdAce";

	public static final String PREF_SETTINGS_MAIL_LOG = "PrefMailLog";
	private boolean isDataConnectionActive;

	/**
	 * Bit flags tested with bitwise AND in isLockAdmin and isRfidInstaller. For example,
	 * accessRights 3 carries both bit 1 and bit 2.
	 */
	public static int ACCESS_RIGHTS_NONE = 0;
	public static int ACCESS_RIGHTS_LOCK_INSTALL = 1;
	public static int ACCESS_RIGHTS_RFID_INSTALLER = 2;

	/**
	 * Prefixes that saveRecommendedVersion matches to choose which of the two preference keys
	 * receives a version string.
	 */
	private static final String LOCK_HW_ID_OTHER = "H1793";
	private static final String LOCK_HW_ID_ACE = "H2305";

	/**
	 * Keep-alive broadcast, created with FLAG_CANCEL_CURRENT in the constructor. scheduleKeepAlive
	 * repeats it every keepAliveTimeout seconds, and logoutUser and logutFromServer cancel it.
	 */
	static PendingIntent pendingIntentKeepAlive;

	/**
	 * Log-mail broadcast. afterFirstLogin, secondaryAfterFirstLogin and turnonLog schedule it
	 * every SEND_MAIL ms; cancelLog and logoutUser cancel it.
	 */
	static PendingIntent pending;

	/**
	 * Values stored under PREF_MAIL_LOG. DEFAULT_MAIL is the fallback when nothing is stored, so
	 * the server's enableLogMail decides; cancelLog writes CANCEL_MAIL and turnonLog writes
	 * ENABLE_MAIL, which schedules the mail whatever the server says.
	 */
	private static final int DEFAULT_MAIL = 300;
	private static final int CANCEL_MAIL = 100;
	private static final int ENABLE_MAIL = 200;

	private static final int USER_WAS_NOT_LOGGED_IN = 0;

	// TIME IN MS
	private static final int SEND_MAIL = 2 * 60 * 60 * 1000;

	/**
	 * Set true when the matching server accepts a login, and persisted under PREF_LOGIN_PRIMARY
	 * and PREF_LOGIN_SECONDARY. reconnectSession reloads them, and most scheduling methods check
	 * them before acting.
	 */
	private static boolean isPrimaryLoggedIn = false;
	private static boolean isSecondaryLoggedIn = false;
	/**
	 * Filled on the constructor's background thread as the inverse of the "settings_show_time"
	 * preference, which defaults to true, so this stays false when that preference is unset.
	 */
	public static boolean REMOVE_TIME_FROM_PLANNED_VISIT = false;

	public static boolean SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE = false;

	private PhoneSettings mPhoneSettings;

	/**
	 * Eleven hours in ms (11 × 3,600,000 = 39,600,000), which still fits in an int; used as the
	 * repeat interval of the pendingBle alarm.
	 */
	private final static int SendBleMailStatus = 11 * 60 * 60 * 1000;


	/**
	 * Read from preferences on a background thread started by the constructor, so it can briefly
	 * read false before that thread runs; setLocked writes it back.
	 */
	private static boolean isLocked = false;

	/**
	 * Created by wakePhone and released, then set to null, by the MSG_RELEASE_WAKE_LOCK handler
	 * case.
	 */
	PowerManager.WakeLock wl = null;

	private static final int MSG_RELEASE_WAKE_LOCK = 400;

	/**
	 * The no-argument Handler binds to the Looper of the thread running the field initializer, so
	 * a Session must be constructed on a thread that has a Looper, such as the main thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{

			switch (msg.what)
			{
				// Releases only a lock that is still held and logs any exception instead of
				// throwing.
				case MSG_RELEASE_WAKE_LOCK:
					if (wl != null)
					{
						EventLog.add("MSG_RELEASE_WAKE_LOCK_TEST");
						try
						{
							if (wl.isHeld())
							{
								wl.release();
							}
						}
						catch (Exception e)
						{
							EventLog.add("exception: " + e);
						}
						// Nulled even if release failed, so the next acting wakePhone call builds
						// and acquires a fresh lock.
						wl = null;
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * -1 means no time recorded. setLocked(false) and logoutUser reset both values, and the
	 * setters store a time only while a server flag is set.
	 */
	private static long offTime = -1;
	private static long onTime = -1;

	/**
	 * Set true by logoutUser and deleteLoginInfo. While it is true, isLoggedIn returns false and
	 * the login response handlers skip their work; loginUser(User, cb), loginUserFromActivity and
	 * reconnectAfterSpecialLogout clear it.
	 */
	private boolean isLoggingOut = false;

	public static boolean Is_LoggedIn = false;
	/**
	 * Counts wakePhone calls; only even counts act. For example, of four calls the first and third
	 * acquire or extend the lock and the second and fourth only increment.
	 */
	private int startValue = 0;

	/**
	 * Set by getDm80ClientsCommunicatorOffline, and nothing in this class clears it; it lets
	 * loginUserAgain log in from stored settings when neither server flag is set.
	 */
	private boolean isSendData = false;

	/**
	 * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is acquired only
	 * when none exists, and each acting call moves the release to 15 seconds after itself, so
	 * steady calls keep the lock held.
	 */
	public void wakePhone()
	{
		if (startValue % 2 == 0)
		{
			if (wl == null)
			{
				EventLog.add("-------------Wake up------------");
				PowerManager powerManager = (PowerManager) mContext
						.getSystemService(Context.POWER_SERVICE);
				wl = powerManager.newWakeLock(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"ALARM_TEST");
						wl.acquire();
			}
			if (mHandler != null)
			{
				// Removing the pending release before posting a new one makes the 15-second timer
				// restart instead of letting an earlier release cut the lock short.
				mHandler.removeMessages(MSG_RELEASE_WAKE_LOCK);
				Message msg = mHandler.obtainMessage(MSG_RELEASE_WAKE_LOCK);
				mHandler.sendMessageDelayed(msg, 15 * 1000);// 15 seconds
			}
		}
		startValue++;
	}

	public long getOnTime()
	{
		return onTime;
	}

	/**
	 * Ignored unless a server flag is set; stored in the static field, so every Session instance
	 * sees it.
	 */
	public void setOnTime(long onTime)
	{
		if (isPrimaryLoggedIn || isSecondaryLoggedIn)
		{
			EventLog.add("ON time: " + onTime);
			Session.onTime = onTime;
		}

	}

	public void setOffTime(long offTime)
	{
		if (isPrimaryLoggedIn || isSecondaryLoggedIn)
		{
			EventLog.add("OFF time: " + offTime);
			Session.offTime = offTime;
		}
	}

	public long getOffTime()
	{
		return offTime;
	}

	/**
	 * The four PendingIntents are built here with requestCode 0. The data-send service alarm is
	 * started immediately, before any login, and stored settings replace the default
	 * SessionSettings only when loading does not throw.
	 */
	public Session(NewAlarmUi alarmUi, Context context)
	{
		alarmController = new AlarmController(this, alarmUi, context);
		mDm80RsaCipher = new RsaCipher();
		mDm80ClientsCom = new Dm80ClientsCommunicator(this,
				new Dm80RequestQueue(), mDm80RsaCipher, alarmController,
				alarmController);

		mContext = context;
		visitController = new VisitController(this, context);
		mVersionLoader = new VersionLoader(context);

		mSharedSettings = mContext.getSharedPreferences(PREF_LOGIN_FILE, 0);

		alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		// FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this action and makes a new
		// one, so only the instance stored here stays valid.
		Intent intentKeepAlive = new Intent("com.sttcondigi.com.KeepAlive");

		pendingIntentKeepAlive = PendingIntent.getBroadcast(mContext, 0,
				intentKeepAlive, PendingIntent.FLAG_CANCEL_CURRENT);

		Intent intentMail = new Intent("com.sttcondigi.com.Mail");

		// Flags 0 reuse an existing matching PendingIntent, so cancel and setRepeating in other
		// methods act on the same alarm.
		pending = PendingIntent.getBroadcast(mContext, 0, intentMail, 0);

		Intent intenetBle = new Intent("com.sttcondigi.ble");
		pendingBle = PendingIntent.getBroadcast(mContext, 0, intenetBle, 0);

		// setPackage makes the service intent explicit to this app, which Android requires for
		// starting services by PendingIntent on modern versions.
		Intent intentSendData = new Intent("stt.com.senderservice.SEND_MESSAGE_DATA").setPackage(mContext.getPackageName());
		dataintent = PendingIntent.getService(mContext, 0, intentSendData,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// The first send comes 40,000 ms (40 s) after now on the elapsed-time clock and repeats
		// every 4 × 60 × 1000 = 240,000 ms. The _WAKEUP type wakes the device for each send.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 40000, 4 * 60 * 1000,
				dataintent);
		// Preference reads run off the calling thread, so isLocked and the two static display
		// flags may hold their defaults until the thread finishes.
		new Thread(new Runnable() {
			public void run() {
				isLocked = mSharedSettings.getBoolean(PREF_ISLOCKED, false);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				REMOVE_TIME_FROM_PLANNED_VISIT = !prefs.getBoolean("settings_show_time", true);

				SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE = prefs.getBoolean("settings_sort_list", false);
			}
		}).start();

		// Any exception from loading leaves the SessionSettings created by the field initializer
		// in place.
		try {
			sessionSettings = SettingsStorage.get().loadSettings();
		} catch (Exception e) {
		}
	}

	public boolean isDataConnectionActive()
	{
		return isDataConnectionActive;
	}

	public void setDataConnectionActive(boolean isDataConnectionActive)
	{
		this.isDataConnectionActive = isDataConnectionActive;
	}

	public AlarmController getAlarmController()
	{
		return alarmController;
	}

	public Alarm getActiveAlarm()
	{
		return activeAlarm;
	}

	public void setActiveAlarm(Alarm ai)
	{
		activeAlarm = ai;
	}

	public boolean tagViewActive;

	public void setTagViewActive(boolean b)
	{
		tagViewActive = b;
	}

	public Visit getActiveVisit()
	{
		return activeVisit;
	}

	public void setActiveVisit(Visit vi)
	{
		activeVisit = vi;
	}

	public CommonVisit getCommonActiveVisit()
	{
		return commonActiveVisit;
	}

	public void setCommonActiveVisit(CommonVisit vi)
	{
		commonActiveVisit = vi;
	}

	public SessionSettings getSettings()
	{
		return sessionSettings;
	}

	public Lock getActiveLock()
	{
		return mLock;
	}

	public void setActiveLock(Lock lock)
	{
		mLock = lock;
	}

	/**
	 * Returns a fresh empty Vector when no departments are known, so callers that add to the
	 * result do not change the settings.
	 */
	public Vector<Department> getDepartmentList()
	{
		return sessionSettings.departments != null ? sessionSettings.departments
				: new Vector<Department>();
	}

	public String getApplicationMode()
	{
		return sessionSettings.applicationMode;
	}

	/**
	 * Reloads the user from the login preferences whenever the cached one was cleared by
	 * resetUserInfo. getUserData never returns null, so the result is never null.
	 */
	public User getUser()
	{
		if (sessionSettings.user == null)
		{
			sessionSettings.user = getUserData();
		}
		return sessionSettings.user;
	}

	public String getUserName()
	{
		return getUser().name;
	}

	public String getPersonnelId()
	{
		return getUser().personnelId;
	}

	public String getLastRequiredAppUrl()
	{
		return lastLoginResponse != null ? lastLoginResponse.requiredAppUrl
				: "";
	}

	/**
	 * Is_LoggedIn covers the offline paths (keep-data restore and reconnectAfterSpecialLogout),
	 * where neither server flag is set; any logout in progress forces false.
	 */
	public boolean isLoggedIn()
	{
		return (isPrimaryLoggedIn || isSecondaryLoggedIn || Is_LoggedIn)
				&& isLoggingOut == false;
	}

	public boolean isLoggingOut()
	{
		return isLoggingOut;
	}

	public static boolean isLocked()
	{
		return isLocked;
	}

	/**
	 * Static so it works without an instance, with the context taken from ApplicationState.
	 * Unlocking clears both recorded times, and the preference commit, which writes synchronously,
	 * runs on its own thread so the caller is not blocked.
	 */
	public static void setLocked(boolean locked)
	{
		isLocked = locked;
		if (!isLocked)
		{
			offTime = -1;
			onTime = -1;
		}
		new Thread(new Runnable()
		{
			public void run()
			{
				Context context = ApplicationState.getContext();
				SharedPreferences sharedSettings = context
						.getSharedPreferences(PREF_LOGIN_FILE, 0);
				SharedPreferences.Editor editor = sharedSettings.edit();
				editor.putBoolean(PREF_ISLOCKED, isLocked);
				editor.commit();
			}

		}).start();

	}

	/**
	 * Assume the user-object has been created and set in the User-object.
	 */
	public void loginUser()
	{
		// When the settings user has no name, the LoggedInUser singleton's name is used. An
		// authentication request carrying the cipher's AES key goes to the primary first, and the
		// LoginRequest follows even if that send throws.
		EventLog.add("Logging in.");

		String userName = getUser().name;
		if (TextUtils.isEmpty(userName))
		{
			LoggedInUser loggedInUser = LoggedInUser.getInstance();
			if (loggedInUser != null && loggedInUser.user != null)
			{
				userName = loggedInUser.user.name;
			}
		}

		final String userNameToSend = userName;

		EventLog.add("username = " + userNameToSend);

		// Cleared so the response handlers cannot act on a status left from a previous attempt.
		lastLoginResponse = null;
		try
		{
			// The authentication callbacks are empty; success or failure is judged only from the
			// LoginRequest that follows.
			mDm80ClientsCom
					.sendAuthentication(
							new AuthRequiredRequest(mDm80RsaCipher
									.getAESKey())
							{
								@Override
								public void onAck()
								{
								}

								@Override
								public void onFailureOrTimeout()
								{
								}
							},
							Dm80ClientsCommunicator.Dm80Index.PRIMARY);

		}
		catch (Exception ex)
		{
			EventLog.addError("Failed logging in. ", ex);
		}
		// Clearing this flag before the request means loginUserToSecondaryDm80 and loginUserAgain
		// are no longer skipped once a login has been sent, including one started by
		// loginUserFromActivity.
		logginFromActivity = false;
		sendLoginRequest(userNameToSend);
	}

	/**
	 * Rebuilds phone settings on every attempt, so changes to the server addresses or phone number
	 * in preferences are sent with the next login.
	 */
	private void sendLoginRequest(String userName)
	{
		mPhoneSettings = loadPhoneSettings();

		mDm80ClientsCom
				.sendAndUnblock(
						new LoginRequest(userName, getUser().password,
								getUser().pwd2, mPhoneSettings)
						{
							@Override
							public void onResponse(Object data)
							{
								if (data instanceof LoginResponse)
								{
									LoginResponse response = (LoginResponse) data;

									// The server's timeout and retry values are applied to the
									// primary client before the status is checked, so even a
									// rejecting response sets them.
									setDm80Settings(
											Dm80ClientsCommunicator.Dm80Index.PRIMARY,
											response);

									mDm80ClientsCom
											.resetLoginCounter(Dm80ClientsCommunicator.Dm80Index.PRIMARY);

									handleLoginResponse((LoginResponse) data);

									// Publishes the user after handleLoginResponse has stored the
									// personnel id, so LoggedInUser sees the updated object.
									LoggedInUser liu = LoggedInUser.getInstance();
									liu.user = sessionSettings.user;

								}
								else
								{
									EventLog.add("Failed to login. Unknown response.");
									onFailureOrTimeout();
								}
							}

							// Also reached when the reply is not a LoginResponse. Skipped while
							// logging out; otherwise the primary is disconnected and the secondary
							// is tried only if its address is non-blank and it is not already
							// connected. A blank secondary address ends with failure reason 10,
							// while a connected secondary leaves the callback unanswered.
							public void onFailureOrTimeout()
							{
								if (!isLoggingOut)
								{
									mDm80ClientsCom
											.disconnect(Dm80ClientsCommunicator.Dm80Index.PRIMARY);
									if (mDm80ClientsCom
											.getAddress(Dm80ClientsCommunicator.Dm80Index.SECONDARY) != null
											&& mDm80ClientsCom
													.getAddress(
															Dm80ClientsCommunicator.Dm80Index.SECONDARY)
													.trim().length() > 0)
									{
										if (mDm80ClientsCom
												.getConnectionStatus(Dm80ClientsCommunicator.Dm80Index.SECONDARY) == false)
										{
											EventLog.add("login to secondary dm80.....");
											loginUserToSecondDm80();
										}

									}
									else
									{
										notifyLoginFailure(10,
												"BadSocketConnection");
									}
								}

							};

							public String toString()
							{
								return "PrimaryLoginRequest";
							};

						},
						Dm80ClientsCommunicator.Dm80Index.PRIMARY);

	}

	/**
	 * Skipped while logginFromActivity is set. Unlike loginUserToSecondDm80, it uses
	 * sendLoginRequestOnSecondary, which never calls handleSecondLoginResponse, so it does not
	 * change the logged-in flags and does not report success.
	 */
	public void loginUserToSecondaryDm80()
	{
		if (!logginFromActivity)
		{
			EventLog.add("Logging in to secondary DM80...");

			lastLoginResponse = null;

			try
			{

				String secAddress = mDm80ClientsCom
						.getAddress(Dm80ClientsCommunicator.Dm80Index.SECONDARY);

				// trim() makes a whitespace-only address count as no secondary server.
				if (secAddress != null && secAddress.trim().length() != 0)
				{
					mDm80ClientsCom
							.sendAuthentication(
									new AuthRequiredRequest(mDm80RsaCipher
											.getAESKey())
									{
										@Override
										public void onAck()
										{
										}

										@Override
										public void onFailureOrTimeout()
										{
										}
									},
									Dm80ClientsCommunicator.Dm80Index.SECONDARY);

					sendLoginRequestOnSecondary();

				}
				else
				{
					EventLog.add("Skipped login, no secondary DM80 specified.");
				}
			}
			catch (Exception ex)
			{
				EventLog.addError("Failed logging in. ", ex);
			}
		}

	}

	/**
	 * On "Accepted" this only applies timeouts and resets the login counter. Any other status or
	 * reply type is logged, and a failure or timeout disconnects the secondary and reports reason
	 * 10.
	 */
	private void sendLoginRequestOnSecondary()
	{
		mPhoneSettings = loadPhoneSettings();
		mDm80ClientsCom
				.sendAndUnblock(
						new LoginRequest(getUser().name, getUser().password,
								getUser().pwd2, mPhoneSettings)
						{
							@Override
							public void onResponse(Object data)
							{
								if (data instanceof LoginResponse)
								{
									LoginResponse response = (LoginResponse) data;

									if ("Accepted".equals(response.status))
									{
										setDm80Settings(
												Dm80ClientsCommunicator.Dm80Index.SECONDARY,
												response);

										EventLog.add("Logged in on secondary");

										mDm80ClientsCom
												.resetLoginCounter(Dm80ClientsCommunicator.Dm80Index.SECONDARY);

									}

									else
									{
										EventLog.add("Failed to log in on secondary: "
												+ ((LoginResponse) data).status);
									}

								}
								else
								{
									EventLog.add("Failed to log in on secondary: "
											+ data);
								}
							}

							@Override
							public void onFailureOrTimeout()
							{
								mDm80ClientsCom
										.disconnect(Dm80ClientsCommunicator.Dm80Index.SECONDARY);

								EventLog.add("TimeOut on Secondary DM80");
								notifyLoginFailure(10, "BadSocketConnection");

							}

							public String toString()
							{
								return "SecondaryLoginRequest";
							}
						},
						Dm80ClientsCommunicator.Dm80Index.SECONDARY);

	}

	/**
	 * Applies to whichever client index is passed. The anonymous Dm80Settings reads resp on every
	 * call, so it keeps the response object alive and reflects it directly.
	 */
	protected void setDm80Settings(
			Dm80ClientsCommunicator.Dm80Index secondaryDm80,
			final LoginResponse resp)
	{
		mDm80ClientsCom.getClient(secondaryDm80).setSettings(
				new Dm80Settings()
				{

					@Override
					public long requestTimeout()
					{
						return resp.requestTimeout;
					}

					@Override
					public long maxRetryCount()
					{
						return resp.requestMaxRetryCount;
					}

					@Override
					public long keepAliveTimeout()
					{
						return resp.keepAliveTimeout;
					}
				});

	}

	/**
	 * Clears isLoggingOut so that the response handlers act on the reply; the user passed in
	 * replaces the cached settings user before loginUser reads it.
	 */
	public void loginUser(User user, LoginCallback cb)
	{
		loginCallback = cb;
		sessionSettings.user = user;
		isLoggingOut = false;
		mDm80ClientsCom.clearMSGdelayTime();
		loginUser();
	}

	private boolean logginFromActivity = false;

	/**
	 * Deletes the stored RFID message status and cancels the data-send and BLE alarms before
	 * logging in. Only the BLE alarm is restarted here, 2 minutes ahead and every 11 hours; in
	 * this class the data-send alarm is restarted only by sendDataIntent.
	 */
	public void loginUserFromActivity(User user, LoginCallback cb)
	{
		RfidMessageStatus.DeleteFile();
		logginFromActivity = true;
		loginCallback = cb;
		sessionSettings.user = user;
		isLoggingOut = false;
		mDm80ClientsCom.clearMSGdelayTime();
		if (alarmManager != null)
		{

			if (dataintent != null)
			{
				alarmManager.cancel(dataintent);
			}
			if (pendingBle != null)
			{
				alarmManager.cancel(pendingBle);
			}
		}
		loginUser();

		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 2 * 60 * 1000,
				SendBleMailStatus, pendingBle);
	}

	/**
	 * Skipped while logginFromActivity is set. With either server flag set it simply logs in
	 * again. Otherwise it logs in only after getDm80ClientsCommunicatorOffline set isSendData,
	 * reloading stored settings and requiring a stored non-empty user name.
	 */
	public void loginUserAgain()
	{
		if (logginFromActivity == false)
		{
			if (isPrimaryLoggedIn || isSecondaryLoggedIn)
			{
				loginUser();
			}
			else
			{
				if (isSendData)
				{
					SessionSettings ss = SettingsStorage.get().loadSettings();
					if (ss != null)
					{
						this.sessionSettings = ss;

						EventLog.add("login to send data");

						if (sessionSettings.user != null)

						{

							if (!TextUtils.isEmpty(sessionSettings.user.name))
							{
								loginUser();
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Stores the response and does nothing more while logging out. When accepted, it marks the
	 * primary logged in on the communicator, copies every server setting and runs afterFirstLogin.
	 * When rejected, it falls over to the secondary if one is configured, or otherwise reports a
	 * failure code and disconnects.
	 */
	private void handleLoginResponse(LoginResponse response)
	{
		lastLoginResponse = response;
		if (!isLoggingOut)
		{
			if ("Accepted".equals(response.status))
			{
				EventLog.add("Logged in.");

				mDm80ClientsCom
						.setServerAsLoggedIn(Dm80ClientsCommunicator.Dm80Index.PRIMARY);

				getUser().personnelId = response.personnelId;
				sessionSettings.applicationMode = response.application;
				sessionSettings.timeToStoreFinishedVisits = response.timeToStoreFinishedVisits;
				sessionSettings.callFinishConfirmationEnabled = response.callFinishedConfirmationEnabled;
				sessionSettings.autoRestartEnabled = response.autoRestartEnabled;
				sessionSettings.incomingCallTimeout = response.incomingCallTimeout;
				sessionSettings.monitorReminderTimeout = response.monitorReminderTimeout;
				sessionSettings.keepAliveTimeout = response.keepAliveTimeout;
				sessionSettings.requestTimeout = response.requestTimeout;
				sessionSettings.requestMaxRetryCount = response.requestMaxRetryCount;
				sessionSettings.NumberOfBeepVoiceAlarm = response.NumberOfBeepVoiceAlarm;
				sessionSettings.NumberOfBeepTechnicalAlarm = response.NumberOfBeepTechnicalAlarm;
				sessionSettings.lockSupportEnabled = response.isLockSupportEnabled;
				sessionSettings.alarmRejectButtonEnabled = response.alarmRejectButtonEnabled;
				sessionSettings.requiredAppUrl = response.requiredAppUrl;
				sessionSettings.requiredAppVersion = response.requiredAppVersion;
				sessionSettings.lockMessageEnabled = response.lockMessageEnabled;
				sessionSettings.expectedEndTime = response.expectedEndTime;
				sessionSettings.enableConnectionAlert = response.enableConnectionAlert;
				sessionSettings.keyLockTimeout = response.keyLockTimeout;
				sessionSettings.pinCodeEnabled = response.pinCodeEnabled;
				sessionSettings.enableLogMail = response.enableLogMail;
				sessionSettings.changeAlarmSignal = response.changeAlarmSignal;
				sessionSettings.visitStartClickMode = response.visitStartClickMode;
				sessionSettings.showAddressInMap = response.showAddressInMap;
				sessionSettings.enableAlarmRFID = response.enableAlarmRFID;
				sessionSettings.useNotesMode = response.useNotesMode;
				sessionSettings.enableExceptionNotes = response.enableExceptionNotes;
				sessionSettings.enableSharedVist = response.enableSharedVisit;
				sessionSettings.accessRights = response.accessRights;
				sessionSettings.departments = response.departments;
				// Lock mode always turns lock support on, even when the server sent it as false.
				if (sessionSettings.isLockMode())
				{
					sessionSettings.lockSupportEnabled = true;
				}
				// The application mode and trimmed personnel id are persisted so getUserData and
				// later offline starts can read them.
				SharedPreferences.Editor editor = mSharedSettings.edit();
				editor.putString(PREF_APPLICATION_MODE,
						sessionSettings.applicationMode);
				editor.putString(PREF_PERSONNEL_ID, response.personnelId.trim());
				editor.commit();

				// A primary flag already set means a re-login after reconnect. In that case
				// afterFirstLogin runs only when reconnectSession or reconnectSessionKeepData set
				// setFirstLoggin, and the flag is then cleared so it runs once; a fresh login
				// always runs it.
				if (isPrimaryLoggedIn)
				{
					storeLogginInfo(isPrimaryLoggedIn, isSecondaryLoggedIn);
					if (setFirstLoggin)
					{
						afterFirstLogin();
						setFirstLoggin = false;
					}
				}
				else
				{
					isPrimaryLoggedIn = true;

					storeLogginInfo(isPrimaryLoggedIn, isSecondaryLoggedIn);
					afterFirstLogin();

				}

			}
			else
			{
				// The connection mode is set from alarm mode before the secondary login, and in
				// alarm mode keep-alive is also scheduled.
				if (mDm80ClientsCom
						.getAddress(Dm80ClientsCommunicator.Dm80Index.SECONDARY) != null
						&& mDm80ClientsCom
								.getAddress(
										Dm80ClientsCommunicator.Dm80Index.SECONDARY)
								.trim().length() > 0)
				{

					boolean isAlarmModeSelected = sessionSettings
							.isAlarmMode();

					if (isAlarmModeSelected)
					{
						mDm80ClientsCom
								.setConnectionMode(Dm80Client.CONNECTION_MODE_KEEP_ALIVE);
						scheduleKeepAlive();

					}
					else
					{
						mDm80ClientsCom
								.setConnectionMode(Dm80Client.CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY);

					}
					// Saved before loginUserToSecondDm80 clears lastLoginResponse, so a secondary
					// timeout can still report why the primary rejected.
					primaryLoginResponse = lastLoginResponse;
					loginUserToSecondDm80();

				}
				else
				{
					// Maps status to callback reasons: BadCredentials gives 3, BadPhoneNumber 4
					// and BadProtocolVersion 0. Any other status reaches no callback, but every
					// client is still disconnected.
					if ("BadCredentials".equals(lastLoginResponse.status))
					{
						EventLog.add("Bad credentials primary");
						notifyLoginFailure(3, "");
					}
					else if ("BadPhoneNumber".equals(lastLoginResponse.status))
					{
						EventLog.add("Bad phone number");
						notifyLoginFailure(4, "");

					}

					else if ("BadProtocolVersion"
							.equals(lastLoginResponse.status))
					{
						EventLog.add("BadProtocolVersion");
						notifyLoginFailure(0, "");

					}
					mDm80ClientsCom.disconnect();
				}
			}
		}
	}

	private LoginResponse primaryLoginResponse;

	/**
	 * Persists pin-code and lock-timeout so reconnectSession can restore them offline. The log
	 * mail is rescheduled from the stored mail setting. Keep-alive is set when alarm mode is
	 * enabled, the secondary is logged in when configured, and the BLE alarm starts. Success is
	 * then reported according to the application mode.
	 */
	private void afterFirstLogin()
	{
		SoundUtil.stopAlarmSound();
		SharedPreferences.Editor newEditor = mSharedSettings.edit();
		newEditor.putBoolean(PREF_PINCODE_ENABLED, sessionSettings.pinCodeEnabled);
		newEditor.putInt(PREF_LOCK_TIME, sessionSettings.keyLockTimeout);
		newEditor.commit();

		int mailValue = mSharedSettings.getInt(PREF_MAIL_LOG, DEFAULT_MAIL);

		// Cancelling first means a CANCEL_MAIL value, or DEFAULT_MAIL without server permission,
		// leaves no mail alarm running.
		alarmManager.cancel(pending);

		switch (mailValue)
		{
			// The first mail goes 2 × 61 × 1000 = 122,000 ms after now and then every SEND_MAIL,
			// which is 2 × 60 × 60 × 1000 = 7,200,000 ms (2 hours).
			case (ENABLE_MAIL):

				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + 2 * 61 * 1000,
						SEND_MAIL, pending);
				break;
			// With no stored choice the server decides; when it allows mail, the alarm starts
			// after 123,000 ms and PREF_SETTINGS_MAIL_LOG records that mailing is on.
			case (DEFAULT_MAIL):

				if (sessionSettings.enableLogMail)
				{

					alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 123000,
							SEND_MAIL, pending);

					SharedPreferences.Editor mailEditor = mSharedSettings.edit();
					mailEditor.putBoolean(PREF_SETTINGS_MAIL_LOG, true);
					mailEditor.commit();
				}
				break;
			default:
				break;
		}

		if (sessionSettings.isAlarmModeEnabled())
		{
			mDm80ClientsCom
					.setConnectionMode(Dm80Client.CONNECTION_MODE_KEEP_ALIVE);
			scheduleKeepAlive();

		}
		else
		{
			mDm80ClientsCom
					.setConnectionMode(Dm80Client.CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY);

		}
		if (mDm80ClientsCom
				.getAddress(Dm80ClientsCommunicator.Dm80Index.SECONDARY) != null
				&& mDm80ClientsCom
						.getAddress(
								Dm80ClientsCommunicator.Dm80Index.SECONDARY)
						.trim().length() > 0)
		{
			loginUserToSecondDm80();
		}

		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 2 * 60 * 1000,
				SendBleMailStatus, pendingBle);

		// In only-alarm mode the reason and service lists are requested when connected, and
		// success is reported at once unless lock support is on, in which case nothing is reported
		// from here.
		if (sessionSettings.isOnlyAlarmModeEnabled())
		{
			if (mDm80ClientsCom.isConnected())
			{
				EventLog.add("ASK for requestlist");
				alarmController.requestReasonList();
				visitController.requestServiceList();

			}

			if (getSettings().lockSupportEnabled == false)
			{
				notifyLoginSuccess();
			}
		}

		else
		{
			// Outside only-alarm mode, known departments allow immediate success. Otherwise a
			// TeamList request for the personnel id is sent, provided the communicator is
			// connected; if it is not, no callback is fired.
			if (sessionSettings.departments != null
					&& !sessionSettings.departments.isEmpty())
			{
				teamSelectionResponed = true;
				notifyLoginSuccess();

			}
			else
			{
				if (mDm80ClientsCom.isConnected())
				{
					mDm80ClientsCom
							.send(new ListRequest("TeamList", "PersonnelID",
									getUser().personnelId)
							{
								@Override
								public void onResponse(Object data)
								{
									teamSelectionResponed = true;

									// Unchecked cast: the TeamList response is taken to be a
									// Vector of Department.
									sessionSettings.departments = (Vector<Department>) data;
									notifyLoginSuccess();
								}

								@Override
								public void onFailureOrTimeout()
								{
									// A failed team list still counts as success in alarm mode,
									// with teamSelectionResponed false; outside alarm mode the
									// callback is left unanswered.
									if (sessionSettings.isAlarmModeEnabled())
									{
										teamSelectionResponed = false;
										notifyLoginSuccess();

									}
								};

								public String toString()
								{
									return "TeamListRequest";
								};

							},
									Dm80ClientsCommunicator.Dm80Index.PRIMARY);

				}
			}
		}

	}

	/**
	 * False only after a TeamList request failed in alarm mode; every other success path sets it
	 * true.
	 */
	public boolean teamSelectionResponed = true;
	public boolean isTeamValidateDone = true;
	/**
	 * Set by the reconnect methods so that a re-login finding the primary flag already set still
	 * runs afterFirstLogin once.
	 */
	private boolean setFirstLoggin = false;

	/**
	 * Clearing the callback after use makes this one-shot; later calls find it null and do
	 * nothing.
	 */
	private void notifyLoginSuccess()
	{
		if (loginCallback != null)
		{
			loginCallback.onSuccess();
			loginCallback = null;
		}
	}

	private void notifyLoginFailure(int reason, String msg)
	{
		if (loginCallback != null)
		{
			loginCallback.onFailure(reason, msg);

			loginCallback = null;
		}
	}

	/**
	 * Assume the user-object has already been set with the correct userName and
	 * password.
	 */
	public void logoutUser(LogoutCallback cb)
	{

		// Cancels all four scheduled intents, unlocks and sets isLoggingOut so pending login
		// responses are ignored. Logged-in servers then get a LogoutPost. The user is cleared,
		// success is reported to any callback still present, and the data-send and BLE alarms are
		// restarted.
		if (alarmManager != null)
		{
			EventLog.add("Cancel alarmManager Intent");
			if (pendingIntentKeepAlive != null)
			{
				alarmManager.cancel(pendingIntentKeepAlive);
			}

			if (pending != null)
			{
				alarmManager.cancel(pending);
			}

			if (dataintent != null)
			{
				alarmManager.cancel(dataintent);
			}

			if (pendingBle != null)
			{
				alarmManager.cancel(pendingBle);
			}

		}
		offTime = -1;
		onTime = -1;
		setLocked(false);

		logoutCallback = cb;
		isLoggingOut = true;
		// With no network the logged-out state is persisted and onFailure is sent. The callback is
		// then nulled, so the onSuccess further down is skipped, but the rest of the method still
		// runs.
		if (!checkInternetConnection())
		{
			storeLogginInfo(false, false);
			if (logoutCallback != null)
			{
				logoutCallback.onFailure(0, "user was not logged in");
				logoutCallback = null;
			}

		}
		if (!isPrimaryLoggedIn && !isSecondaryLoggedIn)
		{
			storeLogginInfo(false, false);

			mDm80ClientsCom.disconnect();

		}
		else
		{

			// Visit timers stop and the flags are cleared and persisted before the LogoutPost goes
			// out, so a restart during logout does not reconnect.
			visitController.cancelTimerTasks();
			isPrimaryLoggedIn = false; // antar att den lyckas.

			isSecondaryLoggedIn = false;

			storeLogginInfo(isPrimaryLoggedIn, isSecondaryLoggedIn);

			mDm80ClientsCom.sendAndUnblock(new LogoutPost()
			{
				@Override
				public void onSuccessfulSend()
				{
					EventLog.add("Logged out from: "
							+ mDm80ClientsCom
									.getAddress(Dm80ClientsCommunicator.Dm80Index.PRIMARY));
					// Both outcomes disconnect the primary and go on to log out the secondary, so
					// a failed primary logout still reaches the secondary.
					mDm80ClientsCom.disconnect(getClientIndex());
					logoutSecondary();

				}

				@Override
				public void onFailureOrTimeout()
				{
					EventLog.add("Failed to log out properly from: "
							+ mDm80ClientsCom
									.getAddress(Dm80ClientsCommunicator.Dm80Index.PRIMARY));
					mDm80ClientsCom.disconnect(getClientIndex());

					logoutSecondary();

				}

				public String toString()
				{

					return "LogoutPost";
				}
			}, Dm80ClientsCommunicator.Dm80Index.PRIMARY);
		}

		resetUserInfo();

		if (logoutCallback != null)
		{
			logoutCallback.onSuccess();
		}
		// The data-send alarm is restarted after logout, 40 s ahead and every 4 minutes, so
		// sending continues without a logged-in user.
		sendDataIntent();
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 2 * 60 * 1000,
				SendBleMailStatus, pendingBle);

	}

	/**
	 * Failure reasons reported from this class: 0 for BadProtocolVersion, 3 for BadCredentials, 4
	 * for BadPhoneNumber, and 10 with message "BadSocketConnection" for a socket failure or
	 * timeout.
	 */
	public interface LoginCallback
	{
		void onSuccess();

		void onFailure(int reason, String msg);
	}

	/**
	 * From logoutUser, onFailure(0, ...) comes only when there is no network connection; otherwise
	 * onSuccess is called.
	 */
	public interface LogoutCallback
	{
		void onSuccess();

		void onFailure(int reason, String msg);
	}

	public interface RequiredDataCallback
	{
		void onRequiredDataReceived();

		void onFailure(int reason, String msg);
	}

	public final VisitController getVisitHandler()
	{
		return visitController;
	}

	public final AlarmMonitor getAlarmMonitor()
	{
		return alarmController.getAlarmMonitor();
	}

	public Dm80ClientsCommunicator getDm80ClientsCommunicator()
	{

		return mDm80ClientsCom;
	}

	/**
	 * Besides returning the communicator, it sets isSendData, which lets loginUserAgain log in
	 * from stored settings while neither server is logged in.
	 */
	public Dm80ClientsCommunicator getDm80ClientsCommunicatorOffline()
	{
		isSendData = true;
		return mDm80ClientsCom;
	}

	public SttLoginHelper getSttLoginHelper()
	{
		return new SttLoginHelper(getUserName(), mDm80ClientsCom);
	}

	/**
	 * Recreated on demand from the saved context if it was ever null.
	 */
	public VersionLoader getVersionLoader()
	{
		if (mVersionLoader == null)
		{
			mVersionLoader = new VersionLoader(mContext);
		}
		return mVersionLoader;
	}

	/**
	 * The running mail alarm is cancelled only while the primary flag is set, but CANCEL_MAIL is
	 * always stored, so afterFirstLogin will not schedule mail on later logins.
	 */
	public void cancelLog()
	{
		// Cancel log file.
		if (isPrimaryLoggedIn)
		{
			if (alarmManager != null)
			{
				alarmManager.cancel(pending);
			}
		}
		Context context = ApplicationState.getContext();
		SharedPreferences settings = context.getSharedPreferences(
				PREF_LOGIN_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_MAIL_LOG, CANCEL_MAIL);
		editor.commit();
	}

	/**
	 * While the primary flag is set, the mail alarm is restarted 2 minutes ahead and then every
	 * SEND_MAIL (2 hours). ENABLE_MAIL is always stored, so later logins schedule mail whatever
	 * the server says.
	 */
	public void turnonLog()
	{
		// Enable log file.
		if (isPrimaryLoggedIn)
		{
			if (alarmManager != null)
			{
				alarmManager.cancel(pending);

				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + 2 * 60 * 1000,
						SEND_MAIL, pending);
			}
		}
		Context context = ApplicationState.getContext();
		SharedPreferences settings = context.getSharedPreferences(
				PREF_LOGIN_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_MAIL_LOG, ENABLE_MAIL);
		editor.commit();
	}

	private Context mContext;

	PendingIntent dataintent;
	PendingIntent pendingBle;
	SharedPreferences mSharedSettings;

	/**
	 * Synchronized so two reconnects cannot interleave. Flags and stored settings are reloaded
	 * first. Online, a re-login runs only when a server flag was stored, with setFirstLoggin so
	 * afterFirstLogin runs. Offline, the session is rebuilt locally from the keep-data flag, the
	 * stored user and the persisted pin-code and lock timeout.
	 */
	public synchronized void reconnectSession()
	{
		isPrimaryLoggedIn = getPrimaryLogginInfo();
		isSecondaryLoggedIn = getSecondaryLogginInfo();

		SessionSettings ss = SettingsStorage.get().loadSettings();
		if (ss != null)
		{
			EventLog.add("Reload settings");
			sessionSettings = ss;
		}

		if (checkInternetConnection())
		{
			internetConnected = true;
			EventLog.add("internetConnected 1: " + internetConnected);
			setFirstLoggin = true;

			EventLog.add("isPrimaryLogged in = " + isPrimaryLoggedIn);
			EventLog.add("isSecondaryLoggedIn in = " + isSecondaryLoggedIn);

			if (isPrimaryLoggedIn || isSecondaryLoggedIn)
			{
				loggin();

			}

		}

		else
		{
			Is_LoggedIn = getLoggedInKeepData();
			User user = getUserData();
			if (user == null)
			{
				EventLog.add("username is null");
			}
			else
			{
				EventLog.add("username is: " + user.name);
			}

			LoggedInUser loggedInUser = LoggedInUser.getInstance();
			loggedInUser.user = user;
			internetConnected = false;

			EventLog.add("internetConnected 2: " + internetConnected);

			if (sessionSettings != null)
			{
				// Restores the values afterFirstLogin persisted, with defaults of false and 30
				// when no login ever stored them.
				sessionSettings.pinCodeEnabled = mSharedSettings.getBoolean(
						PREF_PINCODE_ENABLED, false);
				sessionSettings.keyLockTimeout = mSharedSettings.getInt(
						PREF_LOCK_TIME, 30);
			}

		}
	}

	/**
	 * Online, it logs in whatever login flags were stored, unlike reconnectSession. Offline, it
	 * restores the primary, secondary and keep-data flags and the local user as reconnectSession
	 * does.
	 */
	public synchronized void reconnectSessionKeepData()
	{
		SessionSettings ss = SettingsStorage.get().loadSettings();
		if (ss != null)
		{
			sessionSettings = ss;
		}

		if (checkInternetConnection())
		{
			setFirstLoggin = true;
			logginKeepData();
		}

		else
		{
			isPrimaryLoggedIn = getPrimaryLogginInfo();
			isSecondaryLoggedIn = getSecondaryLogginInfo();
			Is_LoggedIn = getLoggedInKeepData();

			User user = getUserData();
			if (user == null)
			{
				EventLog.add("username is null");
			}

			else
			{
				EventLog.add("username is: " + user.name);
			}

			LoggedInUser loggedInUser = LoggedInUser.getInstance();
			loggedInUser.user = user;
			internetConnected = false;

			EventLog.add("internetConnected 3: " + internetConnected);

			if (sessionSettings != null)
			{
				sessionSettings.pinCodeEnabled = mSharedSettings.getBoolean(
						PREF_PINCODE_ENABLED, false);
				sessionSettings.keyLockTimeout = mSharedSettings.getInt(
						PREF_LOCK_TIME, 30);
			}
		}

	}

	/**
	 * Offline credential check: it compares the given name and password with the stored user. On a
	 * match it sets Is_LoggedIn, clears isLoggingOut and persists the keep-data flag. It always
	 * marks the connection as offline and returns whether the check passed.
	 */
	public boolean reconnectAfterSpecialLogout(String userName, String pwd)
	{
		boolean result = false;
		SessionSettings ss = SettingsStorage.get().loadSettings();
		if (ss != null)
		{
			sessionSettings = ss;
		}
		isPrimaryLoggedIn = getPrimaryLogginInfo();
		isSecondaryLoggedIn = getSecondaryLogginInfo();

		User user = getUserData();
		if (user == null)
		{
			EventLog.add("username is null");
		}

		else
		{
			LoggedInUser loggedInUser = LoggedInUser.getInstance();
			loggedInUser.user = user;
			if (userName.equals(user.name) && pwd.equals(user.password))
			{
				result = true;
				Is_LoggedIn = true;
				isLoggingOut = false;
				storeisloggedinInfo(Is_LoggedIn);
			}
		}
		internetConnected = false;

		EventLog.add("internetConnected 4: " + internetConnected);

		return result;
	}

	/**
	 * Publishes the stored user and the app version to LoggedInUser and marks the connection
	 * online before logging in. The callback then sets internetConnected from the login's outcome.
	 */
	private void logginKeepData()
	{
		User user = getUserData();
		LoggedInUser loggedInUser = LoggedInUser.getInstance();
		if (user == null)
		{
			EventLog.add("username is null");
		}
		else
		{
			EventLog.add("username is: " + user.name);
		}
		loggedInUser.user = user;
		loggedInUser.applicationVersion = mVersionLoader
				.getVersionNameAndCode().toString();
		internetConnected = true;
		EventLog.add("internetConnected 5: " + internetConnected);
		loginUser(user, new LoginCallback()
		{

			@Override
			public void onSuccess()
			{
				internetConnected = true;

				EventLog.add("internetConnected 6: " + internetConnected);

			}

			@Override
			public void onFailure(int reason, String msg)
			{
				internetConnected = false;
				EventLog.add("internetConnected 7: " + internetConnected);
			}

		});

	}

	/**
	 * Same as logginKeepData except internetConnected is changed only by the login outcome, not
	 * beforehand.
	 */
	private void loggin()
	{
		User user = getUserData();
		LoggedInUser loggedInUser = LoggedInUser.getInstance();
		if (user == null)
		{
			EventLog.add("username is null");
		}
		else
		{
			EventLog.add("username is: " + user.name);
		}
		loggedInUser.user = user;
		loggedInUser.applicationVersion = mVersionLoader
				.getVersionNameAndCode().toString();
		loginUser(user, new LoginCallback()
		{

			@Override
			public void onSuccess()
			{
				internetConnected = true;

			}

			@Override
			public void onFailure(int reason, String msg)
			{
				internetConnected = false;

			}

		});

	}

	/**
	 * Reflects the last reconnect or login outcome, not a live network check;
	 * checkInternetConnection does the live check.
	 */
	public boolean internetConnected = true;

	/**
	 * Reads visits with status 1 from both storages over one database handle, marks each started
	 * and appends it to the controller's existing planned list. That handle is closed only in the
	 * second finally block so the second query can still use it.
	 */
	public void loadOngoingVisits()
	{
		EventLog.add("loadOngoingVisits: Restoring visits from internal db");

		Vector<PersonnelActivity> plannedActivities = getVisitHandler()
				.getPlannedActivities();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		VisitStorage vs = new VisitStorage(mContext);
		vs.dumpDataBase();
		Cursor c = vs.getVisitsWithStatus(new String[] {
			"1"
		}, db);
		try
		{
			EventLog.add("Found " + c.getCount() + " visits to be restored");

			// Loop through visits
			if (c.getCount() > 0)
			{
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					Visit v = vs.getVisitFromCursor(c, db);
					if (v != null)
					{
						if (v.status == 1)
						{
							v.started = true;
						}
						// A non-numeric person id throws NumberFormatException; the catch below
						// then stops the loop, and visits added before that point stay in the
						// list.
						int personId = Integer.parseInt(VisitStorage
								.getCursorString(c,
										VisitInfoTable.PERSON_ID));
						// Person id 0 means the visit is added with no consumer attached.
						if (personId == 0)
						{
							if (v.status == 1)
							{
								plannedActivities.add(v);
							}
						}
						else
						{
							String ssn = VisitStorage
									.getCursorString(c,
											VisitInfoTable.PERSON_SSN);
							String person_id = VisitStorage
									.getCursorString(c,
											VisitInfoTable.PERSON_ID);

							PersonInfoStorage pis = new PersonInfoStorage(
									ApplicationState.getContext());

							Cursor personCursor = pis
									.getPersonInfoCursorByIds(ssn, person_id,
											db);

							// When the person table has no matching row, a consumer is built from
							// the copy of person fields kept on the visit itself.
							ServiceConsumer sc = PersonInfoStorage
									.getPersonInfoFromCursor(personCursor);
							personCursor.close();
							if (sc == null)
							{
								sc = new ServiceConsumer();
								sc.address = v.address;
								sc.personKeyId = "" + v.person_server_id;
								sc.ssn = v.person_ssn;
								sc.alarmCode = v.alarmCode;
								sc.city = v.city;
								sc.doorCode = v.doorCode;
								sc.firstName = v.firstName;
								sc.lastName = v.lastName;
								sc.importantNotes = v.importantNotes;
								sc.phoneNo = v.phoneNo;
								sc.keyInfo = v.keyInfo;
							}
							v.consumer = sc;
							if (v.status == 1)
							{
								plannedActivities.add(v);
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			EventLog.add("getVisitsWithStatus4:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		// Common visits are added as read, with no consumer lookup.
		CommonVisitStorage storage = new CommonVisitStorage(mContext);
		Cursor cursor = storage.getVisitsWithStatus(new String[] {
			"1"
		}, db);
		try
		{

			EventLog.add("Found " + cursor.getCount()
					+ " CommonVisit to be restored");

			// Loop through visits
			if (cursor.getCount() > 0)
			{
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext())
				{
					CommonVisit v = storage.getSimpleVisitFromCursor(cursor, db);
					if (v != null)
					{
						if (v.status == 1)
						{
							v.started = true;
							plannedActivities.add(v);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			EventLog.add("getVisitsWithStatus1:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Same steps as loadOngoingVisits but for status 3, and the controller's stored list is
	 * cleared first, so each call rebuilds it rather than appending.
	 */
	public void loadFinishedVisits()
	{
		EventLog.add("loadFinishedVisits: Restoring visits from internal db");

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Vector<Visit> storedVisits = getVisitHandler().getStoredVisits();
		storedVisits.clear();
		VisitStorage vs = new VisitStorage(mContext);

		vs.dumpDataBase();

		Cursor c = vs.getFinishedVisits(new String[] {
			"3"
		}, db);
		try
		{
			EventLog.add("Found " + c.getCount() + " visits to be restored");
			// Loop through visits
			if (c.getCount() > 0)
			{
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{

					Visit v = vs.getVisitFromCursor(c, db);
					if (v != null)
					{
						int personId = Integer.parseInt(VisitStorage
								.getCursorString(c,
										VisitInfoTable.PERSON_ID));
						if (personId == 0)
						{
							if (v.status == 3)
							{
								storedVisits.add(v);
							}
						}
						else
						{
							String ssn = VisitStorage
									.getCursorString(c,
											VisitInfoTable.PERSON_SSN);
							String person_id = VisitStorage
									.getCursorString(c,
											VisitInfoTable.PERSON_ID);

							PersonInfoStorage pis = new PersonInfoStorage(
									ApplicationState.getContext());
							Cursor personCursor = pis
									.getPersonInfoCursorByIds(ssn, person_id,
											db);
							ServiceConsumer sc = PersonInfoStorage
									.getPersonInfoFromCursor(personCursor);
							personCursor.close();
							if (sc == null)
							{
								sc = new ServiceConsumer();
								sc.address = v.address;
								sc.personKeyId = "" + v.person_server_id;
								sc.ssn = v.person_ssn;
								sc.alarmCode = v.alarmCode;
								sc.city = v.city;
								sc.doorCode = v.doorCode;
								sc.firstName = v.firstName;
								sc.lastName = v.lastName;
								sc.importantNotes = v.importantNotes;
								sc.phoneNo = v.phoneNo;
								sc.keyInfo = v.keyInfo;
							}
							v.consumer = sc;
							if (v.status == 3)
							{
								storedVisits.add(v);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			EventLog.add("getVisitsWithStatus2:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		CommonVisitStorage storage = new CommonVisitStorage(mContext);
		Cursor cursor = storage.getVisitsWithStatus(new String[] {
			"3"
		}, db);
		try
		{

			EventLog.add("Found " + cursor.getCount()
					+ " CommonVisit to be restored");

			// Loop through visits
			if (cursor.getCount() > 0)
			{
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext())
				{
					CommonVisit v = storage.getSimpleVisitFromCursor(cursor, db);
					if (v != null)
					{
						if (v.status == 3)
						{
							storedVisits.add(v);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			EventLog.add("getVisitsWithStatus3:" + e.getMessage());
			EventLog.add("log" + e.getStackTrace());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Only the static primary flag is updated here; the secondary value is written to preferences
	 * but the static isSecondaryLoggedIn is left unchanged.
	 */
	public void storeLogginInfo(boolean isPrimaryloggedin,
			boolean isSecondaryLoggedin)
	{
		isPrimaryLoggedIn = isPrimaryloggedin;
		SharedPreferences settings = mContext.getSharedPreferences(
				PREF_LOGIN_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(PREF_LOGIN_PRIMARY, isPrimaryloggedin);
		editor.putBoolean(PREF_LOGIN_SECONDARY, isSecondaryLoggedin);
		editor.commit();
	}

	/**
	 * Keep-data login flag, read back by getLoggedInKeepData during offline reconnects.
	 */
	private void storeisloggedinInfo(boolean active)
	{
		SharedPreferences settings = mContext.getSharedPreferences(
				PREF_LOGIN_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(PREF_LOGIN_KEEP_DATA, active);
		editor.commit();

	}

	/**
	 * Changes only the in-memory flags; nothing is persisted, so a restart restores the previously
	 * stored values.
	 */
	public void setloginInfo(boolean loggedIn, boolean secLoggedIn)
	{
		isPrimaryLoggedIn = loggedIn;
		isSecondaryLoggedIn = secLoggedIn;

	}

	// save userinfo
	public void saveUserInfo(User user)
	{
		// A null user is ignored. The recommended lock versions and cached user are cleared first,
		// and pwd2 is stored under the "RSA" key, which getUserData reads back.
		if (user != null)
		{
			resetUserInfo();
			SharedPreferences prefs = mContext.getSharedPreferences(
					PREF_LOGIN_FILE, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("username", user.name);
			editor.putString("password", user.password);
			editor.putString("RSA", user.pwd2);
			// so other settings won't stick to next user.
			editor.putString("teamId", "");
			editor.putString("PersonelId", "");

			editor.commit();
		}
	}

	/**
	 * Clearing the cached user makes the next getUser reload it from the login preferences.
	 */
	private void resetUserInfo()
	{
		resetRecommendedVersions();
		sessionSettings.user = null;

	}

	public boolean getPrimaryLogginInfo()
	{
		SharedPreferences settings = mContext.getSharedPreferences(PREF_LOGIN_FILE, 0);

		return settings.getBoolean(PREF_LOGIN_PRIMARY, false);
	}

	public boolean getSecondaryLogginInfo()
	{
		SharedPreferences settings = mContext.getSharedPreferences(PREF_LOGIN_FILE, 0);

		return settings.getBoolean(PREF_LOGIN_SECONDARY, false);
	}

	private boolean getLoggedInKeepData()
	{
		SharedPreferences settings = mContext.getSharedPreferences(PREF_LOGIN_FILE, 0);

		return settings.getBoolean(PREF_LOGIN_KEEP_DATA, false);

	}

	/**
	 * Always returns a new User, with "" for any field never stored.
	 */
	public User getUserData()
	{
		User user = new User();
		SharedPreferences settings = mContext.getSharedPreferences(
				PREF_LOGIN_FILE, 0);
		user.name = settings.getString("username", "");
		user.password = settings.getString("password", "");
		user.pwd2 = settings.getString("RSA", "");
		user.teamId = settings.getString("teamId", "");
		user.personnelId = settings.getString(PREF_PERSONNEL_ID, "");
		return user;
	}

	// save upgrade action
	public void storeUpgradeAction(boolean uppgradeaction)
	{
		SharedPreferences settings = mContext.getSharedPreferences(
				PREF_LOGIN_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_UPPGRADE_ACTION, uppgradeaction); // value to
		// store
		editor.commit();
	}

	/**
	 * Static so it works without an instance; writes true, the same value getUpgradeAction returns
	 * when nothing is stored.
	 */
	public static void resetUpgradeAction()
	{
		Context context = ApplicationState.getContext();
		SharedPreferences settings = context.getSharedPreferences(
				PREF_LOGIN_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_UPPGRADE_ACTION, true); // value to
		// store
		editor.commit();
	}

	// get saved action
	public boolean getUpgradeAction()
	{
		SharedPreferences settings = mContext.getSharedPreferences(
				PREF_LOGIN_FILE, 0);
		return settings.getBoolean(PREF_UPPGRADE_ACTION, true);
	}

	/**
	 * Returns true if any of Wi-Fi, mobile or Ethernet reports connected. If an exception occurs,
	 * it is logged and whatever was found before it is returned, false when nothing was found.
	 */
	public boolean checkInternetConnection()
	{
		boolean connected = false;

		try
		{
			ConnectivityManager connManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (mWifi != null && mWifi.isConnected())
			{
				connected = true;
			}

			// Check if 3g is connected.
			NetworkInfo mMobile = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (mMobile != null)
			{
				if (mMobile.isConnected())
				{
					connected = true;
				}
			}

			NetworkInfo ethernet = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

			if (ethernet != null)
			{
				if (ethernet.isConnected())
				{
					connected = true;
				}
			}

		}
		catch (Exception e)
		{
			EventLog.add("exception " + e.getMessage());

		}
		return connected;
	}

	/**
	 * Clears the alarm, visit, lock-info and person-info tables; common visits, stored settings
	 * and preferences stay untouched.
	 */
	public void deleteDataInDataBase()
	{
		AlarmInfoStorage alarmStorage = new AlarmInfoStorage(
				ApplicationState.getContext());
		alarmStorage.deleteAllAlarms();

		VisitStorage vs = new VisitStorage(ApplicationState.getContext());
		vs.deleteAllVisits();

		LockInfoStorage ls = new LockInfoStorage(ApplicationState.getContext());
		ls.deleteAllLockInfo();

		PersonInfoStorage ps = new PersonInfoStorage(
				ApplicationState.getContext());
		ps.deleteAllPersonInfo();
	}

	/**
	 * Skipped when no secondary address is set. Both outcomes of the LogoutPost clear both server
	 * flags, persist them and disconnect the secondary.
	 */
	private void logoutSecondary()
	{
		try
		{

			final String secAddress = mDm80ClientsCom
					.getAddress(Dm80ClientsCommunicator.Dm80Index.SECONDARY);

			if (TextUtils.isEmpty(secAddress))
			{
				EventLog.add("Skipped login, no secondary DM80 specified.");
			}
			else
			{
				mDm80ClientsCom
						.sendAndUnblock(
								new LogoutPost()
								{
									@Override
									public void onSuccessfulSend()
									{
										EventLog.add("Logged out Secondary from: "
												+ secAddress);
										isSecondaryLoggedIn = false;

										storeInfo(false, isSecondaryLoggedIn);

										mDm80ClientsCom
												.disconnect(getClientIndex());
									}

									@Override
									public void onFailureOrTimeout()
									{
										EventLog.add("Failed to log out properly from: "
												+ secAddress);
										isSecondaryLoggedIn = false;

										storeInfo(false, isSecondaryLoggedIn);

										mDm80ClientsCom
												.disconnect(getClientIndex());
									}

									public String toString()
									{
										return "LogoutPost";
									}
								},
								Dm80ClientsCommunicator.Dm80Index.SECONDARY);
			}
		}
		catch (Exception ex)
		{
			EventLog.addError("Failed logging in. ", ex);
		}
	}

	/**
	 * Runs only while a server flag is set. The timeout is in seconds: for example,
	 * keepAliveTimeout 60 gives a first broadcast 60,000 ms ahead and a repeat every 60,000 ms,
	 * and cancelling first replaces any older schedule.
	 */
	public void scheduleKeepAlive()
	{
		if (isPrimaryLoggedIn || isSecondaryLoggedIn)
		{
			EventLog.add("session scheduleKeepAlive");
			alarmManager.cancel(pendingIntentKeepAlive);
			alarmManager
					.setRepeating(
							AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime()
									+ (getSettings().keepAliveTimeout * 1000),
							getSettings().keepAliveTimeout * 1000,
							pendingIntentKeepAlive);

		}
	}

	/**
	 * A one-shot connect broadcast 5 minutes ahead with the client index as an extra. Intents
	 * differing only in extras match the same PendingIntent, so with flags 0 an existing one is
	 * reused with its original extras, and set replaces its earlier alarm.
	 */
	public void scheduleConnectEvent(int client)
	{
		if (alarmManager != null)
		{
			Intent connectingIntent = new Intent("com.sttcondigi.com.Connect");
			connectingIntent.putExtra("DM80Client", client);
			PendingIntent pendingConnectingIntent = PendingIntent.getBroadcast(
					mContext, 0, connectingIntent, 0);

			alarmManager
					.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + (5 * 60 * 1000),
							pendingConnectingIntent);
		}
	}

	/**
	 * Clears the same four tables as deleteDataInDataBase.
	 */
	public void deleteDataBase()
	{
		AlarmInfoStorage alarmStorage = new AlarmInfoStorage(
				ApplicationState.getContext());
		alarmStorage.deleteAllAlarms();

		VisitStorage vs = new VisitStorage(ApplicationState.getContext());
		vs.deleteAllVisits();

		LockInfoStorage ls = new LockInfoStorage(ApplicationState.getContext());
		ls.deleteAllLockInfo();

		PersonInfoStorage ps = new PersonInfoStorage(
				ApplicationState.getContext());

		ps.deleteAllPersonInfo();

	}

	/**
	 * The flags, user and isLoggingOut change at once on the calling thread. The server logout and
	 * the deletion of stored settings run on a background thread.
	 */
	public void deleteLoginInfo()
	{
		storeInfo(false, false);

		resetUserInfo();

		isLoggingOut = true;

		new Thread(new Runnable()
		{
			public void run()
			{
				if (mDm80ClientsCom != null)
				{
					logutFromServer();
				}
				SettingsStorage.get().deleteAllStoredSettings();
			}
		}).start();

	}

	/**
	 * Like storeLogginInfo, but it sets both static flags and uses the ApplicationState context,
	 * so the logout callbacks can call it.
	 */
	private void storeInfo(boolean isPrimaryloggedin,
			boolean isSecondaryLoggedin)
	{
		isPrimaryLoggedIn = isPrimaryloggedin;
		isSecondaryLoggedIn = isSecondaryLoggedin;
		Context context = ApplicationState.getContext();
		SharedPreferences settings = context.getSharedPreferences(
				PREF_LOGIN_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(PREF_LOGIN_PRIMARY, isPrimaryloggedin);
		editor.putBoolean(PREF_LOGIN_SECONDARY, isSecondaryLoggedin);
		editor.commit();
	}

	/**
	 * Cancels keep-alive and sends the LogoutPost to the primary. Success disconnects it and logs
	 * out the secondary. Failure disconnects only while the primary flag is still set, which is
	 * not the case when called from deleteLoginInfo, since that clears the flags first, and it
	 * never logs out the secondary.
	 */
	private void logutFromServer()
	{

		if (alarmManager != null && pendingIntentKeepAlive != null)
		{
			EventLog.add("logoutuser cancel alarmManager Intent");
			alarmManager.cancel(pendingIntentKeepAlive);
		}

		mDm80ClientsCom
				.sendAndUnblock(
						new LogoutPost()
						{
							@Override
							public void onSuccessfulSend()
							{
								EventLog.add("Logged out from: "
										+ mDm80ClientsCom
												.getAddress(getClientIndex()));
								mDm80ClientsCom.disconnect(getClientIndex());
								logoutSecondary();

							}

							@Override
							public void onFailureOrTimeout()
							{
								if (isPrimaryLoggedIn)
								{
									EventLog.add("Failed to log out properly from: "
											+ mDm80ClientsCom
													.getAddress(getClientIndex()));
									mDm80ClientsCom.disconnect(getClientIndex());
								}
							}

							public String toString()
							{
								return "LogoutPost";
							}
						},
						Dm80ClientsCommunicator.Dm80Index.PRIMARY);

	}

	/**
	 * Sending the log runs on a new thread so the caller is not blocked.
	 */
	public void sendlog()
	{
		new Thread()
		{
			public void run()
			{
				LogHandler.sendLogToPhone(mDm80ClientsCom,
						ApplicationState.getContext());
			}
		}.start();
	}

	/**
	 * First logs consumer name, RFID, visit name and start time for every planned Visit; any
	 * exception there, such as a visit without a consumer, is swallowed so the log is still sent.
	 */
	public void sendlogToUS()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Vector<PersonnelActivity> plannedActivities = visitController
							.getPlannedActivities();
					if (plannedActivities != null
							&& plannedActivities.size() > 0)
					{
						for (PersonnelActivity pa : plannedActivities)
						{
							if (pa instanceof Visit)
							{
								Visit v = (Visit) pa;
								EventLog.add("****************************");
								EventLog.add(" PersonnelActivity visit info: "
										+ v.consumer.getName());
								if (v.consumer.rfid != null)
								{
									EventLog.add(" PersonnelActivity rfid "
											+ v.consumer.rfid);
								}

								if (v.getName() != null)
								{
									EventLog.add("PersonnelActivity visit name: "
											+ v.getName());
								}
								if (v.startTime != null)
								{
									EventLog.add("PersonnelActivity visit starttime "
											+ v.startTime);
								}
								EventLog.add("****************************");

							}

						}
					}
				}
				catch (Exception e)
				{
				}
				LogHandler.sendLogToPhone(mDm80ClientsCom,
						ApplicationState.getContext());
			}
		}.start();
	}

	/**
	 * Mirrors handleLoginResponse for the secondary server, but adopts the response and server
	 * settings only while the primary is not logged in, so the primary's settings win when both
	 * accept.
	 */
	private void handleSecondLoginResponse(LoginResponse response)
	{

		if (!isPrimaryLoggedIn)
		{
			lastLoginResponse = response;
		}
		if (!isLoggingOut)
		{
			if ("Accepted".equals(response.status))
			{
				EventLog.add("Logged in.");

				mDm80ClientsCom
						.setServerAsLoggedIn(Dm80ClientsCommunicator.Dm80Index.SECONDARY);

				if (!isPrimaryLoggedIn)
				{
					getUser().personnelId = response.personnelId;
					sessionSettings.applicationMode = response.application;
					sessionSettings.timeToStoreFinishedVisits = response.timeToStoreFinishedVisits;
					sessionSettings.callFinishConfirmationEnabled = response.callFinishedConfirmationEnabled;
					sessionSettings.autoRestartEnabled = response.autoRestartEnabled;
					sessionSettings.incomingCallTimeout = response.incomingCallTimeout;
					sessionSettings.monitorReminderTimeout = response.monitorReminderTimeout;
					sessionSettings.keepAliveTimeout = response.keepAliveTimeout;
					sessionSettings.requestTimeout = response.requestTimeout;
					sessionSettings.requestMaxRetryCount = response.requestMaxRetryCount;
					sessionSettings.NumberOfBeepVoiceAlarm = response.NumberOfBeepVoiceAlarm;
					sessionSettings.NumberOfBeepTechnicalAlarm = response.NumberOfBeepTechnicalAlarm;
					sessionSettings.lockSupportEnabled = response.isLockSupportEnabled;
					sessionSettings.alarmRejectButtonEnabled = response.alarmRejectButtonEnabled;
					sessionSettings.requiredAppUrl = response.requiredAppUrl;
					sessionSettings.requiredAppVersion = response.requiredAppVersion;
					sessionSettings.lockMessageEnabled = response.lockMessageEnabled;
					sessionSettings.expectedEndTime = response.expectedEndTime;
					sessionSettings.enableConnectionAlert = response.enableConnectionAlert;
					sessionSettings.keyLockTimeout = response.keyLockTimeout;
					sessionSettings.pinCodeEnabled = response.pinCodeEnabled;
					sessionSettings.enableLogMail = response.enableLogMail;
					sessionSettings.changeAlarmSignal = response.changeAlarmSignal;
					sessionSettings.visitStartClickMode = response.visitStartClickMode;
					sessionSettings.showAddressInMap = response.showAddressInMap;
					sessionSettings.enableAlarmRFID = response.enableAlarmRFID;
					sessionSettings.useNotesMode = response.useNotesMode;
					sessionSettings.enableExceptionNotes = response.enableExceptionNotes;
					sessionSettings.enableSharedVist = response.enableSharedVisit;
					sessionSettings.accessRights = response.accessRights;
					sessionSettings.departments = response.departments;
					if (sessionSettings.isLockMode())
					{
						sessionSettings.lockSupportEnabled = true;
					}
					SharedPreferences.Editor editor = mSharedSettings.edit();
					editor.putString(PREF_APPLICATION_MODE,
							sessionSettings.applicationMode);
					editor.putString(PREF_PERSONNEL_ID, response.personnelId);
					editor.commit();
					LoggedInUser liu = LoggedInUser.getInstance();
					liu.user = sessionSettings.user;

				}

				// secondaryAfterFirstLogin runs only when the primary is not logged in.
				// setFirstLoggin is cleared only in the already-logged-in branch.
				if (isSecondaryLoggedIn)
				{
					storeLogginInfo(isPrimaryLoggedIn, isSecondaryLoggedIn);
					if (!isPrimaryLoggedIn)
					{
						secondaryAfterFirstLogin();
						setFirstLoggin = false;
					}
				}
				else
				{
					isSecondaryLoggedIn = true;
					storeLogginInfo(isPrimaryLoggedIn, isSecondaryLoggedIn);
					if (!isPrimaryLoggedIn)
					{
						secondaryAfterFirstLogin();

					}

				}

			}
			else
			{
				// A rejection is ignored while the primary is logged in. Otherwise
				// lastLoginResponse equals this response, its status maps to reasons 3, 4 or 0,
				// and every client is disconnected.
				if (isPrimaryLoggedIn)
				{
					// no need to disconnect
				}
				else
				{
					if ("BadCredentials".equals(lastLoginResponse.status))
					{
						EventLog.add("Bad credentials secondary");
						notifyLoginFailure(3, "");
					}
					else if ("BadPhoneNumber".equals(lastLoginResponse.status))
					{
						EventLog.add("Bad phone number");
						notifyLoginFailure(4, "");

					}

					else if ("BadProtocolVersion"
							.equals(lastLoginResponse.status))
					{
						EventLog.add("BadProtocolVersion");
						notifyLoginFailure(0, "");

					}
					mDm80ClientsCom.disconnect();
				}

			}
		}

	}

	/**
	 * Unlike loginUserToSecondaryDm80 this has no logginFromActivity guard, and its reply goes to
	 * handleSecondLoginResponse, which updates the flags and can report success or failure.
	 */
	private void loginUserToSecondDm80()
	{
		EventLog.add("Logging in to secondary DM80...");

		lastLoginResponse = null;

		try
		{
			String secAddress = mDm80ClientsCom
					.getAddress(Dm80ClientsCommunicator.Dm80Index.SECONDARY);

			// TextUtils.isEmpty does not trim, so a whitespace-only address still tries a login
			// here, unlike the trimmed checks elsewhere.
			if (TextUtils.isEmpty(secAddress))
			{
				EventLog.add("Skipped login, no secondary DM80 specified.");
			}
			else
			{
				mDm80ClientsCom
						.sendAuthentication(
								new AuthRequiredRequest(mDm80RsaCipher
										.getAESKey())
								{
									@Override
									public void onAck()
									{
									}

									@Override
									public void onFailureOrTimeout()
									{
									}
								},
								Dm80ClientsCommunicator.Dm80Index.SECONDARY);

				loginUserToSecondaryDM80();
			}
		}
		catch (Exception ex)
		{
			EventLog.addError("Failed logging in. ", ex);
		}
	}

	/**
	 * Builds the phone details sent with each login. Device identifiers come from
	 * TelephonyManager, which needs the phone-state permission, and server addresses, phone name
	 * and number come from default preferences, "" when unset. OSVersion is, for example, "Android
	 * 19" for SDK 19.
	 */
	public PhoneSettings loadPhoneSettings()
	{

		PhoneSettings settings = new PhoneSettings();
		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		settings.IMEI = telephonyManager.getDeviceId();
		settings.IMSI = telephonyManager.getSimSerialNumber();
		settings.SIMCardOperator = telephonyManager.getSimOperatorName();
		settings.Manufacturer = android.os.Build.MANUFACTURER;
		settings.PhoneModel = android.os.Build.MODEL;
		settings.PhoneName =   prefs.getString("phone_name", "");
		settings.ServerAddress = prefs.getString("setting_dm80_1", "");
		settings.SecondaryServerAddress =   prefs.getString("setting_dm80_2", "");
		settings.OSVersion = "Android " + android.os.Build.VERSION.SDK_INT;
		settings.PhoneNumber =  prefs.getString("setting_phone", "");
		return settings;

	}

	public interface FetchNoteListCallback
	{
		void onFetchNoteListDataReceived(Vector<NoteInfo> noteList);

		void onFailure(int reason, String msg);
	}

	/**
	 * Sends the secondary LoginRequest and hands a LoginResponse to handleSecondLoginResponse. Any
	 * other reply is only logged, with no callback.
	 */
	private void loginUserToSecondaryDM80()
	{

		mPhoneSettings = loadPhoneSettings();

		mDm80ClientsCom
				.sendAndUnblock(
						new LoginRequest(getUser().name, getUser().password,
								getUser().pwd2, mPhoneSettings)
						{
							@Override
							public void onResponse(Object data)
							{
								if (data instanceof LoginResponse)
								{
									LoginResponse response = (LoginResponse) data;

									mDm80ClientsCom
											.resetLoginCounter(Dm80ClientsCommunicator.Dm80Index.SECONDARY);

									handleSecondLoginResponse(response);
								}
								else
								{
									EventLog.add("Failed to log in on secondary: "
											+ data);
								}
							}

							@Override
							public void onFailureOrTimeout()
							{
								EventLog.add("failed to log in on secondary dm80");
								mDm80ClientsCom
										.disconnect(Dm80ClientsCommunicator.Dm80Index.SECONDARY);

								// When neither server is logged in and the primary had rejected,
								// the primary's saved status is reported, so for example a
								// BadCredentials rejection becomes reason 3 even though the
								// secondary merely timed out.
								if (!isPrimaryLoggedIn && !isSecondaryLoggedIn
										&& primaryLoginResponse != null)
								{
									if ("BadCredentials"
											.equals(primaryLoginResponse.status))
									{
										EventLog.add("Bad credentials secondary");
										notifyLoginFailure(3, "");
									}
									else if ("BadPhoneNumber"
											.equals(primaryLoginResponse.status))
									{
										EventLog.add("Bad phone number");
										notifyLoginFailure(4, "");

									}

									else if ("BadProtocolVersion"
											.equals(primaryLoginResponse.status))
									{
										EventLog.add("BadProtocolVersion");
										notifyLoginFailure(0, "");

									}

								}
							}

							@Override
							public String toString()
							{
								return "SecondaryLoginRequest";
							}
						},
						Dm80ClientsCommunicator.Dm80Index.SECONDARY);

	}

	/**
	 * Follows afterFirstLogin with some differences: the mail delays are 120,000 ms for
	 * ENABLE_MAIL and 122,000 ms for the default, keep-alive follows isAlarmMode, and no BLE
	 * alarm, secondary login or team list is started.
	 */
	private void secondaryAfterFirstLogin()
	{
		SoundUtil.stopAlarmSound();
		SharedPreferences.Editor newEditor = mSharedSettings.edit();

		newEditor.putBoolean(PREF_PINCODE_ENABLED, sessionSettings.pinCodeEnabled);
		newEditor.putInt(PREF_LOCK_TIME, sessionSettings.keyLockTimeout);
		newEditor.commit();


		int mailValue = mSharedSettings.getInt(PREF_MAIL_LOG, DEFAULT_MAIL);

		alarmManager.cancel(pending);

		switch (mailValue)
		{
			case (ENABLE_MAIL):

				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + 2 * 60 * 1000,
						SEND_MAIL, pending);
				break;
			case (DEFAULT_MAIL):

				if (sessionSettings.enableLogMail)
				{

					alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + 2 * 61 * 1000,
							SEND_MAIL, pending);

					SharedPreferences.Editor mailEditor = mSharedSettings.edit();
					mailEditor.putBoolean(PREF_SETTINGS_MAIL_LOG, true);
					mailEditor.commit();
				}
				break;
			default:
				break;
		}

		boolean isAlarmModeSelected = sessionSettings
				.isAlarmMode();

		if (isAlarmModeSelected)
		{
			mDm80ClientsCom
					.setConnectionMode(Dm80Client.CONNECTION_MODE_KEEP_ALIVE);
			scheduleKeepAlive();

		}
		else
		{
			mDm80ClientsCom
					.setConnectionMode(Dm80Client.CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY);

		}

		// The simple procedure applies only in alarm mode without action mode. For example, alarm
		// mode with action mode gives false, and success is reported immediately with
		// teamSelectionResponed true.
		boolean useSimpleAlarmLoginProcedure = isAlarmModeSelected ? sessionSettings
				.isActionMode() == false
				: false;

		if (isAlarmModeSelected)

		{

			if (mDm80ClientsCom.isConnected())
			{
				alarmController.requestReasonList();
				visitController.requestServiceList();

			}

		}

		if (useSimpleAlarmLoginProcedure)
		{
			if (getSettings().lockSupportEnabled == false)
			{
				notifyLoginSuccess();
			}

		}
		else
		{
			teamSelectionResponed = true;
			notifyLoginSuccess();
		}
	}

	/**
	 * True if bit 1 is set or the settings are in lock-admin mode. For example, accessRights 3
	 * gives true, while 2 depends only on the mode.
	 */
	public boolean isLockAdmin()
	{
		boolean result = false;

		if ((getSettings().accessRights & ACCESS_RIGHTS_LOCK_INSTALL) == ACCESS_RIGHTS_LOCK_INSTALL)
		{
			result = true;
		}
		else if (getSettings().isLockAdminMode())
		{
			result = true;
		}
		return result;

	}

	/**
	 * Tests bit 2 alone: accessRights 2 or 3 gives true, 1 gives false.
	 */
	public boolean isRfidInstaller()
	{
		boolean result = false;

		if ((getSettings().accessRights & ACCESS_RIGHTS_RFID_INSTALLER) == ACCESS_RIGHTS_RFID_INSTALLER)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Wraps each of the consumer's lock infos with the consumer, keeping their order; with no lock
	 * infos the result is an empty vector.
	 */
	public Vector<LockUserInfo> getNumberOfLocks(ServiceConsumer consumer)
	{
		Vector<LockUserInfo> lockinfos = new Vector<LockUserInfo>();
		if (consumer.lockInfos != null)
		{
			for (int i = 0; i < consumer.lockInfos.size(); i++)
			{
				LockInfo info = consumer.lockInfos.get(i);
				LockUserInfo userinfo = new LockUserInfo(consumer, info);
				lockinfos.add(userinfo);
			}
			return lockinfos;
		}
		return lockinfos;
	}

	public interface RegisterRFIDCallback
	{
		void onSuccess(ServiceConsumer consumer);

		void onFailure();
	}

	/**
	 * Sent with the communicator's default routing. An ack reports success with no consumer, and a
	 * nack or failure reports failure.
	 */
	public void sendRegistrationRFID(final RegisterRFIDCallback callback,
			String rfidTag, String personGUID)
	{
		mDm80ClientsCom.send(
				new RegisterRFIDPost(rfidTag, personGUID, getUser().personnelId)
				{
					@Override
					public void onAck()
					{

						callback.onSuccess(null);

					}

					@Override
					public void onFailureOrTimeout()
					{
						callback.onFailure();
					};

					@Override
					public void onNack()
					{
						callback.onFailure();
					}
				});
	}

	/**
	 * Succeeds only when the server's RFID for the person matches newRFID, ignoring case. On a
	 * match the tag is first taken from any other locally stored consumer holding it, then the
	 * fetched consumer is saved. Empty, null or mismatched values fail. An exception closes the
	 * database if it was opened and reports failure, even after onSuccess has already run.
	 */
	public void getPersonInfo(final RegisterRFIDCallback callback,
			final String personGUID, final String newRFID)
	{
		mDm80ClientsCom.send(new PersonInfoRequest(personGUID)
		{
			@Override
			public void onResponse(Object data)
			{
				if (data != null)
				{
					ServiceConsumer consumer = (ServiceConsumer) data;
					SQLiteDatabase db = null;
					try
					{
						if (!TextUtils.isEmpty(consumer.rfid))
						{
							if (!TextUtils.isEmpty(newRFID))
							{
								if (consumer.rfid.toLowerCase().equals(
										newRFID.toLowerCase()))
								{
									db = DatabaseManager
											.getInstance().openDatabase();
									PersonInfoStorage pis = new PersonInfoStorage(
											ApplicationState.getContext());
									Cursor rfidCursor = pis
											.getPersonInfoCursorByRfid(
													newRFID, db);
									ServiceConsumer oldServiceConsumer = PersonInfoStorage
											.getPersonInfoFromCursor(rfidCursor);
									rfidCursor.close();
									// Blanking the other consumer's RFID keeps a tag assigned to
									// one local person only; if the row found is the same person,
									// it is left as is.
									if (oldServiceConsumer != null && !oldServiceConsumer.personKeyId
											.equals(personGUID))
									{
										oldServiceConsumer.rfid = "";
										pis.updateServiceConsumer(
												oldServiceConsumer, db);
									}

									pis.updateServiceConsumer(consumer, db);

									callback.onSuccess(consumer);
									pis.dumpDataBase();
									DatabaseManager.getInstance()
											.closeDatabase();
								}
								else
								{
									callback.onFailure();
								}

							}
							else
							{
								callback.onFailure();
							}

						}

						else
						{
							callback.onFailure();
						}
					}
					catch (Exception e)
					{
						EventLog.add("getPersonInfo exception: " + e.getMessage());
						if (db != null)
						{
							DatabaseManager.getInstance().closeDatabase();
						}
						callback.onFailure();
					}
				}
				else
				{
					callback.onFailure();
				}
			}

			@Override
			public void onFailureOrTimeout()
			{
				callback.onFailure();
			}

		});
	}

	/**
	 * A ListRequest of type "PersonInfo" keyed by "personid"; it is a non-static inner class, so
	 * each instance holds a reference to its Session.
	 */
	public class PersonInfoRequest extends ListRequest
	{

		public PersonInfoRequest(String value)
		{
			super("PersonInfo", "personid", value);
		}
	}

	/**
	 * Calling setRepeating with the same PendingIntent replaces the earlier schedule, so repeated
	 * calls restart the 40-second delay rather than adding alarms.
	 */
	public void sendDataIntent()
	{
		if (alarmManager != null)
		{
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + 40000, (long) 4 * 60 * 1000,
					dataintent);
		}

	}

	/**
	 * Chooses the preference key by hardware prefix; a version matching neither prefix stores
	 * nothing, though the empty edit is still committed.
	 */
	public void saveRecommendedVersion(String version)
	{
		SharedPreferences.Editor editor = mSharedSettings.edit();
		if (version.startsWith(LOCK_HW_ID_OTHER))
		{
			editor.putString(PREF_LOCK_HW_ID_OTHER, version);
		}
		else if (version.startsWith(LOCK_HW_ID_ACE))
		{
			editor.putString(PREF_LOCK_HW_ID_ACE, version);
		}
		editor.commit();
	}

	/**
	 * Blanks both keys, which is also what getRecommendedVersion returns for a key never written.
	 */
	public void resetRecommendedVersions()
	{
		SharedPreferences.Editor editor = mSharedSettings.edit();
		editor.putString(PREF_LOCK_HW_ID_OTHER, "");

		editor.putString(PREF_LOCK_HW_ID_ACE, "");
		editor.commit();

	}

	/**
	 * Expects one of the two PREF_LOCK_HW_ID keys and returns "" when nothing is stored.
	 */
	public String getRecommendedVersion(String prefLockHwId)
	{
		return mSharedSettings.getString(prefLockHwId, "");
	}

	private AlarmListFragment mAlarmListFragment = null;

	private int mAlarmCount;

	/**
	 * Registration and removal lock this vector and skip duplicates, so an observer is notified at
	 * most once per change.
	 */
	private Vector<AlarmCountObserver> mAlarmCountObservers = new Vector<AlarmCountObserver>();

	public interface AlarmCountObserver
	{
		void alarmCountChanged(int alarmCount);
	}

	public void addAlarmCountObserver(AlarmCountObserver observer)
	{
		synchronized (mAlarmCountObservers)
		{
			if (!mAlarmCountObservers.contains(observer))
			{
				mAlarmCountObservers.add(observer);
			}
		}
	}

	public void removeAlarmCountObserver(AlarmCountObserver observer)
	{
		synchronized (mAlarmCountObservers)
		{
			if (mAlarmCountObservers.contains(observer))
			{
				mAlarmCountObservers.remove(observer);
			}
		}
	}

	/**
	 * Calls observers in registration order on the caller's thread.
	 */
	private void onAlarmCountChanged(int alarmCount)
	{
		for (AlarmCountObserver observer : mAlarmCountObservers)
		{
			observer.alarmCountChanged(alarmCount);
		}
	}

	public void setAlarmListFragment(AlarmListFragment alarmListFragment)
	{
		mAlarmListFragment = alarmListFragment;
	}

	/**
	 * A non-null fragment, registered through setAlarmListFragment, counts as showing; passing
	 * null clears it.
	 */
	public boolean isShowingAlarmListFragmentActivity()
	{
		return (mAlarmListFragment != null);
	}

	public AlarmListFragment getAlarmListFragment()
	{
		return mAlarmListFragment;
	}

	/**
	 * Observers are notified on every call, even when the count is unchanged.
	 */
	public void setAlarmCount(int alarmCount)
	{
		mAlarmCount = alarmCount;
		onAlarmCountChanged(alarmCount);
	}

	public int getAlarmCount()
	{
		return mAlarmCount;
	}

	private boolean mIsAlarmActivityVisble = false;

	public void setAlarmActivityVisible(boolean isVisible)
	{
		mIsAlarmActivityVisble = isVisible;
	}

	public boolean isAlarmActivityVisible()
	{
		return mIsAlarmActivityVisble;
	}

}
