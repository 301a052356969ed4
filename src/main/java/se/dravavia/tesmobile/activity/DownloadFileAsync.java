/*
 * Runs in the AsyncTask order: onPreExecute builds the dialog on the UI thread, doInBackground
 * streams the response body into the file and publishes whole percentages, onProgressUpdate moves
 * the bar, and onPostExecute either shows a toast or starts an ACTION_VIEW with the APK type.
 * Every failure in the background step ends as a null file.
 */
package se.dravavia.tesmobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.log.EventLog;

/**
 * The app's self-update: downloads the APK at the given URL to the app's private files folder under
 * the given file name, with a progress dialog, then opens it for installation.
 */
public class DownloadFileAsync extends AsyncTask<String, Integer, File> {
	public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	private String mApkName;
	private Context mContext;
	private Activity mActivity;
	private ProgressDialog mProgressDialog;

	public DownloadFileAsync(String apkName, Context context, Activity activity) {
		mApkName = apkName;
		mContext = context;
		mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getText(R.string.download_app_progress));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/** Returns the downloaded file, or null when the download failed. */
	@Override
	protected File doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.connect();
			// Any status other than 200 counts as a failure, so the null result leads to the
			// toast.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				EventLog.add("App download failed: HTTP " + connection.getResponseCode());
				return null;
			}
			// This is -1 when the server sends no length, and then no progress is published.
			int length = connection.getContentLength();
			File dir = mContext.getFilesDir();
			dir.mkdirs();
			File file = new File(dir, mApkName);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
					if (length > 0) {
						// The long total keeps total * 100 from overflowing an int; for example,
						// 4,096,000 of 8,192,000 bytes gives 50.
						publishProgress((int) (total * 100 / length));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// The file is made readable by all so that the package installer, another app, can
			// open it in the private folder.
			file.setReadable(true, false);
			return file;
		} catch (Exception e) {
			EventLog.addError("App download failed", e);
			return null;
		} finally {
			// This runs on every path, including the early return and the catch.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		mProgressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		// A failed dismiss is ignored, so the result is still handled.
		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {
		}
		if (file == null) {
			Toast.makeText(mContext, R.string.upgrade_failed, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), APK_MIME_TYPE);
		// The flag is needed because mContext need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
