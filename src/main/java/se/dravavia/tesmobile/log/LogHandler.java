/*
 * Assembles diagnostic reports as HTML and mails them through Mail, using the account name and
 * password from string resources and a subject built from user name, phone number and time.
 * gatherLogData reads device state from an activity's session, and gatherData reads it from a
 * communicator and a Context. The send methods wrap one of these reports in <html><body> together
 * with either the EventLog contents or the BLE log. sendLogAsMail and sendLogAsMailWithText also
 * send a second message that attaches a picture file from the external storage root and then
 * delete that file. Every send failure is swallowed, so callers get no result or exception.
 */
package se.dravavia.tesmobile.log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Date;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.activity.ActivityWithSession;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator;
import se.dravavia.tesmobile.storage.BLEValues;
import se.dravavia.tesmobile.storage.LoggedInUser;
import se.dravavia.tesmobile.util.CalendarUtil;

public class LogHandler {
	/**
	 * Sends two messages: the first carries the HTML report from gatherLogData plus the event log,
	 * and the second carries a picture file from the external storage root as an attachment. Each
	 * send sits in its own try block with an empty catch, so a failing first mail does not stop
	 * the second, and the caller learns of neither failure.
	 */
	public static void sendLogAsMail(ActivityWithSession activity){
		LoggedInUser loggedInUser = LoggedInUser.getInstance();
		// Falls back to "N/A" when there is no logged-in user; if the user exists but its name is
		// null, the subject builder appends the text "null".
		String userName = "N/A";
		if (loggedInUser != null && loggedInUser.user != null) {
			userName = loggedInUser.user.name;
		}
		String time = CalendarUtil.getTimeString();
		// Trimmed for the subject only; the body's "Phone No" line reads the same preference
		// untrimmed.
		String phoneNo = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext()).getString("setting_phone", "").trim();
		StringBuffer mailContent = new StringBuffer();
		String mailBody = null;
		mailContent.append("<html><body>");
		mailContent.append(gatherLogData(activity));
		mailContent.append(getEntries("<br/>"));
		mailContent.append("</body></html>");
		mailBody = mailContent.toString();

		String user = ApplicationState.getContext().getString(R.string.username);
		String Password = ApplicationState.getContext().getString(R.string.password);
		// The resource username serves both as the login and as the sender address.
		Mail m = new Mail(user, Password);

		// Produces "STT-logg user: <name> telnr: <phone> Tid: <time>"; every message in this class
		// builds the same subject.
		m.set_subject(new StringBuilder("STT-logg user: ").append(userName)
				.append(" telnr: ").append(phoneNo).append(" Tid: ").append(time).toString());
		m.set_body(mailBody);
		m.set_from(ApplicationState.getContext().getString(R.string.username));
		m.set_to(new String[] { "log.recipient1@mail.example","log.recipient2@mail.example" });

		try {
			m.send();
		} catch (Exception e) {

		}

		try {
			Mail m2 = new Mail(user, "MAIL_PASSWORD_PLACEHOLDER");
			m2.set_subject(new StringBuilder("STT-logg user: ").append(userName)
					.append(" telnr: ").append(phoneNo).append(" Tid: ").append(time).toString());
			m2.set_from(ApplicationState.getContext().getString(R.string.username));
			m2.set_to(new String[] { "log.recipient1@mail.example", "log.recipient2@mail.example"});

			//full path to the file you would like to attach
			String pathToFile = new StringBuilder(
					Environment.getExternalStorageDirectory().toString()).append(
					"/").toString()
					+ "picture.jpg";

			// The attachment message carries only "N/A" as its body.
			m2.set_body("N/A");

			m2.sendAttcahment(pathToFile);

			// The file is deleted only if sendAttcahment returned normally; an exception skips the
			// delete and leaves the file in place.
			File fileDelete = new File(pathToFile);
			fileDelete.delete();	
		} catch (Exception e) {

		}
	}

	/**
	 * Follows the same two-message flow as sendLogAsMail, with three differences: the caller's
	 * reason is inserted between the device data and the log, the second message is built with the
	 * resource password, and it goes to a different pair of recipients.
	 */
	public static void sendLogAsMailWithText(ActivityWithSession activity, String text){
		LoggedInUser loggedInUser = LoggedInUser.getInstance();
		String userName = "N/A";
		if (loggedInUser != null && loggedInUser.user != null) {
			userName = loggedInUser.user.name;
		}
		String time = CalendarUtil.getTimeString();
		String phoneNo = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext()).getString("setting_phone", "").trim();
		StringBuffer mailContent = new StringBuffer();
		mailContent.append("<html><body>");
		mailContent.append(gatherLogData(activity));
		// The reason line ends with both a newline and <BR/>; only the <BR/> renders as a break in
		// the HTML body.
		mailContent.append("Reason to mail : ").append(text).append("\n").append("<BR/>");
		mailContent.append(getEntries("<br/>"));
		mailContent.append("</body></html>");
		String mailBody = mailContent.toString();

		String user = ApplicationState.getContext().getString(R.string.username);
		String Password = ApplicationState.getContext().getString(R.string.password);
		Mail m = new Mail(user, Password);

		m.set_subject(new StringBuilder("STT-logg user: ").append(userName)
				.append(" telnr: ").append(phoneNo).append(" Tid: ").append(time).toString());
		m.set_body(mailBody);
		m.set_from(ApplicationState.getContext().getString(R.string.username));
		m.set_to(new String[] { "log.recipient1@mail.example", "log.recipient2@mail.example"});

		try {
			m.send();
		} catch (Exception e) {

		}

		try {
			Mail m2 = new Mail(user, Password);
			m2.set_subject(new StringBuilder("STT-logg user: ").append(userName)
					.append(" telnr: ").append(phoneNo).append(" Tid: ").append(time).toString());
			m2.set_from(ApplicationState.getContext().getString(R.string.username));
			m2.set_to(new String[] { "log.recipient1@othermail.example", "log.recipient2@othermail.example"});

			//full path to the file you would like to attach
			String pathToFile = new StringBuilder(
					Environment.getExternalStorageDirectory().toString()).append(
							"/").toString()
							+ "picture.jpg";

			m2.set_body("N/A");

			m2.sendAttcahment(pathToFile);

			// As in sendLogAsMail, the file is deleted only when the attachment send returns
			// normally.
			if (pathToFile != null) {
				File fileDelete = new File(pathToFile);
				if (fileDelete != null)
					fileDelete.delete();	
			}
		} catch (Exception e) {

		}


	}

	/**
	 * Returns the whole event log as EventLog.getLog builds it: oldest entry first, with entries
	 * separated by "<br/>".
	 */
	private static String getEntries(String newLine){
		String getLog = EventLog.getLog();
		return getLog;		
	}

	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
	public static String gatherLogData(ActivityWithSession activity) {
		StringBuffer logData = new StringBuffer();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext());
		// The stored value is read as milliseconds for new Date; the default 0 means no login was
		// recorded, and the "First logged in" line is then left out.
		Long loginTime = sharedPreferences.getLong("logginTime", 0);


		logData.append("DM80-1: ").append(activity.session().getDm80ClientsCommunicator().getAddress(Dm80ClientsCommunicator.Dm80Index.PRIMARY)).append("<BR/>");
		logData.append("DM80-1 Connected: ").append(activity.session().getDm80ClientsCommunicator().getConnectionStatus(Dm80ClientsCommunicator.Dm80Index.PRIMARY)).append("<BR/>");

		logData.append("DM80-2: ").append(activity.session().getDm80ClientsCommunicator().getAddress(Dm80ClientsCommunicator.Dm80Index.SECONDARY)).append("<BR/>");
		logData.append("DM80-2 Connected: ").append(activity.session().getDm80ClientsCommunicator().getConnectionStatus(Dm80ClientsCommunicator.Dm80Index.SECONDARY)).append("<BR/>");
		logData.append("Phone No: ").append(sharedPreferences.getString("setting_phone", "")).append("<BR/>");

		logData.append("User: ").append(activity.session().getUserName()).append("<BR/>");

		if (loginTime != 0L) {
			logData.append("First logged in: ").append(CalendarUtil.getFormattedDateTime(new Date(loginTime))).append("<BR/>");
		}
		logData.append("<HR/>");
		// The cast selects the Activity overload of getVersionName. getSvnRevisionName has only a
		// Context form, which an Activity satisfies.
		logData.append("Application Version: ").append(getVersionName((Activity) activity)).append("<BR/>");
		logData.append("Svn revision: ").append(getSvnRevisionName((Activity) activity)).append("<BR/>");
		logData.append("Phone Time: ").append(CalendarUtil.getFormattedDateTime(CalendarUtil.getTime())).append("<BR/>");
		logData.append("Total Phone Memory: ").append(Runtime.getRuntime().totalMemory()).append("<BR/>");
		logData.append("Free Phone Memory: ").append(Runtime.getRuntime().freeMemory()).append("<BR/>");
		logData.append("Phone Model: ").append(android.os.Build.MODEL).append("<BR/>");
		logData.append("Android Version: ").append(android.os.Build.VERSION.SDK_INT).append("<BR/>");
		logData.append("CareApp mode: ").append(activity.session().getSettings().applicationMode).append("<BR/>");
		// File.getFreeSpace, getTotalSpace and getUsableSpace exist from API level 9, so these
		// lines are added only on SDK 9 and newer; older devices get no storage lines.
		if (android.os.Build.VERSION.SDK_INT > 8){
			logData.append("Free Memory: ").append(Environment.getRootDirectory().getFreeSpace()).append("<BR/>");           
            logData.append("Card Free Memory: ").append(Environment.getExternalStorageDirectory().getFreeSpace()).append("<BR/>");   
            logData.append("Data partition Total Memory in bytes: ").append(Environment.getDataDirectory().getTotalSpace()).append("<BR/>");
            logData.append("Data partition Usable Memory in bytes: ").append(Environment.getDataDirectory().getUsableSpace()).append("<BR/>");
            // Integer division truncates to whole megabytes: 5,767,168 usable bytes gives 5 rather
            // than 5.5.
            logData.append("Data partition Usable Memory in MB: ").append(Environment.getDataDirectory().getUsableSpace()/(1024 * 1024)).append("<BR/>");
		}	
		logData.append("<HR/>");
		return logData.toString();
	}

	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
	public static String gatherData(Dm80ClientsCommunicator dm80ClientsCommunicator,Context context) {
		StringBuffer logData = new StringBuffer();
		// Preferences are read through ApplicationState's context; the context argument is used
		// only for the version lookups.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext());
		Long loginTime = sharedPreferences.getLong("logginTime", 0);

		if (dm80ClientsCommunicator != null) {
			logData.append("DM80-1: ").append(dm80ClientsCommunicator.getAddress(Dm80ClientsCommunicator.Dm80Index.PRIMARY)).append("<BR/>");
			logData.append("DM80-1 Connected: ").append(dm80ClientsCommunicator.getConnectionStatus(Dm80ClientsCommunicator.Dm80Index.PRIMARY)).append("<BR/>");

			logData.append("DM80-2: ").append(dm80ClientsCommunicator.getAddress(Dm80ClientsCommunicator.Dm80Index.SECONDARY)).append("<BR/>");
			logData.append("DM80-2 Connected: ").append(dm80ClientsCommunicator.getConnectionStatus(Dm80ClientsCommunicator.Dm80Index.SECONDARY)).append("<BR/>");
		}
		logData.append("Phone No: ").append(sharedPreferences.getString("setting_phone", "")).append("<BR/>");

		if (LoggedInUser.getInstance() != null && LoggedInUser.getInstance().user != null) {
			if(LoggedInUser.getInstance().user.name != null)
				logData.append("User: ").append(LoggedInUser.getInstance().user.name).append("<BR/>");
		}
		if (loginTime != 0L) {
			logData.append("First logged in: ").append(CalendarUtil.getFormattedDateTime(new Date(loginTime))).append("<BR/>");
		}
		logData.append("<HR/>");
		logData.append("Application Version: ").append(getVersionName(context)).append("<BR/>");
		logData.append("Svn revision: ").append(getSvnRevisionName(context)).append("<BR/>");
		logData.append("Phone Time: ").append(CalendarUtil.getFormattedDateTime(CalendarUtil.getTime())).append("<BR/>");
		logData.append("Total Phone Memory: ").append(Runtime.getRuntime().totalMemory()).append("<BR/>");
		logData.append("Free Phone Memory: ").append(Runtime.getRuntime().freeMemory()).append("<BR/>");
		logData.append("Phone Model: ").append(android.os.Build.MODEL).append("<BR/>");
		logData.append("Android Version: ").append(android.os.Build.VERSION.SDK_INT).append("<BR/>");
		if (android.os.Build.VERSION.SDK_INT > 8){
			logData.append("Free Memory: ").append(Environment.getRootDirectory().getFreeSpace()).append("<BR/>");           
            logData.append("Card Free Memory: ").append(Environment.getExternalStorageDirectory().getFreeSpace()).append("<BR/>");   
            logData.append("Data partition Total Memory in bytes: ").append(Environment.getDataDirectory().getTotalSpace()).append("<BR/>");
            logData.append("Data partition Usable Memory in bytes: ").append(Environment.getDataDirectory().getUsableSpace()).append("<BR/>");
            logData.append("Data partition Usable Memory in MB: ").append(Environment.getDataDirectory().getUsableSpace()/(1024 * 1024)).append("<BR/>");
		}	
		logData.append("<HR/>");
		return logData.toString();
	}

	/**
	 * Returns "N/A" for a null context, the fallback "Okänd version." when the package lookup
	 * throws NameNotFoundException, and the package versionName otherwise.
	 */
	private static CharSequence getVersionName(Context context) {
		String versionName = "N/A";
		if (context != null) {
			versionName = "Okänd version.";
			PackageInfo pinfo;
			try {
				pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionName;
	}

	/**
	 * Reports the package versionCode as text, so versionCode 57 yields "57"; the fallbacks match
	 * getVersionName.
	 */
	private static CharSequence getSvnRevisionName(Context context) {
		String svnRevisionName = "N/A";
		if (context != null) {
			svnRevisionName = "Okänd revision.";
			PackageInfo pinfo;
			try {
				pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				svnRevisionName =  new StringBuilder().append(pinfo.versionCode).toString() ;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return svnRevisionName;
	}

	/**
	 * Activity counterpart of getVersionName(Context), with the same three outcomes; gatherLogData
	 * reaches it through its cast.
	 */
	private static CharSequence getVersionName(Activity activity) {
		String versionName = "N/A";
		if (activity != null) {
			versionName = "Okänd version.";
			PackageInfo pinfo;
			try {
				pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				versionName = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionName;
	}

	/**
	 * Single-message variant for callers holding a communicator and a Context: it mails the
	 * gatherData report plus the event log, attaches no picture, and swallows send failures.
	 */
	public static void sendLogToPhone(Dm80ClientsCommunicator dm80ClientsCommunicator,Context context){
		LoggedInUser loggedInUser = LoggedInUser.getInstance();
		String userName = "N/A";
		if (loggedInUser != null && loggedInUser.user != null) {
			userName = loggedInUser.user.name;
		}
		String time = CalendarUtil.getTimeString();
		String phoneNo = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext()).getString("setting_phone", "").trim();
		StringBuffer mailContent = new StringBuffer();
		String mailBody = null;
		mailContent.append("<html><body>");
		mailContent.append(gatherData(dm80ClientsCommunicator,context));
		mailContent.append(getEntries("<br/>"));
		mailContent.append("</body></html>");
		mailBody = mailContent.toString();

		String user = ApplicationState.getContext().getString(R.string.username);
		String Password = ApplicationState.getContext().getString(R.string.password);
		Mail m = new Mail(user, Password);

		m.set_subject(new StringBuilder("STT-logg user: ").append(userName)
				.append(" telnr: ").append(phoneNo).append(" Tid: ").append(time).toString());
		m.set_body(mailBody);
		m.set_from(ApplicationState.getContext().getString(R.string.username));
		m.set_to(new String[] { "log.recipient1@mail.example", "log.recipient2@mail.example"});
		
		try {
			m.send();
		} catch (Exception e) {

		}
	}

	/**
	 * Like sendLogToPhone, except the body carries BLEValues.getLog() in place of the event log.
	 */
	public static void sendBLELogToPhone(Dm80ClientsCommunicator dm80ClientsCommunicator,Context context){
		LoggedInUser loggedInUser = LoggedInUser.getInstance();
		String userName = "N/A";
		if (loggedInUser != null && loggedInUser.user != null) {
			userName = loggedInUser.user.name;
		}
		String time = CalendarUtil.getTimeString();
		String phoneNo = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext()).getString("setting_phone", "").trim();
		StringBuffer mailContent = new StringBuffer();
		String mailBody = null;
		mailContent.append("<html><body>");
		mailContent.append(gatherData(dm80ClientsCommunicator,context));
		String log = BLEValues.getLog();
		// TextUtils.isEmpty is true for both null and "", so either case writes "No lock running"
		// instead of an empty section.
		if (TextUtils.isEmpty(log)) {
			mailContent.append("No lock running");
		} else {
			mailContent.append(log);
		}
		mailContent.append("</body></html>");
		mailBody = mailContent.toString();

		String user = ApplicationState.getContext().getString(R.string.username);
		String Password = ApplicationState.getContext().getString(R.string.password);
		Mail m = new Mail(user, Password);

		m.set_subject(new StringBuilder("STT-logg user: ").append(userName)
				.append(" telnr: ").append(phoneNo).append(" Tid: ").append(time).toString());
		m.set_body(mailBody);
		m.set_from(ApplicationState.getContext().getString(R.string.username));
		m.set_to(new String[] { "log.recipient1@mail.example", "log.recipient2@mail.example"});

		try {
			m.send();
		} catch (Exception e) {

		}
	}

}
