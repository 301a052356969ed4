/*
 * Fullscreen dialog that locks the app until the logged-in user enters their password again or
 * logs out. Showing it sets the Session lock. Unlock compares the MD5 sum of the entry with the
 * stored password; a match dismisses the panel and clears the lock, and a mismatch shows a toast.
 * Logout resets the session times, starts the session logout and deletes stored data. After two
 * seconds it closes the progress dialog, calls the LogoutListner and dismisses the panel. The back
 * and search keys are swallowed.
 */
package se.dravavia.tesmobile.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.CommonVisitStorage;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.LoggedInUser;
import se.dravavia.tesmobile.storage.PersonInfoStorage;
import se.dravavia.tesmobile.storage.RequiredVisitDataStorage;
import se.dravavia.tesmobile.storage.VisitStorage;
import se.dravavia.tesmobile.util.CryptoUtil;

public class PinUnlockPanel extends Dialog {
	private Session mSession;
	private LogoutListner mListener;
	ProgressDialog mDialog;

	/**
	 * Create a PinUnlockPanel
	 */
	public PinUnlockPanel(Context context, Session session,
			LogoutListner listner) {
		super(context, R.style.UnlockPanel);
		mSession = session;
		mListener = listner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window winP = getWindow();
		if (winP != null) {
			EventLog.add("window is: " + winP);
		}
		// The panel covers the status bar as well.
		winP.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.unlockpin);
		initView();
		// Resets the label and clears any earlier entry each time the dialog is created.
		updateView();
	}

	void initView() {
		mEntry = (EditText) findViewById(R.id.entry);
		mLabel = (TextView) findViewById(R.id.label);
		mUnlockButton = (Button) findViewById(R.id.unlock);
		mUnlockButton.setOnClickListener(mUnlockListener);
		mLogoutButton = (Button) findViewById(R.id.logout);
		mLogoutButton.setOnClickListener(mLogoutListener);
	}

	void updateView() {
		mLabel.setText(getContext().getText(R.string.PASSWORD_TEXT));
		mEntry.getText().clear();
		mEntry.setFocusable(true);
	}

	public void show() {
		super.show();
		// The lock flag is set after the dialog is shown. Within this class it is cleared only by
		// a successful unlock.
		Session.setLocked(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Eat all of these keys since we don't want the user to
		// leave the kiosk...
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Returning true consumes the key, so the dialog cannot be closed with back or search.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The listener to use for when someone presses the "unlock" button.
	 */
	View.OnClickListener mUnlockListener = new View.OnClickListener() {
		public void onClick(View v) {
			String code = mEntry.getText().toString();
			// An empty entry is ignored. If there is no logged-in user, nothing happens either.
			if (!TextUtils.isEmpty(code)) {
				LoggedInUser loggedInUser = LoggedInUser.getInstance();
				// The stored password is held as an MD5 digest string, so the entry is hashed
				// before the equals comparison.
				String enteredPassword = CryptoUtil.md5Sum(code);
				if (loggedInUser != null && loggedInUser.user != null) {
					if (loggedInUser.user.password.equals(enteredPassword)) {
						PinUnlockPanel.this.dismiss();
						Session.setLocked(false);
						// Clearing the entry means the next lock starts with an empty field.
						mEntry.getText().clear();
					} else {
						handleFailure();
					}
				}
			}
		}
	};
	View.OnClickListener mLogoutListener = new View.OnClickListener() {
		public void onClick(View v) {
			mDialog = ProgressDialog.show(getContext(), null, getContext()
					.getText(R.string.log_out));

			mSession.setOffTime(-1L);
			mSession.setOnTime(-1L);

			mSession.storeUpgradeAction(true);
			// Both callbacks are empty, so the cleanup below runs right away and does not depend
			// on the logout result.
			mSession.logoutUser(new Session.LogoutCallback() {

				public void onSuccess() {
				}

				public void onFailure(int errorcode, String message) {
				}

			});

			RequiredVisitDataStorage.cleanRequiredVisitAllFiles();
			LockInfoStorage lis = new LockInfoStorage(getContext());
			lis.deleteAllLockInfoExceptProtected();
			PersonInfoStorage pis = new PersonInfoStorage(getContext());
			pis.deleteAllPersonInfoExceptProtected();
			VisitStorage vs = new VisitStorage(getContext());
			CommonVisitStorage cvs = new CommonVisitStorage(getContext() );
			// timeToStoreFinishedVisits is in seconds and is multiplied by 1000 to get
			// milliseconds. For example, 3600 gives a cutoff one hour ago, and older visit entries
			// are deleted.
			Date compareToDate = new Date(System.currentTimeMillis()
					- mSession.getSettings().timeToStoreFinishedVisits * 1000);
			vs.deleteOldEntries(compareToDate);
			cvs.deleteOldEntries(compareToDate);
			vs.deleteAllInactiveVisit();
			// Keeps the progress dialog up for two seconds before mPbo finishes the logout through
			// the listener.
			mHandler.postDelayed(mPbo, 2000L);
		}

		Runnable mPbo = new Runnable() {
			public void run() {
				mDialog.dismiss();
				mListener.logout();
				dismiss();
			}
		};
	};

	private EditText mEntry;
	private TextView mLabel;
	private Button mUnlockButton;
	private Button mLogoutButton;

	/**
	 * The handler is used only to post delayed runnables on the thread that created the panel; it
	 * handles no messages.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};

	void handleFailure() {
		Toast.makeText(getContext(),
				getContext().getText(R.string.PASSWORD_WRONG),
				Toast.LENGTH_SHORT).show();
	}

	void showUnlockSuccess() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				PinUnlockPanel.this.dismiss();
			}
		}, 500);
	}

	/**
	 * Implemented by the owner of the panel, which performs the app-level logout after the cleanup
	 * and delay.
	 */
	public interface LogoutListner {
		void logout();
	}
}
