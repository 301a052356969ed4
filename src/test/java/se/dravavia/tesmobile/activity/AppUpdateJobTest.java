/*
 * Adds a required app version 9.9 and its URL to the seed, pointing at a web server on this
 * machine, so that the main screen offers an upgrade after login. Accepting the offer sends
 * DownloadFileAsync to that server. On success the downloaded file is opened through an
 * ACTION_VIEW intent, which AppHost records in elsewhere; on a 404 the app shows the
 * upgrade_failed toast and opens nothing.
 */
package se.dravavia.tesmobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;

/**
 * A newer required app version from the server: the main screen offers it, and DownloadFileAsync
 * fetches the file from the server's URL (a web server on this machine) and opens it for install.
 */
public class AppUpdateJobTest extends AppTestBase {
	/**
	 * The exact bytes served; the install test compares the downloaded file with them byte for
	 * byte.
	 */
	private static final byte[] APK = "PK\3\4 the new version of the app".getBytes();
	private HttpServer web;
	/** Whether the web server has the file. */
	private volatile boolean published = true;

	@Override
	protected String seed(String xml) throws Exception {
		// seed runs in AppTestBase's @Before before the DM80 server starts, so the port exists
		// when the URL is written; port 0 picks a free one.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/apps/CareApp_9.9.apk", exchange -> {
			// With a length of -1 no body is sent, so the 404 case writes an empty array.
			exchange.sendResponseHeaders(published ? 200 : 404, published ? APK.length : -1);
			exchange.getResponseBody().write(published ? APK : new byte[0]);
			exchange.close();
		});
		web.start();
		// The URL ends in /apps/, and the context above is that URL plus CareApp_9.9.apk, the file
		// name the install test expects.
		return xml.replace("</LoginSettings>", "<RequiredAppVersionAndroid>9.9</RequiredAppVersionAndroid><RequiredAppUrlAndroid>http://127.0.0.1:"
				+ web.getAddress().getPort() + "/apps/</RequiredAppUrlAndroid></LoginSettings>");
	}

	@After
	public void stopWebServer() {
		web.stop(0);
	}

	private void acceptTheOffer() {
		login("anna", "anna123", 0);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.dialog_lock_app_upgrade)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.serve();
	}

	@Test
	public void theNewVersionIsDownloadedAndOpenedForInstall() throws Exception {
		acceptTheOffer();

		// The install intent names no component of this app, so AppHost stores it in elsewhere
		// instead of opening it.
		assertTrue(host.waitFor(20000, () -> !host.elsewhere.isEmpty()));
		Intent install = host.elsewhere.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(DownloadFileAsync.APK_MIME_TYPE, install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("CareApp_9.9.apk", apk.getName());
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aFileTheWebServerLacksEndsInTheFailureNotice() {
		// Set before the offer is accepted, so the app's only download request gets the 404.
		published = false;
		acceptTheOffer();

		assertTrue(host.waitFor(20000, () -> host.app.getString(R.string.upgrade_failed).equals(ShadowToast.getTextOfLatestToast())));
		// A failed download must not open anything for install.
		assertTrue(host.elsewhere.isEmpty());
	}
}
