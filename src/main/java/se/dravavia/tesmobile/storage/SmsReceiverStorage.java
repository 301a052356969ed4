/*
 * Keeps a queue of SmsInfoMessage objects on disk as one Java-serialized file per message in a
 * private app directory. Each file is named after the message's queue time in milliseconds. store
 * writes a message, delete removes its file, loadAll reads every file back into a Vector, and
 * deleteAllMessages empties the directory. Each public method synchronizes on the instance, so
 * calls through one object do not interleave.
 */
package se.dravavia.tesmobile.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.data.SmsInfoMessage;
import se.dravavia.tesmobile.log.EventLog;

public class SmsReceiverStorage {
    private String FILENAME_PREFIX = "SmsReceiverStorage";

    public SmsReceiverStorage() {

    }

    /**
     * The key is the millisecond timestamp, so a message queued at 1000 ms is stored in file
     * "1000" and two messages queued in the same millisecond map to one file.
     */
    private String getStatusMessageFileName(SmsInfoMessage msg) {
        return String.valueOf(msg.getTimeWhenPutIntoQueue().getTime());
    }

    private File getStausMessageDir() {
        return ApplicationState.getContext().getDir(FILENAME_PREFIX,
                Context.MODE_PRIVATE);
    }

    /**
     * createNewFile makes an empty file when none exists, and both store and delete go through
     * here.
     */
    private File getStatusMessageFile(SmsInfoMessage msg) throws IOException {
        File f = new File(getStausMessageDir(), getStatusMessageFileName(msg));
        f.createNewFile();
        return f;
    }

    public void store(SmsInfoMessage msg) {
        synchronized (this) {
            try {
                File f = getStatusMessageFile(msg);
                FileOutputStream fos = new FileOutputStream(f);
                // Records whether serialization finished; if it did not, the partial file is
                // deleted so loadAll does not read a half-written object.
                boolean written = false;
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(msg);
                    oos.close();
                    written = true;
                } finally {
                    fos.close();
                    if (!written) {
                        f.delete();
                    }
                }
            } catch (IOException e) {
                EventLog.addError("Failed to save status message.", e);
            }
        }
    }

    public void delete(SmsInfoMessage msg) {
        synchronized (this) {
            try {
                // getStatusMessageFile creates the file first, so this delete succeeds even for a
                // message that was never stored.
                if (!getStatusMessageFile(msg).delete()) {
                    EventLog.addError("Failed to delete status message file.",
                            null);
                }
            } catch (IOException e) {
                EventLog.addError("Failed to delete status message file.", e);
            }
        }
    }

    public Vector<SmsInfoMessage> loadAll() {
        synchronized (this) {
            Vector<SmsInfoMessage> queue = new Vector<SmsInfoMessage>();

            try {
                File dir = getStausMessageDir();

                // The order follows File.list, which is unspecified, not the queue time.
                for (String file : dir.list()) {
                    File f = new File(dir, file);
                    FileInputStream fis = new FileInputStream(f);
                    try {
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        queue.addElement((SmsInfoMessage) ois.readObject());
                        ois.close();
                    } finally {
                        fis.close();
                    }
                }
            } catch (Exception e) {
                // Failed to read the status message,
                // just remove all.
                EventLog.addError("Failed to load all status messages.", e);
                // Any read failure wipes every stored message, and the returned Vector holds only
                // the messages read before the error.
                deleteAllMessages();
            }

            return queue;
        }
    }

    public void deleteAllMessages() {
        synchronized (this) {
            File dir = getStausMessageDir();

            // Each file is deleted in its own try, so an exception on one file is logged and the
            // loop goes on to the rest.
            for (String file : dir.list()) {
                try {
                    EventLog.add("Removing all status messages...");
                    new File(dir, file).delete();

                } catch (Exception e) {
                    EventLog.addError("Failed to remove all status messages.",
                            e);
                }
            }
        }
    }
}
