/*
 * Keeps one AlarmReasonList in Java serialized form, in a file inside an app-private directory.
 * store deletes the old file, recreates it and writes the object. loadData deserializes every file
 * found in that directory, so the last one read wins. It returns an empty list when nothing can be
 * read.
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
import se.dravavia.tesmobile.data.AlarmReasonList;
import se.dravavia.tesmobile.log.EventLog;

public class AlarmReasonListStorage{
	private static String FILEDIR_PREFIX = "AlarmReasonListDir";
	private static String FILENAME_PREFIX = "AlarmReasonListFile";

	private File getAlarmReasonListDir() {
		return ApplicationState.getContext().getDir(FILEDIR_PREFIX, Context.MODE_PRIVATE);
	}
	/**
	 * createNewFile makes an empty file when none exists and leaves an existing one alone, so the
	 * returned file always exists.
	 */
	private File getAlarmReasonListFile() throws IOException {
		File f = new File(getAlarmReasonListDir(), FILENAME_PREFIX);
		f.createNewFile();
		return f;
	}
	public void store(final AlarmReasonList alrl) {
		// Because getAlarmReasonListFile creates the file first, delete removes an existing file
		// here rather than finding none.
		delete();
		try {
			File f = getAlarmReasonListFile();
			FileOutputStream fos = new FileOutputStream(f);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(alrl);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (IOException e){
			EventLog.addError("Failed to save AlarmReasonList. "+e,e);
		}
	}

	public void delete() {
		try {
			if (!getAlarmReasonListFile().delete()) {
				EventLog.addError("Failed to delete AlarmReasonList file.", null);
			}
		} catch (IOException e) {
			EventLog.addError("Failed to delete AlarmReasonList file.", e);
		}
	}

	public AlarmReasonList loadData() {
	    AlarmReasonList data = new AlarmReasonList();
	 	try {
	 		File dir = getAlarmReasonListDir();
	 		String[] fileList = dir.list();
	 		// A read failure stops the loop, and the list read so far, or the empty default, is
	 		// returned.
	 		for (String file : fileList) {
	 			File f = new File(dir, file);
	 			FileInputStream fis = new FileInputStream(f);
	 			try {
	 				ObjectInputStream ois = new ObjectInputStream(fis);
	 				data = (AlarmReasonList) ois.readObject();
	 				ois.close();
	 			} finally {
	 				fis.close();
	 			}
	 		}
		} catch (Exception e) {
	        EventLog.addError("Failed to AlarmReasonList messages.", e);
		}
		return data;
	}
}
