/*
 * Saves RequiredVisitData objects as Java-serialized files in a private app directory named by
 * FILENAME_PREFIX, each file named by the object's enqueue time in milliseconds. loadData reads
 * every file in turn but keeps only the last one deserialized. The two bulk methods empty the
 * directory, and the static one needs no instance. None of these methods synchronize.
 */
package se.dravavia.tesmobile.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.data.RequiredVisitData;
import se.dravavia.tesmobile.log.EventLog;

public class RequiredVisitDataStorage   {
	private static String FILENAME_PREFIX = "RequiredVisitDataStorage";
	
	private String getVisitDataStorageFileName(RequiredVisitData rwd) {
		return String.valueOf(rwd.getTimeWhenPutIntoQueue().getTime());
	}

	private File getVisitDataStorageDir(){
		return ApplicationState.getContext().getDir(
				FILENAME_PREFIX, Context.MODE_PRIVATE);
	}
	
	private File getVisitDataStorageFile(RequiredVisitData rwd) throws IOException{
		File f = new File(getVisitDataStorageDir(), getVisitDataStorageFileName(rwd));
		// Creates an empty file when none exists, so delete also goes through a create before
		// removing the file.
		f.createNewFile();
		return f;
	}
	
	public void store(RequiredVisitData rwd){
		try {
			File f = getVisitDataStorageFile(rwd);
			FileOutputStream fos = new FileOutputStream(f);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				
				oos.writeObject(rwd);
				oos.close();
			} finally {
				// Closing fos here still runs if serialization throws, so the file stream is
				// released either way.
				fos.close();
			}
		} catch (IOException e) {
			EventLog.addError("Failed to save RequiredVisitData. " + e, e);
		}
	}
	
	public void delete(RequiredVisitData rwd){
		try {
			
			if(!getVisitDataStorageFile(rwd).delete()){
				EventLog.addError("Failed to delete RequiredVisitData file.", null);
			}
		} catch (IOException e) {
			EventLog.addError("Failed to delete RequiredVisitDatae file.", e);
		}
	}

	public RequiredVisitData loadData() {
		// Starts from a fresh object, which is what an empty directory returns.
		RequiredVisitData queue = new RequiredVisitData();

		try{
			File f;
			ObjectInputStream ois;
			File dir = getVisitDataStorageDir();
			for(String file : dir.list()){
				f = new File(dir, file);
				FileInputStream fis = new FileInputStream(f);
				try {
					ois = new ObjectInputStream(fis);
					// Each file overwrites the previous result, so with several files the one
					// listed last wins, an order File.list does not define.
					queue = (RequiredVisitData)ois.readObject();
					ois.close();	
				} finally {
					fis.close();
				}
			}
			return queue;
		}catch(Exception e){
			EventLog.addError("Failed to RequiredVisitData messages.", e);
		}
		return queue;
	}
	
	public void deleteAll() {
		
		File dir = getVisitDataStorageDir();
		for(String file : dir.list()){
			try{
				EventLog.add("Removing all requriedvisitdatastorage...");
				new File(dir, file).delete();
			}catch(Exception e){
				EventLog.addError("Failed to remove all requriedvisitdatastorage.", e);
			}
		}
	}
	
	public static void cleanRequiredVisitAllFiles(){
		File dir =ApplicationState.getContext().getDir(
				FILENAME_PREFIX, Context.MODE_PRIVATE);
		for(String file : dir.list()){
			try{
				EventLog.add("Removing all requriedvisitdatastorage...");
				new File(dir, file).delete();
			}catch(Exception e){
				EventLog.addError("Failed to remove all requriedvisitdatastorage.", e);
			}
		}
	}
}
