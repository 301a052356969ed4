/*
 * Wraps a subclass's data in a Request element after the shared message header. The response hooks
 * are empty, and the ack handler only logs.
 */
package se.dravavia.tesmobile.dm80;

import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.util.StringUtil;

public abstract class Request extends OutgoingMessage
{
	private static final String TEMPLATE = "<Request>$MsgHeader<Data>$DataTag</Data></Request>";
	
	public abstract String getData();
	
	@Override
	public String getMsg()
	{
		String msg = TEMPLATE;
		msg = StringUtil.replace(msg, "$MsgHeader", getHeader());
		msg = StringUtil.replace(msg, "$DataTag", getData());
		return msg;
	}
	
	/**
	 * Two onResponse overloads exist, one with data and one without, and both are empty for
	 * subclasses to override.
	 */
	public void onResponse(Object data)
	{}

	public void onAck()
	{
		EventLog.add("Received Ack, doing nothing.");
	}
	
	public void onResponse()
	{}
}
