/*
 * Sends an empty KeepAlive request body, with keep-alive priority and flagged as one that should
 * be unique in the queue.
 */
package se.dravavia.tesmobile.dm80;

public class KeepAliveRequest extends Request
{
	private static final String TEMPLATE = "<KeepAlive></KeepAlive>";
	
	
	public KeepAliveRequest()
	{
		mPriority = PRIO_KEEP_ALIVE_REQ;
		mShouldBeUniqueInQueue = true;
	}
	
	
	@Override
	public String getData()
	{
		return TEMPLATE;
	}
}
