package se.dravavia.tesmobile.activity;

import android.app.ListActivity;
import android.os.Bundle;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;

/**
 * A base list activity that gives access to the application session.
 */
public abstract class DravaviaListActivityWithoutPin extends ListActivity
		implements ActivityWithSession {
	
	/**
	 * The application object must be an ApplicationState, or this cast throws ClassCastException.
	 */
	@Override
	public Session session() {
		return ((ApplicationState) getApplication()).session();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
