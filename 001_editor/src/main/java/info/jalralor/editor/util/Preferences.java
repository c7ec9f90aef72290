/*
 * Keeps the last directories used in the open and save dialogs in one serialized object, stored in
 * a file named "preferences" resolved against the working directory. load() replaces the in-memory
 * object from that file. Each setter updates the object and rewrites the whole file at once. The
 * getters work even if load() was never called, because getData() creates defaults lazily.
 */
package info.jalralor.editor.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Preferences {
    public static void load() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(PREF_FILE_NAME))) {
            // Any read failure, missing class or unexpected object type falls back to a fresh
            // object with empty directory strings.
            data = (Data) in.readObject();
        } catch (IOException | ClassNotFoundException | java.lang.ClassCastException e) {
            data = new Data();
        }
    }

    public static void save() {
        // A failed write is swallowed, so the in-memory values stay changed while the file keeps
        // its old contents.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(PREF_FILE_NAME))) {
            out.writeObject(data);
        } catch (final IOException e) {

        }
    }

    public static String getLastOpenDialogDirectory() {
        return getData().lastOpenDialogDirectory;
    }

    public static String getLastSaveDialogDirectory() {
        return getData().lastSaveDialogDirectory;
    }

    public static void setLastOpenDialogDirectory(final String d) {
        getData().lastOpenDialogDirectory = d;
        save();
    }

    public static void setLastSaveDialogDirectory(final String d) {
        getData().lastSaveDialogDirectory = d;
        save();
    }

    private static Data getData() {
        // Lazy creation covers callers that reach a getter or setter before load().
        if (data == null) {
            data = new Data();
        }
        return data;
    }

    private static class Data implements Serializable {
        String lastOpenDialogDirectory = "";
        String lastSaveDialogDirectory = "";
    }

    private static Data data = null;

    private static final String PREF_FILE_NAME = "preferences";
}
