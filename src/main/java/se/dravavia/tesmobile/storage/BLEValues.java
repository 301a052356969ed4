/*
 * Keeps an app-private text log of BLE status messages. Each write appends one comma-separated
 * line to a file in an app directory. A read returns the lines and then deletes the file, so every
 * read drains the log. Writers and the draining reader share one lock and both take its write
 * side, so they run one at a time.
 */
package se.dravavia.tesmobile.storage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.ble.data.BleConfigurationValues;
import se.dravavia.tesmobile.util.StringUtil;

public class BLEValues
{
	static String FILENAME = "BleValues";
	private static String FILENAME_PREFIX = "BleValuesMessage";
	
	/**
	 * One lock for the whole class. Appending and draining both hold its write side, so a line is
	 * never appended while the file is being read or removed.
	 */
	private static ReadWriteLock lock = new ReentrantReadWriteLock();
	static final Lock readLock = lock.readLock();
	static final Lock writeLock = lock.writeLock();
	
	private static File getBLEMessageDir()
	{
		return (ApplicationState.getContext().getDir(FILENAME_PREFIX, Context.MODE_APPEND));
	}
	
	/**
	 * Creates the file empty on first use, so callers get a file that exists.
	 */
	private static File getBLEMessageFile() throws IOException
	{
		File file = new File(getBLEMessageDir(), FILENAME);
		if (!file.exists()) {
			file.createNewFile();
		}
		
		return file;
	}
	
	/**
	 * Appends one line with these fields in order: address, operation, voltage in mV, s or f,
	 * local timestamp as yyyy-MM-dd HH:mm:ss, battery state, raw status, temperature, energy in
	 * uAh. Any exception is caught and ignored, so a failed write drops the line without telling
	 * the caller.
	 */
	public static void WriteStatusMessage(String BLEaddress, String operation, BleConfigurationValues batteryValues)
	{
		try
		{
			writeLock.lock();
			int res = batteryValues.status;
			
			StringBuffer sb = new StringBuffer();
			sb.append(BLEaddress);
			sb.append(",");
			sb.append(operation);
			sb.append(",");
			sb.append(batteryValues.batteryVoltage_mv);
			sb.append(",");
			// The s/f flag comes from status, which is also written raw two fields later.
			if(res == BleConfigurationValues.APP_LOCKING_STATUS_OK)
				sb.append("s");
			else
				sb.append("f");

			sb.append(",");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timestamp = dateFormat.format(new Date());
			sb.append(timestamp);
			sb.append(",");
			sb.append(batteryValues.battery_state);
			sb.append(",");
			sb.append(batteryValues.status);
			sb.append(",");
			sb.append(batteryValues.temperature);
			sb.append(",");
			sb.append(batteryValues.energyUsage_uAh);
			sb.append("\n");
			String str = sb.toString();
			
	        File f = getBLEMessageFile();
			Writer output = new BufferedWriter(new FileWriter(f, true));
	        try {
	        	output.write(str);
	        } finally {
	        	output.close();
	        }
		} catch(Exception e) {
		} finally {
			writeLock.unlock();
		}
	}


	/**
	 * Returns the lines in file order without their newlines, then deletes the file. On an
	 * exception, the lines read so far are returned and the file is not deleted.
	 */
	public static Vector<String> GetBLEStatusMessages()
	{
        Vector<String> v = new Vector<String>();
        try {
        	// Takes the write side because the file is deleted after it is read.
        	writeLock.lock();
        	File file = getBLEMessageFile();
        	FileReader reader = new FileReader (file);
        	try {
        	BufferedReader bufferReader = new BufferedReader(reader);
		    String readString = bufferReader.readLine();
		    
	        while(readString != null) 
	        {
		        v.add(readString);
		        readString = bufferReader.readLine();
		    }
        	} finally {
	        reader.close();
        	}
	        DeleteFile();
        } catch(Exception ex) {
        } finally {
        	writeLock.unlock();
        }

        return v;
	}
	
	/**
	 * Joins the drained lines with "<br/>", so calling this also empties the log.
	 */
	public static String getLog()
	{
		Vector<String> msg = GetBLEStatusMessages();
		return StringUtil.join(msg, "<br/>");
	}
	
	/**
	 * Takes no lock itself. getBLEMessageFile recreates a missing file just before it is deleted.
	 */
	public static void DeleteFile(){
        try {
        	File file = getBLEMessageFile();
        	file.delete();
        } catch(Exception ex) {
        }		
	}
	
}
