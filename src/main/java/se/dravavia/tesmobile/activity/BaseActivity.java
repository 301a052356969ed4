package se.dravavia.tesmobile.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;

/**
 * Base of the toolbar screens: sets the subclass's layout, which holds a Toolbar with id toolbar,
 * and makes that toolbar the action bar.
 */
public abstract class BaseActivity extends AppCompatActivity implements ActivityWithSession {
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	protected abstract int getLayoutResource();

	protected void setActionBarIcon(int iconRes) {
		toolbar.setNavigationIcon(iconRes);
	}

	protected void setBackgroundColor(int color) {
		toolbar.setBackgroundColor(color);
	}

	@Override
	public Session session() {
		return ((ApplicationState) getApplication()).session();
	}
}
