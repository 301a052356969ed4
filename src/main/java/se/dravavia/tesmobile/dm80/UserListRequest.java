/*
 * Builds a RequestUserInformation XML request by putting the phone number given to the constructor
 * into the MENumber element on each getData call.
 */
package se.dravavia.tesmobile.dm80;

import se.dravavia.tesmobile.util.StringUtil;

public class UserListRequest extends Request{
	
	private final static String TEMPLATE = "<RequestUserInformation><MENumber>$MENumber</MENumber></RequestUserInformation>";
	String phoneNumber;

	public UserListRequest(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	@Override
	public String getData() {
		String msg = TEMPLATE;
		msg = StringUtil.replace(msg, "$MENumber", phoneNumber);
		return msg;
	}
}
