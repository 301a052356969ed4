/*
 * Wraps an outgoing message so it can be sorted: lower priority numbers come first, and equal
 * priorities fall back to creation time, oldest first.
 */
package se.dravavia.tesmobile.dm80;

public class PriorityRequest implements Comparable<PriorityRequest>
{
	private static final int LESS = -1;
	private static final int EQUAL = 0;
	private static final int GREATER = 1;
	
	private OutgoingMessage mMessage;
	
	
	public PriorityRequest(OutgoingMessage msg)
	{
		mMessage = msg;
	}
	
	
	public OutgoingMessage getMessage() { return mMessage; }

	/**
	 * For example, priority 2 against 5 gives LESS, and two priority 999 messages created at 1000
	 * and 1200 ms give LESS for the earlier one. Equal priority and equal timestamp return EQUAL.
	 */
	@Override
	public int compareTo(PriorityRequest req)
	{
		int res = comparePrio(req);
		if(res == EQUAL)
		{	
			res = compareTime(req);
		}
		return res;
	}

	private int comparePrio(PriorityRequest req)
	{
		int a = mMessage.getPriority();
		int b = req.mMessage.getPriority();
		
		return (a > b) ? GREATER : (a < b) ? LESS : EQUAL; 
		
	}

	private int compareTime(PriorityRequest req)
	{
		long a = mMessage.getCreatedTimestamp();
		long b = req.mMessage.getCreatedTimestamp();
		return (a > b) ? GREATER : (a < b) ? LESS : EQUAL; 
	}
	
}
