/*
 * Screen where the user writes a text to send along with the log by mail, or cancels. Send runs
 * LogHandler.sendLogAsMailWithText on a worker thread behind a progress dialog and then closes the
 * screen. Cancel and the back key both delete picture.jpg from the root of external storage before
 * leaving.
 */
package se.dravavia.tesmobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.log.LogHandler;
import se.dravavia.tesmobile.ui.TitleBarHelper;

public class MailActivity extends SttMobileActivity implements
		View.OnClickListener {

	private Button sendButton;
	private Button cancelButton;
	private EditText mailText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_reason);
		TitleBarHelper.setTitle(this, getString(R.string.menu_send_log));
		sendButton = (Button) findViewById(R.id.send_mail);
		cancelButton = (Button) findViewById(R.id.cancel_mail);
		mailText = (EditText) findViewById(R.id.sendmailtext);
		sendButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	public void onClick(View v) {

		// Hide keybord if visible

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden first for both buttons, so it is gone before the progress dialog
		// appears or the screen closes.
		imm.hideSoftInputFromWindow(mailText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		if (v.getId() == R.id.send_mail) {
			sendLogAsMail(this);
		} else if (v.getId() == R.id.cancel_mail) {
			// Cancel removes the same picture file as onBackPressed, then finishes without
			// sending.
			String fileName = Environment.getExternalStorageDirectory()
					.toString() + "/" + "picture.jpg";
			if (fileName != null) {
				File f = new File(fileName);
				if (f != null) {
					f.delete();
				}
			}
			finish();
		}
	}

	private void sendLogAsMail(final MailActivity activity) {

		final ProgressDialog pd = ProgressDialog.show(activity, "",
				getText(R.string.ALERT_SENDING_DATA), true);
		// The mail call runs off the UI thread so the indeterminate progress dialog can show. The
		// dialog is dismissed and the activity finished only after sendLogAsMailWithText returns.
		Thread t = new Thread() {
			@Override
			public void run() {

				LogHandler.sendLogAsMailWithText(activity, mailText.getText()
						.toString());
				pd.dismiss();
				finish();
			}
		};
		t.start();
	}

	@Override
	public void onBackPressed() {
		// Leaving with the back key deletes the same file as the cancel button.
		String fileName = Environment.getExternalStorageDirectory().toString()
				+ "/" + "picture.jpg";
		if (fileName != null) {
			File f = new File(fileName);
			if (f != null) {
				f.delete();
			}
		}
		super.onBackPressed();
	}
}
