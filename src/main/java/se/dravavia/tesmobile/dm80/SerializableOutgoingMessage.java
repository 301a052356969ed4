/*
 * Snapshots an OutgoingMessage into a Serializable form that OutgoingMessage's restoring
 * constructor reads back. The data kept is the fully rendered message, so its header, message id
 * and DateTime are fixed at capture time.
 */
package se.dravavia.tesmobile.dm80;

import java.io.Serializable;

public class SerializableOutgoingMessage implements Serializable
{
	/**
	 * Changing this value makes messages serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 5992322729447911050L;
	private long mTimeout = -1;
	private int mMaxRetryCount = -1;
	private long mCreatedTimestamp;
	private int mPriority;
	private boolean mShouldBeUniqueInQueue;
	private String mMsgId;
	private String mData;
	private int mClientIndex;

	public SerializableOutgoingMessage(OutgoingMessage msg)
	{
		mCreatedTimestamp = msg.getCreatedTimestamp();
		mPriority = msg.getPriority();
		mShouldBeUniqueInQueue = msg.shouldBeUniqueInQueue();
		// getMsg runs before getMsgId is read, so a message without an id gets one from getHeader
		// first, and the stored id matches the id inside the stored text.
		mData = msg.getMsg();
		mMsgId = msg.getMsgId();
		mTimeout = msg.getTimeout();
		mMaxRetryCount = msg.getMaxRetryCount();
		// Without this flag the index stays 0, which restores as the first Dm80Index value.
		if(msg.shouldStoreClientIndex())
		{
			mClientIndex = msg.getClientIndex().ordinal();
		}
	}

	public long getCreatedTimestamp()
	{
		return mCreatedTimestamp;
	}

	public int getPriority()
	{
		return mPriority;
	}

	public boolean shouldBeUniqueInQueue()
	{
		return mShouldBeUniqueInQueue;
	}

	public String getMsgId()
	{
		return mMsgId;
	}

	public String getData()
	{
		return mData;
	}
	
	public long getTimeout()
	{
		return mTimeout;
	}

	public int getMaxRetryCount()
	{
		return mMaxRetryCount;
	}
	
	public int getClientIndex() { return mClientIndex; }
}
