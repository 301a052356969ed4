package se.dravavia.tesmobile.dm80;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.log.EventLog;

/**
 * Class used to store <code>OutgoingMessage</code>. 
 *
 */
public class Dm80RequestStorage {
	private static final String FILENAME_PREFIX = "Dm80RequestMessage";
	
	public Dm80RequestStorage(){}
	
	/**
	 * Returns the file name used to store the specified <code>OutgoingMessage</code>.
	 */
	private String getOutgoingMessageFileName(OutgoingMessage msg){
		// The file name is the creation timestamp. Two messages with the same timestamp share one
		// file, and the later store overwrites the earlier.
		return String.valueOf(msg.getCreatedTimestamp());
	}
	
	/**
	 *  Returns the directory used to store outgoing messages.
	 */
	private File getOutgoingMsgDir()
	{
		return ApplicationState.getContext().getDir(FILENAME_PREFIX, Context.MODE_PRIVATE);
	}
	
	/**
	 * Return the file used to store the specified <code>OutgoingMessage</code>. 
	 */
	private File getOutgoingMessageFile(OutgoingMessage msg) throws IOException {
		File f = new File(getOutgoingMsgDir(), getOutgoingMessageFileName(msg));
		// The file is created if it is absent, even when called from delete.
		f.createNewFile();
		return f;
	}
	
	/**
	 * Stores an <code>OutgoingMessage</code> to file.
	 */
	public void store(OutgoingMessage msg) {
		try{
			File f = getOutgoingMessageFile(msg);
			FileOutputStream fos = new FileOutputStream(f);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				SerializableOutgoingMessage som  = new SerializableOutgoingMessage(msg);
				oos.writeObject(som);			
				oos.close();
			} finally {
				fos.close();
			}
		} catch(IOException e){
			EventLog.addError("Failed to save outgoing message. " + e, e);
		}
	}
	
	/**
	 * Removes the file used to store the specified <code>OutgoingMessage</code> from the device.
	 */
	public void delete(OutgoingMessage msg) {
		try {
			if(!getOutgoingMessageFile(msg).delete()) {
				EventLog.addError("Failed to delete outgoing message file.", null);
			}
		} catch (IOException e) {
			EventLog.addError("Failed to delete outgoing message file.", e);
		}
	}
	
	/**
	 * Will try to load all stored <code>OutgoingMessage</code> from file.
	 * @return Returns a  vector containing all loaded messages.
	 */
	public Vector<OutgoingMessage> loadAll() {
		Vector<OutgoingMessage> queue = new Vector<OutgoingMessage>();
		
		try {
			File dir = getOutgoingMsgDir();
			// A failure on any file deletes every stored file. Messages read before the failure
			// are still returned.
			for (String file : dir.list()){
				File f = new File(dir, file);
				FileInputStream fis = new FileInputStream(f);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					SerializableOutgoingMessage som = (SerializableOutgoingMessage)ois.readObject();
					// Loaded messages are anonymous posts (only posts are stored) whose getMsg returns null.
					OutgoingMessage msg = new Post(som){
						@Override
						public String getMsg(){ return null;
						}
						public String getData(){ return null; }
						public String getDataToCompare(){ return null; }
					};
					queue.addElement(msg);
					ois.close();
				} finally {
					fis.close();
				}
			}
		} catch (Exception e){
			EventLog.addError("Failed to load all outgoing messages.", e);
			deleteAll();
		}
		return queue;
	}
	
	/**
	 * Will remove all outgoing messages stored on the device. 
	 */
	public void deleteAll(){
		File dir = getOutgoingMsgDir();
		for(String file: dir.list()){
			try{
				EventLog.add("Removing all outgoing messages...");
				File f = new File(dir, file);
				f.delete();
			}catch(Exception e){
				EventLog.addError("Failed to remove all outgoing messages.", e);
			}
		}
	}
}
