/*
 * Builds the MELoginRequest XML body from operator credentials, phone settings and the application
 * version held by the LoggedInUser singleton. Only the three credentials pass through XML
 * escaping; the phone number and the other phone-setting values are appended unescaped. Optional
 * device fields are written only when non-empty, and the DeviceSettings block appears only when a
 * server address is set. The request gets login priority and is flagged as unique in the queue.
 */
package se.dravavia.tesmobile.dm80;

import android.text.TextUtils;

import se.dravavia.tesmobile.data.PhoneSettings;
import se.dravavia.tesmobile.storage.LoggedInUser;
import se.dravavia.tesmobile.util.StringUtil;

public class LoginRequest extends Request
{
	PhoneSettings mPhoneSettings;
	String operator;
	String pwd;
	String pwd2;
	
	public LoginRequest(String operator, String pwd, String pwd2, PhoneSettings phoneSettings)
	{
		this.operator = operator;
		this.pwd = pwd;
		this.pwd2 = pwd2;
		mPhoneSettings = phoneSettings;
		mPriority = PRIO_LOGIN_REQ;
		mShouldBeUniqueInQueue = true;
	}

	@Override
	public String getData()
	{
		StringBuffer sb = new StringBuffer();		
		sb.append("<MELoginRequest><Username>");
		// Credentials are XML-escaped and the phone number is appended as it is; StringBuffer writes
		// a null value as the text "null".
		sb.append(xmlEscape(operator));
		sb.append("</Username><Password>");
		sb.append(xmlEscape(pwd));
		sb.append("</Password><Pwd2>");
		sb.append(xmlEscape(pwd2));
		sb.append("</Pwd2><MENumber>");
		sb.append(mPhoneSettings.PhoneNumber);
		sb.append("</MENumber>");
		
		// The singleton is read when getData runs, so the version sent is the one current at build
		// time, not at construction.
		LoggedInUser liu = LoggedInUser.getInstance();
		sb.append("<ApplicationVersion>").append(liu.applicationVersion).append("</ApplicationVersion>");
		// The protocol version is fixed at 2 whatever the phone settings hold.
		sb.append("<ProtocolVersion>2</ProtocolVersion>");
		if (!TextUtils.isEmpty(mPhoneSettings.OSVersion))
		{
			sb.append("<OSVersion>");
			sb.append(mPhoneSettings.OSVersion);
			sb.append("</OSVersion>");		
		}
		if (!TextUtils.isEmpty(mPhoneSettings.IMEI))
		{
			sb.append("<IMEI>");
			sb.append(mPhoneSettings.IMEI);
			sb.append("</IMEI>");		
		}
		if (!TextUtils.isEmpty(mPhoneSettings.IMSI))
		{
			sb.append("<IMSI>");
			sb.append(mPhoneSettings.IMSI);
			sb.append("</IMSI>");		
		}
		if (!TextUtils.isEmpty(mPhoneSettings.PhoneModel))
		{
			sb.append("<PhoneModel>");
			sb.append(mPhoneSettings.PhoneModel);
			sb.append("</PhoneModel>");		
		}
		if (!TextUtils.isEmpty(mPhoneSettings.Manufacturer))
		{
			sb.append("<Manufacturer>");
			sb.append(mPhoneSettings.Manufacturer);
			sb.append("</Manufacturer>");		
		}
		if (!TextUtils.isEmpty(mPhoneSettings.SIMCardOperator))
		{
			sb.append("<SIMCardOperator>");
			sb.append(mPhoneSettings.SIMCardOperator);
			sb.append("</SIMCardOperator>");		
		}
		// ServerAddress gates the whole DeviceSettings block, so a secondary address or phone name
		// is not sent when the primary address is empty.
		if (!TextUtils.isEmpty(mPhoneSettings.ServerAddress))
		{			
			sb.append("<DeviceSettings>");
			if (!TextUtils.isEmpty(mPhoneSettings.ServerAddress))
			{
				sb.append("<ServerAddress>");
				sb.append(mPhoneSettings.ServerAddress);
				sb.append("</ServerAddress>");		
			}
			if (!TextUtils.isEmpty(mPhoneSettings.SecondaryServerAddress))
			{
				sb.append("<SecondaryServerAddress>");
				sb.append(mPhoneSettings.SecondaryServerAddress);
				sb.append("</SecondaryServerAddress>");
			}
			if (!TextUtils.isEmpty(mPhoneSettings.PhoneName))
			{
				sb.append("<PhoneName>");
				sb.append(mPhoneSettings.PhoneName);
				sb.append("</PhoneName>");
			}
			sb.append("</DeviceSettings>");
		}
		sb.append("</MELoginRequest>");
		return sb.toString();
	}
	
	/**
	 * Passes null through unchanged; only non-null text goes through StringUtil.escape.
	 */
	private static String xmlEscape(String s)
	{
		return s == null ? null : StringUtil.escape(s);
	}
	
	/**
	 * Returns a fixed name; toString still gives the class-name form from OutgoingMessage.
	 */
	public String getName() { return "LoginRequest"; }
}
