/*
 * Runs alarms through the alarm screen after a take. A presence tag scan, reason and service picks
 * and the sign step complete an alarm and post it to the server. Services ticked before presence
 * don't move the alarm past presence, and a phone without NFC signs through buttons alone. Voice
 * alarms are checked against call-state changes that the app's service hears, each of which moves
 * the stored status. The call and scan helpers feed those phone events in and then run the host's
 * pending work.
 */
package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNfcAdapter;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.service.SttMobileService;

/** Handle alarm: the alarm screen's steps from presence to signing, and the calls of voice alarms. */
public class HandleAlarmJobTest extends AlarmJobTestBase {

	@Test
	public void presenceByTagReasonServicesAndSignCompleteTheAlarm() throws Exception {
		loginBoInAlarmMode();
		console("alarm C1 2 Fall in the bathroom", "ack of push");
		take("Fall in the bathroom");
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);

		// Another tag than the service user's leaves the alarm at presence.
		scan(0x04, 0x11, 0x22, 0x33);
		// No vibration marks that the foreign tag was not taken as presence; the later scan of the
		// matching id makes the phone vibrate.
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.alarm_presence).toUpperCase()));

		scan(0x04, 0xA1, 0xB2, 0xC3);
		assertTrue(shadowOf(vibrator).isVibrating());
		tapStep(R.string.alarm_reason);
		pick("Fall");
		tapStep(R.string.alarm_action);
		pick("Shower");
		pick("Medication");
		// The positive button closes the services dialog with both picks, and the stored alarm
		// lists them in pick order.
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		tapStep(R.string.alarm_acknowledge);

		assertTrue(serverSaid("post TaskMessage from bo: PersonKey/AlarmCode=A1001 AlarmNr=1"));
		// The reason picked as Fall goes to the server as its id R1, looked for anywhere in the
		// server's lines.
		assertTrue(server.lines().toString(), server.lines().toString().contains("AlarmReasonID=R1"));
		assertTrue(host.waitFor(10000, () -> host.top() instanceof MainActivity));
		Alarm alarm = stored("1");
		assertEquals("Completed", alarm.status);
		assertEquals("Fall", alarm.reasonText);
		assertEquals(2, alarm.performedServices.size());
		assertEquals("Medication", alarm.performedServices.get(1).name);
	}

	@Test
	public void servicesTickedBeforePresenceLeaveTheAlarmAtPresence() throws Exception {
		loginBoInAlarmMode();
		console("alarm C1 2 Fall in the bathroom", "ack of push");
		take("Fall in the bathroom");
		tap(host.app.getString(R.string.alarm_action));
		pick("Shower");
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.alarm_presence).toUpperCase()));
	}

	@Test
	public void aPhoneWithoutNfcHandlesTheAlarmByItsButtons() throws Exception {
		// Set before login so the app starts without NFC hardware; handleByButtons then signs
		// without any tag scan.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		loginBoInAlarmMode();
		console("alarm C1 2 Fall in the bathroom", "ack of push");
		take("Fall in the bathroom");
		handleByButtons("Fall");

		assertTrue(host.waitFor(10000, () -> host.top() instanceof MainActivity));
		assertEquals("Completed", stored("1").status);
	}

	@Test
	public void voiceAlarmsFollowTheCallsOfThePhone() throws Exception {
		loginBo();
		console("voicealarm C1 2 Voice alarm", "ack of push 1000000");

		// The central calls the phone: the screen waits for that call, which ends the wait.
		take("Voice alarm");
		assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.dialog_alarm_waiting_for_call)));
		call(TelephonyManager.CALL_STATE_RINGING);
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		// Going off hook after ringing marks the call answered, and going idle afterwards marks it
		// finished.
		assertEquals("CallAnswered", stored("1").status);
		assertFalse(host.screen().contains(host.app.getString(R.string.dialog_alarm_waiting_for_call)));
		call(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("CallFinished", stored("1").status);
		tap(host.app.getString(R.string.button_cancel));

		// The phone calls the service user back and tells the server when the call is over.
		console("ipacsalarm C1 2 Call back", "ack of push 1000002");
		take("Call back");
		// The call-back starts an ACTION_CALL intent to the same number that call() reports for
		// the phone's calls.
		assertEquals("tel:081234567", host.elsewhere.get(0).getDataString());
		assertEquals(Intent.ACTION_CALL, host.elsewhere.get(0).getAction());
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals("CallAnswered", stored("2").status);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(serverSaid("post AlarmHandling from bo: AlarmCode=A1001 AlarmNr=2 Status=IPACSCallFinished"));
		assertEquals("IPACSCallFinished", stored("2").status);
	}

	@Test
	public void aMissedCallAfterAnEndedCallLeavesTheAlarmStatus() throws Exception {
		// A call that ends before the alarm arrives must not count as the alarm's call, so later
		// ringing and idle leave the status at Assigned.
		loginBo();
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		call(TelephonyManager.CALL_STATE_IDLE);
		console("alarm C1 2 Fall in the bathroom", "ack of push");
		take("Fall in the bathroom");
		// Waiting for Assigned makes sure the server's answer to the take has been applied before
		// the calls start.
		assertTrue(host.waitFor(10000, () -> "Assigned".equals(stored("1").status)));
		call(TelephonyManager.CALL_STATE_RINGING);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("Assigned", stored("1").status);
	}

	/** The phone's call state changes, as the app's service hears it. */
	private void call(int state) {
		TelephonyManager phone = (TelephonyManager) host.service(SttMobileService.class)
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(state, "081234567");
		// Runs the host's pending work so the state change is handled before the caller's next
		// assert.
		host.serve();
	}

	/** Holds a tag with the id to the phone: Android hands it to the alarm screen's foreground dispatch. */
	private void scan(int... id) throws Exception {
		// Casting keeps the low eight bits, so ids written as hex literals above 127, such as
		// 0xA1, become negative bytes.
		byte[] bytes = new byte[id.length];
		for (int i = 0; i < id.length; i++) {
			bytes[i] = (byte) id[i];
		}
		Intent tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, bytes)
				.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
		// The intent goes through the pending intent that the alarm screen registered for
		// foreground dispatch, the way Android would deliver a tag.
		shadowOf(NfcAdapter.getDefaultAdapter(host.app)).getIntent().send(host.app, 0, tag);
		host.serve();
	}
}
