package se.dravavia.tesmobile.receiver;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;

/**
 * A text message as the phone's radio hands it to Android: one 3GPP SMS-DELIVER PDU (TS 23.040,
 * GSM 7-bit text), delivered as the ordered SMS_RECEIVED broadcast with a "pdus" extra.
 */
public class Sms {

	public static void receive(Context context, String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(from.replace("+", "").length()); // originating address: its digits, type and BCD
		pdu.write(PhoneNumberUtils.networkPortionToCalledPartyBCD(from));
		pdu.write(0x00); // protocol identifier
		pdu.write(0x00); // GSM 7-bit alphabet
		pdu.write(new byte[] { 0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00 }); // service centre time
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(text)); // length in septets, then the text
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
		context.sendOrderedBroadcast(intent, null);
	}
}
