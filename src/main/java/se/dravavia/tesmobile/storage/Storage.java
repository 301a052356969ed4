package se.dravavia.tesmobile.storage;

import android.content.Context;
import android.content.SharedPreferences;

import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.User;

/**
 * Base of the table storages. They own their rows by user name; when no user is logged in,
 * getUser gives the last one that logged in.
 */
public abstract class Storage {

	/**
	 * The user saved by the last login (Session.saveUserInfo), never null; empty fields when
	 * none was saved.
	 */
	protected User getUser(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(Session.PREF_LOGIN_FILE, 0);
		User user = new User();
		user.name = settings.getString("username", "");
		user.password = settings.getString("password", "");
		user.pwd2 = settings.getString("RSA", "");
		user.teamId = settings.getString("teamId", "");
		user.personnelId = settings.getString(Session.PREF_PERSONNEL_ID, "");
		return user;
	}
}
