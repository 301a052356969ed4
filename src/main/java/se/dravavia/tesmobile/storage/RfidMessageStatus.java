/*
 * Buffers status text in a file under a private app directory. WriteStatusMessage appends one line
 * per call, and GetRFIDStatusMessage reads all lines back, then deletes the file so the next read
 * starts empty. Both take the shared static write lock, so a read-and-clear cannot interleave with
 * an append made through this class. Exceptions in these methods are swallowed.
 */
package se.dravavia.tesmobile.storage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.log.EventLog;

public class RfidMessageStatus {
	
	static String FILENAME = "rfidMessageStatus";
	private static  String FILENAME_PREFIX = "RfidMessage";
	private static ReadWriteLock lock = new ReentrantReadWriteLock();
	final static Lock readLock = lock.readLock();

	final static Lock writeLock = lock.writeLock();
	
	private static File getRFIDMessageDir(){
		return ApplicationState.getContext().getDir(
				FILENAME_PREFIX, Context.MODE_APPEND);
	}
	
	
	private static File getRFIDMessageFile() throws IOException{
		File f = new File(getRFIDMessageDir(), FILENAME);
		if(!f.exists()) {
			f.createNewFile();
		}
		return f;
	}
	
	public static void WriteStatusMessage(String message) {
		 try { 
			 writeLock.lock();
			 File f = getRFIDMessageFile();
			 
			 // FileWriter with append set to true adds to the existing contents instead of
			 // truncating them.
			 BufferedWriter output = new BufferedWriter(new FileWriter(f, true));
			 try {
			 output.write(message);
			 output.write("\n");
			 } finally {
				 output.close();
			 }
		 }
		 catch(Exception ex)
		 {
		 }
		 finally { writeLock.unlock(); }
	}
	
	public static String GetRFIDStatusMessage() {
		String message = null;
		
		try { 
			writeLock.lock();			 
			 File f = getRFIDMessageFile();
			 FileReader reader = new FileReader(f);
			 try {
			 
			 BufferedReader bufferReader = new BufferedReader(reader);

			 StringBuffer fileContent = new StringBuffer("");
			 String readString = bufferReader.readLine();
			 while(readString != null){
				 fileContent.append(readString);
				 // Each line is followed by a tab, e.g. lines a and b produce a, tab, b, tab.
				 fileContent.append("\t");
				 
				 readString = bufferReader.readLine();
			 }
			 
			 message = fileContent.toString();
			 } finally {
				 reader.close();
			 }
				
			 DeleteFile();
		}
		catch(Exception ex)
		{
		}
		finally { writeLock.unlock(); 
		}
		// Returns null if opening or reading failed, and an empty string when the file had no
		// lines.
		return message;
	}
	
    public static void DeleteFile() {
    	try {
    		File f = getRFIDMessageFile();
    		// The file is resolved through getRFIDMessageFile, which creates it when absent, and
    		// then removed; the delete result is logged.
    		boolean result = f.delete();
    		EventLog.add("stus fele" + result);
    	}
    	catch(Exception ex) {}
    }
}
