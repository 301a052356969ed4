/*
 * Builds a single-entry RequestData body by substituting type, key, value and param into a fixed
 * template. The param stays the empty string unless the four-argument constructor sets it.
 */
package se.dravavia.tesmobile.dm80;

import se.dravavia.tesmobile.util.StringUtil;

public class ListRequest extends Request
{
	private static final String TEMPLATE = "<RequestData><RequestList><Request><Type>$Type</Type><Key>$Key</Key><Value>$Value</Value><Param>$Param</Param></Request></RequestList></RequestData>";
	/**
	 * Package-private so MultiListRequest can read these fields directly when it builds a combined
	 * body.
	 */
	String type;
	String key;
	String value;
	String param = "";
	
	public ListRequest(String type, String key, String value)
	{
		setTypeKeyVal(type, key, value);
	}
	
	public ListRequest(String type, String key, String value, String param)
	{
		setTypeKeyVal(type, key, value);
		this.param = param;
	}
	
	
	private void setTypeKeyVal(String type, String key, String value)
	{
		this.type = type;
		this.key = key;
		this.value = value;
	}
	
	@Override
	public String getData()
	{
		String msg = TEMPLATE;
		msg = StringUtil.replace(msg, "$Type", type);
		msg = StringUtil.replace(msg, "$Key", key);
		msg = StringUtil.replace(msg, "$Value", value);
		msg = StringUtil.replace(msg, "$Param", param);
		return msg;
	}
	
	/**
	 * Replaces a null value with the empty string in the field itself, so every later read,
	 * including getData and MultiListRequest, sees the empty string.
	 */
	public String getValue()
	{
		if (value == null)
		{
			value = "";
		}
		return value;
	}
}
