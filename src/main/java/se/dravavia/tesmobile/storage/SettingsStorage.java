/*
 * Saves and restores session settings by Java-serializing a SessionSettings object into a private
 * app directory, and blanks some shared preferences. store removes any existing SessionSettings
 * file and writes a new one, loadSettings deserializes every file in that directory, and delete
 * removes the file. get() hands out one shared instance and creates it on first use.
 */
package se.dravavia.tesmobile.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.data.SessionSettings;
import se.dravavia.tesmobile.log.EventLog;

public class SettingsStorage {
    private static SettingsStorage onlyInstance = null;
    private String FILENAME_PREFIX = "SettingsStorage";

    /**
     * Context.getDir creates the private directory if it does not exist yet.
     */
    private File getSettingsStorageDir() {
        return ApplicationState.getContext().getDir(FILENAME_PREFIX,
                Context.MODE_PRIVATE);
    }

    /**
     * Deletes any existing file so that store writes a fresh one; a failure of that delete is
     * ignored.
     */
    private File getSessionSettingsFile() throws IOException {
        File f = new File(getSettingsStorageDir(), "SessionSettings");

        try {
            if (f.exists())
                f.delete();
        } catch (Exception e) {
        }
        return f;
    }

    public SessionSettings loadSettings() {
        // In order to reduce some code and coding errors the SessionSettings
        // data object
        // will be returned initialized to new in case an exception occurs.
        // This eliminates the need to return null and at the same time the
        // need to check for null in all other code.
        SessionSettings data = new SessionSettings();

        try {
            File dir = getSettingsStorageDir();
            EventLog.add(dir.listFiles().toString());

            // Every file in the directory is deserialized in turn, and each result replaces the
            // previous one. With several files the last one read wins, and File.list gives no
            // fixed order.
            for (String file : dir.list()) {
                File f = new File(dir, file);
                FileInputStream fis = new FileInputStream(f);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    data = (SessionSettings) ois.readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
            }
        } catch (Exception e) {
            // After a failure, data keeps its last value: either the new default object or the
            // last file read before the error.
            EventLog.addError("Failed to load SessionSettings .", e);
        }

        return data;
    }

    public void store(SessionSettings ss) {
        EventLog.add("SettingsStorage store");
        try {
            File f = getSessionSettingsFile();
            FileOutputStream fos = new FileOutputStream(f);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(ss);
                oos.close();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            // Only logged; by this point the old file has already been removed.
            EventLog.addError("Failed to save session settings. " + e, e);
        }
    }

    public void delete() {
        File f = new File(getSettingsStorageDir(), "SessionSettings");

        try {
            if (f.exists())
                f.delete();
        } catch (Exception e) {
        }
    }

    public static SettingsStorage get() {
        // Creates the instance lazily without locking; every later call returns the same one.
        if (onlyInstance == null)
            onlyInstance = new SettingsStorage();
        return onlyInstance;
    }

    public void deleteAllStoredSettings() {
        try {
            // Overwrites the three keys below with empty strings instead of removing them and
            // commits synchronously, so readers still find the keys but they are blank.
            EventLog.add("Removing all stored settings...");

            // Get preferences
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(ApplicationState.getContext());
            // Get editor
            SharedPreferences.Editor edit = prefs.edit();

            // Remove telephones
            edit.putString("setting_dm80_1", "");
            edit.putString("setting_dm80_2", "");
            edit.putString("setting_phone", "");

            // Apply changes
            edit.commit();

        } catch (Exception e) {
            EventLog.addError("Failed to remove all stored settings.", e);
        }
    }
}
