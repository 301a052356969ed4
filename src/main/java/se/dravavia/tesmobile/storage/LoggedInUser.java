package se.dravavia.tesmobile.storage;

import se.dravavia.tesmobile.data.User;

/**
 * The user of the current login and the app version that login reports, held in memory only.
 * After a restart of the process the storages fall back to Storage.getUser.
 */
public class LoggedInUser {
	private static final LoggedInUser instance = new LoggedInUser();

	public User user;
	public String applicationVersion;

	private LoggedInUser() {
	}

	public static LoggedInUser getInstance() {
		return instance;
	}
}
