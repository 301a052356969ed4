/*
 * Base of the outgoing message types: it holds priority, creation time, timeout, retry limit,
 * queue flags, message id and client index, and it builds the shared header. Subclasses supply
 * getMsg, while getDataToSend prefers text restored from a SerializableOutgoingMessage over a
 * fresh getMsg. Message ids come from a static counter and are assigned the first time getHeader
 * runs, then kept. The send-outcome hooks are empty here so subclasses can override them.
 */
package se.dravavia.tesmobile.dm80;

import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator.Dm80Index;
import se.dravavia.tesmobile.util.CalendarUtil;
import se.dravavia.tesmobile.util.StringUtil;

public abstract class OutgoingMessage
{
	private static final String HEADER_TEMPLATE = "<MessageID>$MessageID</MessageID><DateTime>$DateTime</DateTime>";
	
	/**
	 * PriorityRequest orders lower values before higher ones, so PRIO_DEFAULT at 999 sorts after
	 * every named priority.
	 */
	protected static final int PRIO_DEFAULT = 999;
	protected static final int PRIO_AUTH_REQ = 1;
	protected static final int PRIO_LOGIN_REQ = 2;
	protected static final int PRIO_LOGOUT_REQ = 3;
	protected static final int PRIO_TEMP_KEY_REQ = 4;
	protected static final int PRIO_ACK_REQ = 6;
	protected static final int PRIO_KEEP_ALIVE_REQ = 5;
	
	/**
	 * Both stay -1 unless a setter or a restored message supplies a value.
	 */
	private long mTimeout = -1;
	private int mMaxRetryCount = -1;
	private long mCreatedTimestamp;
	protected int mPriority;
	protected boolean mShouldBeUniqueInQueue;
	protected boolean mShouldBeStored;
	protected boolean mShouldStoreClientIndex;
	/**
	 * Counts up from 0 across all instances while the process runs; restored messages keep their
	 * stored id instead of drawing a new one.
	 */
	protected static long nextUniqueMsgId = 0;
	protected String mMsgId;
	private String mStoredData;
	private Dm80Index mClientIndex;
	
	
	public OutgoingMessage()
	{
		mCreatedTimestamp = System.currentTimeMillis();
		mPriority = PRIO_DEFAULT;
	}
	
	public OutgoingMessage(SerializableOutgoingMessage storedMsg)
	{
		mCreatedTimestamp = storedMsg.getCreatedTimestamp();
		mPriority = storedMsg.getPriority();
		mShouldBeUniqueInQueue = storedMsg.shouldBeUniqueInQueue();
		mMsgId = storedMsg.getMsgId();
		// The stored data is the fully rendered message, header included, so getDataToSend resends
		// it unchanged.
		mStoredData = storedMsg.getData();
		mTimeout = storedMsg.getTimeout();
		mMaxRetryCount = storedMsg.getMaxRetryCount();
		// The stored int is an ordinal into Dm80Index, so reordering that enum changes which
		// client a restored message maps to. The storage flags are not restored and stay false.
		mClientIndex = Dm80Index.values()[storedMsg.getClientIndex()];
	
	}
	
	public abstract String getMsg();
	
	public String getDataToSend()
	{
		return (mStoredData != null )? mStoredData : getMsg();
	}
	public String getMsgId() { return mMsgId; }
	public long getCreatedTimestamp() { return mCreatedTimestamp; }
	public int getPriority() { return mPriority; }
	public boolean shouldBeUniqueInQueue() { return mShouldBeUniqueInQueue; }
	public boolean shouldBeStored() { return mShouldBeStored; }
	public boolean shouldStoreClientIndex() { return mShouldStoreClientIndex; }
	public void setClientIndex(Dm80Index index) { mClientIndex = index; }
	public Dm80Index getClientIndex() { return mClientIndex; }
	
	public String getHeader()
	{
		String header = HEADER_TEMPLATE;
		
		// For example, on a fresh start the first message to build a header gets id 0 and the next
		// gets 1. Repeated calls on one message reuse its id, but DateTime is regenerated on every
		// call.
		if ( mMsgId == null )
		{
			mMsgId = String.valueOf(nextUniqueMsgId++ );
		}
		
		header = StringUtil.replace(header, "$MessageID", mMsgId);
		header = StringUtil.replace(header, "$DateTime", CalendarUtil.getDateTimeString());
		return header;
	}
	
	public long getTimeout()
	{
		return mTimeout;
	}
	
	public void setTimeout( long timeout )
	{
		mTimeout = timeout;
	}

	/** Max retry count, default is -1 **/
	public int getMaxRetryCount()
	{
		return mMaxRetryCount;
	}

	public void setMaxRetryCount(int maxRetryCount)
	{
		mMaxRetryCount = maxRetryCount;
	}
	
	public void onFailureOrTimeout()
	{		
	}
	
	public void onSuccessfulSend()
	{		
	}
	
	public void onAbort()
	{}
	
	@Override
	public String toString()
	{
		return StringUtil.getClassName(getClass().getName());
	}

}
