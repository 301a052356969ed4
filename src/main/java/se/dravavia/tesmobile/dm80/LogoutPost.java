/*
 * Sends an empty logout post with a 5000 timeout, zero retries and logout priority, flagged unique
 * in the queue.
 */
package se.dravavia.tesmobile.dm80;

public class LogoutPost extends Post
{
	private static final String TEMPLATE = "<MELogoutMessage></MELogoutMessage>";
	
	public LogoutPost()
	{
		setTimeout(5000);
		setMaxRetryCount(0);
		mPriority = PRIO_LOGOUT_REQ;
		mShouldBeUniqueInQueue = true;
	}
	
	/**
	 * An abort is handled exactly like a failure or timeout.
	 */
	@Override
	public void onAbort()
	{
		onFailureOrTimeout();
	}
	
	
	@Override
	public String getData()
	{
		return TEMPLATE;
	}
	
	@Override
	public String getDataToCompare()
	{
		return getData();
	}
}
