/*
 * Runs the login screen. It collects a username and password, checks them along with stored phone
 * and address settings, then hashes and encrypts the password and starts the session login. A
 * successful login goes through TeamSelectionActivity under request SELECT_GROUP and then on to
 * MainActivity. Status and errors appear as LoginDialogs chosen by numeric id through dialogShow.
 * dialogShow also sets the static isLoading flag, which onResume and TeamSelectionActivity read so
 * they do not redirect in the middle of a login. A Handler message posted when a login starts
 * fires after three minutes unless success or failure removes it first.
 */
package se.dravavia.tesmobile.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import org.acra.ErrorReporter;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.activity.SettingsActivity;
import se.dravavia.tesmobile.activity.SttMobileActivity;
import se.dravavia.tesmobile.activity.TeamSelectionActivity;
import se.dravavia.tesmobile.activity.VersionLoader;
import se.dravavia.tesmobile.data.Department;
import se.dravavia.tesmobile.data.PreviousUsers;
import se.dravavia.tesmobile.data.SessionSettings;
import se.dravavia.tesmobile.data.User;
import se.dravavia.tesmobile.dialogs.LoginDialogs;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.log.LogHandler;
import se.dravavia.tesmobile.storage.LoggedInUser;
import se.dravavia.tesmobile.util.CryptoUtil;

public class LoginActivity extends SttMobileActivity {

	private DialogFragment mDialogFragment;
	/**
	 * Static, so it is shared across instances and exposed through isLoading(). dialogShow sets it
	 * true and dialogDismiss clears it.
	 */
	private static boolean isLoading = false;
	private static final int MSG_CANCEL_RUN = 100;
	private ArrayAdapter<String> adapter;

	// Constants for storage of preferences
	public static final String PREF_USER_NAME = "username";
	public static final String PREF_USER_PASSWORD = "password";
	public static final String PREF_USER_RSA_PASSWORD = "RSA";
	public static final String PREF_LOGGIN_TIME = "logginTime";
	public static final String PREF_LOGOUT_TIME = "logoutTime";
	public static final int NOTFICATION_ID = 145635;
	SharedPreferences mPrefs;
	private static final int SELECT_GROUP = 1;

	AutoCompleteTextView usernameEditText ;
	private EditText passwordEditText;

	ImageView mSettingImage;

    /**
     * Cleared in onPause and set in onResume only when no redirect happens. It gates the timeout
     * dialog and the dismissal after sending the log.
     */
    private boolean isActivityVisible = false;

    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CANCEL_RUN : {

                    // While the activity is hidden, the message reposts itself every 10000 ms
                    // until the activity is visible, then shows dialog 2.
                    if(isActivityVisible){
                        dialogShow(2);
                    }else {

                        // Retry later until the activity is visible again
                        if(mHandler != null){
                            Message msg1 = mHandler.obtainMessage(MSG_CANCEL_RUN);
                            mHandler.sendMessageDelayed(msg1, 10000);
                        }
                    }

                    break;
                }
                default :
                    super.handleMessage(msg);
                    break;
            }
        }
    };

	@Override
	public void onPause() {
		super.onPause();
		EventLog.add("LoginActivity NotVisible");
        isActivityVisible = false;

	}

	@Override
	public void onResume() {
		super.onResume();
		EventLog.add("LoginActivity Visible");
		if (session() != null) {
            boolean isPrimaryloggedin = session().getPrimaryLogginInfo();
            boolean isSecondaryloggedin = session().getSecondaryLogginInfo();
            // Reloads the stored primary and secondary login flags into the session before
            // isLoggedIn is checked.
            session().setloginInfo(isPrimaryloggedin, isSecondaryloggedin);
			// Check if a user is already logged in - if that is the case,
			// redirect immediately.
			// Only if we're not already in the middle of logging in.
			if (session().isLoggedIn() && !isLoading && !TeamSelectionActivity.isLoading()) {
				EventLog.add("Already logged in, redirecting...");
				gotoAuthorizedAppMode();
				return;
			}
            else
            {
                isActivityVisible = true;
            }

		}

        // Suggestions are rebuilt from the saved users on each resume. A threshold of 1 offers
        // matches after the first typed character.
        Vector<String> users = PreviousUsers.getUsersFromFile(false, this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                users);

        usernameEditText.setAdapter(adapter);
        usernameEditText.setThreshold(1);


	}

	private void gotoAuthorizedAppMode() {

		// If the no-module flag is set, the user stays here and sees dialog 2. Otherwise
		// MainActivity starts and this activity finishes, so Back does not return to it.
		if (session().getSettings().isModuleSet(SessionSettings.BITMASK_ROLE_MODULE_NONE, true)) {
			dialogShow(2);
		} else {
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}

	}

	@Override
	public void onNewIntent (Intent intent)
	{	
		// A "userName" extra pre-fills the username field; a missing or empty extra leaves the
		// field unchanged.
		if(intent != null)
		{
			String userNameExtra = intent.getStringExtra("userName");
			if(userNameExtra != null && !TextUtils.isEmpty(userNameExtra))
			{
				usernameEditText = (AutoCompleteTextView)findViewById(R.id.usernamefield) ; 
				usernameEditText.setText(userNameExtra);

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Store the app version in LoggedInUser
		VersionLoader loadVersion = new VersionLoader(this);
		// The app version string is stored on the LoggedInUser singleton.
		LoggedInUser lu = LoggedInUser.getInstance();
		String appVersion = loadVersion.getVersionNameAndCode();
		lu.applicationVersion = appVersion;

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		setContentView(R.layout.login);

		usernameEditText = (AutoCompleteTextView)findViewById(R.id.usernamefield) ; 
		passwordEditText = (EditText) findViewById(R.id.passwordfiled);

		// The keyboard's done key is labelled as login and calls login, just like the button.
		passwordEditText.setImeActionLabel(getString(R.string.button_login), EditorInfo.IME_ACTION_DONE);

		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
					handled = true;
				}
				return handled;
			}
		});

		mSettingImage = (ImageView) findViewById(R.id.settings);
		mSettingImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(LoginActivity.this, SettingsActivity.class);
                startActivity(i);

            }
        });

		// Setting text for the login button
		Button   launch              = (Button)findViewById(R.id.login);
		launch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The outer switch is on the result code and the inner one on the request code. Only
		// SELECT_GROUP is acted on.
		switch (resultCode) {

		case Activity.RESULT_OK:

			switch (requestCode) {
			case SELECT_GROUP:

				gotoAuthorizedAppMode();

			}
			return;

		case Activity.RESULT_CANCELED:

			switch (requestCode) {

			case SELECT_GROUP:

				EventLog.add("activity.RESULT_CANCELED - logging out");
				try {
					dialogDismiss();
					// Login flags are cleared on a worker thread. The logout callbacks post dialog
					// 2 with runOnUiThread, on both success and failure.
					new Thread(new Runnable() {public void run() {
						session().storeLogginInfo(false, false);
					}} ).start();
					session().logoutUser(new Session.LogoutCallback() {
						@Override
						public void onSuccess() {

							dialogDismiss();
							runOnUiThread(new Runnable() {
								public void run() {
									dialogShow(2);
								}
							});

						}

						@Override
						public void onFailure(int reason, String debugMessage) {
							dialogDismiss();
							runOnUiThread(new Runnable() {
								public void run() {
									dialogShow(2);
								}
							});
						}
					});
				} catch (Exception e) {
				}

			}
		}

	}

	/**
	 * Dialog 13 stays up while LogHandler sends the log on a worker thread. It is dismissed
	 * afterwards only if the activity is still visible.
	 */
	public void sendLogAsMail() {
		dialogShow(13);	
		final Activity loginActivity = this;
		Thread logSenderThread = new Thread() {
			@Override
			public void run() {
				LogHandler.sendLogAsMail((SttMobileActivity) loginActivity);
				if(isActivityVisible){
					dialogDismiss();	
				}
			}
		};
		logSenderThread.start();
	}

	public static boolean isLoading() {
		return isLoading;
	}

	/**
	 * Copies the raw alarm sound to the public Ringtone directory as
	 * STTAlarmSignal.wav, unless the file is already present.
	 * 
	 * @throws IOException
	 */
	private void moveAlarmSound() throws IOException {

		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
		File file = new File(path, "STTAlarmSignal.wav");
		// The directory is created before the existence check, and an existing file is left
		// untouched.
		path.mkdirs();
		if (!file.exists())
		{
			InputStream is;
			OutputStream os;
			is = getResources().openRawResource(R.raw.alarm);
			try {
				os = new FileOutputStream(file);
				try {
					// The buffer is sized by available() and written in one call. The inner
					// finally closes the output and the outer one closes the input, even when a
					// step throws.
					byte[] data = new byte[is.available()];
					is.read(data);
					os.write(data);
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
		} else {

			EventLog.add("FILE EXISTS");
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean success = super.onKeyDown(keyCode, event);

		// A long press on the menu key is reported as handled whatever super returned.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			success = true;
		}

		return success;
	}


	public void dialogShow(int dialog) {

		// Only one dialog is tracked at a time, so the previous one is dismissed first. isLoading
		// becomes true for every dialog, error dialogs included.
		dialogDismiss();
		mDialogFragment = LoginDialogs.newInstance(dialog);
		mDialogFragment.show(getSupportFragmentManager(), "dialog");
		isLoading = true;

	}

	private void dialogDismiss() {
		if (mDialogFragment != null) {
			// Errors from dismiss are swallowed, and isLoading is cleared either way.
			try {
				mDialogFragment.dismiss();
			} catch (Exception e) {
			}
		}
		isLoading = false;
	}

	public void logoutUser()
	{	
		// Both callbacks are empty, so the logout result is ignored.
		session().logoutUser(new Session.LogoutCallback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailure(int reason, String debugMessage) {
			}
		});
	}

	private void login()
	{	

		// Each login attempt copies the alarm sound on its own thread, whatever the validation
		// outcome. An IOException is only logged.
		new Thread(new Runnable() { public void run() {
			try {
				moveAlarmSound();
			} catch (IOException e) {
				EventLog.add("DID NOT WORK: " + e);
			}
		}}).start();

		passwordEditText = (EditText) findViewById(R.id.passwordfiled);

		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		String userName = usernameEditText.getText().toString();

		if(adapter != null) {
			// The typed name joins the suggestions before validation runs.
			adapter.add(userName);
		}

		String password = passwordEditText.getText().toString();
		String phoneNumber = mPrefs.getString("setting_phone", "").trim();
		String dm80Address = mPrefs.getString("setting_dm80_1", "").trim();

		// These values are attached as custom data to ACRA crash reports.
		ErrorReporter.getInstance().putCustomData("PhoneNumber", phoneNumber);
		ErrorReporter.getInstance().putCustomData("KEY_DM80_1", dm80Address);
		ErrorReporter.getInstance().putCustomData("UserName", userName);

		// Checks run in order: username, password, then the setting_dm80_1 and setting_phone
		// preferences. The first empty value shows dialog 7, 6, 8 or 9 respectively, and login
		// stops there.
		if(userName == null || userName.length() <= 0)
		{
			dialogShow(7);
		}
		else if(password == null || password.length() <= 0)
		{
			dialogShow(6);
		}
		else if(dm80Address == null || dm80Address.length() <= 0)
		{
			dialogShow(8);
		}
		else if(phoneNumber == null || phoneNumber.length() <= 0)
		{
			dialogShow(9);
		}
		else
		{
			// The user is added to the saved previous users only after every check passes.
			PreviousUsers.saveUser(userName, getApplicationContext());
			if (usernameEditText != null && passwordEditText != null) {
				// Model information for user and password
				User userToLogin = null;

				if(userToLogin == null && userName != null && userName.length() > 0)
				{
					userToLogin = new User();
					userToLogin.name = userName;
				}

				if(userToLogin != null) {
					// MD5 hash and RSA encrypted form of the password

					userToLogin.password = CryptoUtil.md5Sum(password);
					// If RSA encryption throws, the exception is swallowed and pwd2 keeps the
					// literal string "null".
					String pwd2 = "null";
					try {
						pwd2 = CryptoUtil.rsaEncrypt(password);
					} catch (Exception e) {
					}

					userToLogin.pwd2 = pwd2;

					// If a logout is still in progress, the communicator is disconnected before
					// the new login.
					if(session().isLoggingOut())
					{
						session().getDm80ClientsCommunicator().disconnect();
					}
					if(session().checkInternetConnection()) {
						Message msg = mHandler.obtainMessage(MSG_CANCEL_RUN);
						// 180000 ms is 3 minutes. Both login callbacks remove this message, so it
						// fires only if neither has arrived by then.
						mHandler.sendMessageDelayed(msg, 180000); //cancel run after 3mins 
						dialogShow(11);
						session().saveUserInfo(userToLogin);
						session().loginUserFromActivity(userToLogin, new Session.LoginCallback() {

							@Override
							public void onSuccess() {

								runOnUiThread(new Runnable() {
									public void run() {

										SharedPreferences.Editor editor = mPrefs.edit();
										// Records the successful login time in preferences under
										// PREF_LOGGIN_TIME.
										editor.putLong(PREF_LOGGIN_TIME, Calendar.getInstance().getTimeInMillis());
										editor.commit();

										if(mHandler != null){
											mHandler.removeMessages(MSG_CANCEL_RUN);	
										}
										Vector<Department> teamList = session().getDepartmentList();
										Intent intent = new Intent(LoginActivity.this, TeamSelectionActivity.class);

										// With exactly one department, it is made active and its
										// id is passed as "TeamId". Otherwise
										// TeamSelectionActivity starts without that extra.
										if(teamList.size() == 1) {
                                            session().getSettings().setActiveDepartment(teamList.firstElement());
                                            intent.putExtra("TeamId", teamList.firstElement().mGuid);
                                        }
										// The result comes back through onActivityResult with
										// request code SELECT_GROUP.
										startActivityForResult(intent, SELECT_GROUP);

										dialogDismiss();
									}
								});
							}

							@Override
							public void onFailure(final int reason, String debugMessage) {
								runOnUiThread(new Runnable() {
									public void run() {
										if(mHandler != null){
											mHandler.removeMessages(MSG_CANCEL_RUN);	
										}
										dialogDismiss();
										// Reasons 3, 4 and 10 show the dialog whose id equals the
										// reason. Any other reason shows dialog 2.
										if(reason == 3	 ||
												reason == 4 ||
												reason == 10)
										{
											dialogShow(reason);
										}
										else {
                                            dialogShow(2);
                                        }
									}
								});

							}
						});
					} else {
						// With no connection, logout is requested with its result ignored, and
						// dialog 5 is shown.
						session().logoutUser(new Session.LogoutCallback() {
							@Override
							public void onSuccess() {

							}

							@Override
							public void onFailure(int reason, String debugMessage) {
							}
						});

						dialogShow(5);
					}
				}
			}
		}
	}

}
