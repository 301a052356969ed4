/*
 * Keeps a short list of user names in a text file, one name per line, in the app's private "Users"
 * directory. saveUser reads the file in stored order and puts a name that is not yet listed at the
 * front. It then rewrites the file with at most five entries, so the entry at the tail falls off.
 * getUsersFromFile returns the stored order or its reverse. A read error, including a missing
 * file, is logged and yields whatever was read before it.
 */
package se.dravavia.tesmobile.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import se.dravavia.tesmobile.log.EventLog;

public class PreviousUsers {
    private static String FILENAME_PREFIX = "Users";
    private static String FILENAME = "userNames.store";

    /**
     * Cap on lines written by saveUser; for example, five stored names plus one new name make six
     * in memory, and only the first five are written.
     */
    private static int MAX_USERS_TO_STORE = 5;

    public static Vector<String> getUsersFromFile(boolean lastUsedFirst, Context context) {
        Vector<String> users = new Vector<String>();
        try {
            File root = context.getDir(FILENAME_PREFIX, Context.MODE_PRIVATE);
            File usersFile = new File(root, FILENAME);

            FileReader fileReader = new FileReader(usersFile);
            BufferedReader in = new BufferedReader(fileReader, 16384);
            try {

            // Starting from an empty string lets the body run once before the first readLine. The
            // length check keeps that string and any blank lines out of the result, and every
            // value is still logged. The loop ends when readLine returns null at end of file.
            String currentLine = "" ;
            while (currentLine != null) {
                if (currentLine != "" && currentLine.length() > 0) {
                    users.add(currentLine);
                }

                EventLog.add(currentLine);

                currentLine = in.readLine();
            }
            } finally {
            in.close();
            }
        } catch (IOException e) {
            String errorMessage;
            errorMessage = "reading: " + e.getMessage();
            EventLog.add("errorMessage, " + errorMessage);
        }

        // The reversal runs after the catch, so a partially read list is reversed too.
        if (lastUsedFirst) {
            users = flipList(users);
        }

        return users;
    }

    private static Vector<String> flipList(Vector<String> list) {
        Vector<String> reversed = new Vector<String>();

        for (int pos = list.size()-1; pos >= 0; pos--) {
            reversed.add(list.get(pos));
        }

        return reversed;
    }

    /**
     * Adds a name only when it is non-empty and not already present, inserting it at index 0 of
     * the passed vector, which is changed in place and also returned. For example, [b, a] stays
     * [b, a] when given a, and becomes [c, b, a] when given c.
     */
    public static Vector<String> addUniqueToList(String user, Vector<String> users) {
        boolean hasRemoved = false;
        if (!"".equals(user)) {
            for (int pos = 0; pos < users.size(); pos++) {
                EventLog.add(users.get(pos));
                if (users.get(pos).equals(user)) {
                    EventLog.add("User " + users.get(pos).equals(users));
                    EventLog.add("Remove " + pos);

                    hasRemoved = true;
                    break;
                }
            }
            if (!hasRemoved) {
                users.add(0, user);
            }

            return users;
        } else {
            return users;
        }
    }

    public static void saveUser(String userName, Context context) {
        // Get old info from file.
        Vector<String> users = PreviousUsers.getUsersFromFile(false, context);
        users = addUniqueToList(userName, users);

        try {
            File root = context.getDir(FILENAME_PREFIX, Context.MODE_PRIVATE);

            File usersFile = new File(root, FILENAME);

            // Opening with append false truncates the file, so each save replaces the whole stored
            // list.
            FileWriter fileWriter = new FileWriter(usersFile, false);
            BufferedWriter out = new BufferedWriter(fileWriter, 8192);
            try {
            // Write at most MAX_USERS_TO_STORE users to the file.
            for (int pos = 0; pos < users.size() && pos < MAX_USERS_TO_STORE; pos++) {
                out.write(users.get(pos));
                out.newLine();
            }
            } finally {
            out.close();
            }
        }
        catch (IOException ex) {
            EventLog.addError("Failed writing to file.", ex);
        }
    }
}
