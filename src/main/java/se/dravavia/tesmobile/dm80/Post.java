/*
 * Wraps a subclass's data in a Post element after the shared message header. getMsgData exposes
 * the subclass's comparison text, and the ack and nack handlers only log.
 */
package se.dravavia.tesmobile.dm80;

import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.util.StringUtil;

public abstract class Post extends OutgoingMessage
{
	private static final String TEMPLATE = "<Post>$MsgHeader<Data>$DataTag</Data></Post>";

	public Post() {}

	/** Restores a stored post, see OutgoingMessage(SerializableOutgoingMessage). */
	public Post(SerializableOutgoingMessage storedMsg) { super(storedMsg); }

	public abstract String getData();
	public abstract String getDataToCompare();

	@Override
	public String getMsg()
	{
		// Each call builds a fresh header, so DateTime reflects when getMsg runs and the id is
		// assigned here if it is still missing.
		String msg = TEMPLATE;
		msg = StringUtil.replace(msg, "$MsgHeader", getHeader());
		msg = StringUtil.replace(msg, "$DataTag", getData());
		return msg;
	}
	
	public String getMsgData()
	{
		return getDataToCompare();
	}
	
	public void onAck()
	{
		EventLog.add("Received Ack, doing nothing.");
	}
	
	public void onNack()
	{
		EventLog.add("Received Nack, doing nothing.");
	}
}
