/*
 * Persists LastusedLockUserMessage objects as Java-serialized files, one file per message, inside
 * a private app directory named after the user string. Each file is named by the message's enqueue
 * time in milliseconds, so store, delete and the bulk deletions all find a message by recomputing
 * that name. Every public method synchronizes on the instance. deleteConsuemr and
 * deleteAllConsumer call loadAll and delete while already holding the monitor, which works because
 * Java monitors are reentrant. A load failure in loadAll wipes the user's whole directory, so a
 * single unreadable file costs all stored messages.
 */
package se.dravavia.tesmobile.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Vector;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.activity.LogConsumer;
import se.dravavia.tesmobile.data.LastusedLockUserMessage;
import se.dravavia.tesmobile.log.EventLog;

public class LastusedLockUsers
{
	/**
	 * Two messages enqueued in the same millisecond get the same name, e.g. both at 1000 map to
	 * file "1000", so the second store overwrites the first.
	 */
	private String getLastusedLockUserMessageName(LastusedLockUserMessage msg)
	{
		return String.valueOf(msg.getTimeWhenPutIntoQueue().getTime());
	}

	private File LastusedLockUserMessageDir(String user)
	{
		// Context.getDir creates the directory when it is missing, so each distinct user string
		// gets its own folder.
		return ApplicationState.getContext().getDir(user, Context.MODE_PRIVATE);
	}

	private File getLastusedLockUserMessageFile(LastusedLockUserMessage msg, String user) throws IOException
	{
		File f = new File(LastusedLockUserMessageDir(user),
				getLastusedLockUserMessageName(msg));
		// createNewFile leaves an existing file untouched and creates an empty one otherwise;
		// store and delete both resolve their file through here.
		f.createNewFile();
		return f;
	}

	public void store(LastusedLockUserMessage msg, String user)
	{
		synchronized (this)
		{
			try
			{
				File f = getLastusedLockUserMessageFile(msg, user);
				FileOutputStream fos = new FileOutputStream(f);
				boolean written = false;
				try
				{
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(msg);
					oos.close();
					written = true;
				}
				finally
				{
					fos.close();
					// A failed serialization would leave a partial file that later makes loadAll
					// fail and wipe the directory, so the file is removed unless writeObject and
					// close both finished.
					if (!written)
					{
						f.delete();
					}
				}
			}
			catch (IOException e)
			{
				EventLog.addError("Failed to save lastlockusers message.", e);
			}
		}
	}

	public void delete(LastusedLockUserMessage msg, String user)
	{
		synchronized (this)
		{
			try
			{
				if (!getLastusedLockUserMessageFile(msg, user).delete())
				{
					EventLog.addError(
							"Failed to delete lastlockusers message file.",
							null);
				}
			}
			catch (IOException e)
			{
				EventLog.addError(
						"Failed to delete lastlockusers message file.", e);
			}
		}
	}

	public void deleteConsuemr(LogConsumer consumer, String user)
	{
		synchronized (this)
		{
			try
			{
				Vector<LastusedLockUserMessage> vec = loadAll(user);
				if (vec == null || vec.size() <= 0)
				{
					return;
				}

				for (LastusedLockUserMessage msg : vec)
				{
					// Matching uses LogConsumer.equals, so each stored message whose consumer
					// equals the argument is removed.
					if (msg.consumer.equals(consumer))
					{
						delete(msg, user);
					}
				}
			}
			catch (Exception e)
			{
				EventLog.addError(
						"Failed to delete lastlockusers message file.", e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public Vector<LastusedLockUserMessage> loadAll(String user)
	{
		synchronized (this)
		{
			Vector<LastusedLockUserMessage> queue = new Vector<LastusedLockUserMessage>();
			try
			{
				File f;
				ObjectInputStream ois;
				File dir = LastusedLockUserMessageDir(user);
				for (String file : dir.list())
				{
					f = new File(dir, file);
					FileInputStream fis = new FileInputStream(f);
					try
					{
						ois = new ObjectInputStream(fis);
						queue.addElement((LastusedLockUserMessage) ois.readObject());
					}
					finally
					{
						fis.close();
					}
				}

				return queue;
			}
			catch (Exception e)
			{
				EventLog.addError("Failed to load all lastlockusers messages.",
						e);
				// Any read or cast failure discards every file for this user, yet the returned
				// vector still holds the messages read before the failure.
				deleteAllMessages(user);
			}

			return queue;
		}
	}

	@SuppressWarnings("unchecked")
	public Vector<LogConsumer> loadAllServiceConsumers(String user)
	{
		synchronized (this)
		{
			Vector<LogConsumer> queue = new Vector<LogConsumer>();
			try
			{
				File f;
				ObjectInputStream ois;
				File dir = LastusedLockUserMessageDir(user);
				for (String file : dir.list())
				{
					f = new File(dir, file);
					FileInputStream fis = new FileInputStream(f);
					try
					{
						ois = new ObjectInputStream(fis);
						LogConsumer consumer = ((LastusedLockUserMessage) ois
								.readObject()).consumer;
						// Inserting at index 0 reverses the directory listing order, which
						// File.list does not define.
						queue.add(0, consumer);
					}
					finally
					{
						fis.close();
					}
				}

				return queue;
			}
			catch (Exception e)
			{
				// Unlike loadAll, a failure here is only logged and no files are removed.
				EventLog.add("Failed to load all lastlockusers messages2: " + e);
			}

			return queue;
		}
	}

	public void deleteAllMessages(String user)
	{
		synchronized (this)
		{
			File dir = LastusedLockUserMessageDir(user);
			for (String file : dir.list())
			{
				try
				{
					EventLog.add("Removing all lastlockusers messages...");
					new File(dir, file).delete();
				}
				catch (Exception e)
				{
					EventLog.addError(
							"Failed to remove all lastlockusers messages.", e);
				}
			}
		}
	}

	public void deleteAllConsumer(Date date, String user)
	{
		synchronized (this)
		{
			try
			{
				Vector<LastusedLockUserMessage> vec = loadAll(user);
				if (vec == null || vec.size() <= 0)
				{
					return;
				}

				for (LastusedLockUserMessage msg : vec)
				{
					// Only strictly earlier messages go: with a cutoff of 5000, a message enqueued
					// at 4999 is deleted and one at 5000 is kept.
					if (msg.getTimeWhenPutIntoQueue().getTime() < date
							.getTime())
					{
						delete(msg, user);
					}
				}
			}
			catch (Exception e)
			{
				EventLog.addError(
						"Failed to delete lastlockusers message file.", e);
			}
		}
	}
}
