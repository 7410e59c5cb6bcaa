/*
 * Stores single objects by Java serialization in the app's files directory, with typed wrappers
 * for the selected-tag list, the site and the app map. load returns null when the file is missing
 * or cannot be read, and save logs write errors and swallows them, so neither throws to callers.
 * Every path is built from Utils.getContext(), so a context must be available before any call.
 */
package com.dratavel.lib.cache;

import com.dratavel.edu.AppSummary;
import com.dratavel.edu.Type5Site;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Java-serialised files in the app's files directory, named "<appCode>-<file>", or just "<file>"
 * when the app code is null.
 */
public class Persist {
    private static final String mClass = "Persist";

    // Null when the file is missing or unreadable; the list is mutable
    @SuppressWarnings("unchecked")
    public static List<String> loadSelected(String ac, String file) {
        return (List<String>) load(ac, file);
    }

    public static void saveSelected(String ac, String file, List<String> selected, String who) {
        new Logger(mClass, "saveSelected").info("[" + ac + "] by >" + who + "< " + selected);
        // Copying into an ArrayList means a serializable, mutable list is written whatever list
        // type the caller passes, which is the list loadSelected later returns.
        save(ac, file, new ArrayList<>(selected));
    }

    public static Type5Site loadSite(String ac, String file) {
        return (Type5Site) load(ac, file);
    }

    public static void saveSite(String ac, String file, Type5Site site) {
        save(ac, file, site);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, AppSummary> loadApps(String file) {
        // The null app code makes the file name just file, with no "<appCode>-" prefix.
        return (Map<String, AppSummary>) load(null, file);
    }

    public static void saveApps(String file, Map<String, AppSummary> apps) {
        save(null, file, apps);
    }

    public static void delete(String ac, String file) {
        File f = getFile(ac, file);
        // The logged result is false when the file was absent or could not be removed.
        new Logger(mClass, "delete").info(">" + f + "< deleted: " + f.delete());
    }

    private static File getFile(String ac, String file) {
        return new File(Utils.getContext().getFilesDir(), (ac == null) ? file : ac + "-" + file);
    }

    private static Object load(String ac, String file) {
        Logger logger = new Logger(mClass, "load");
        File f = getFile(ac, file);
        if (!f.exists()) {
            logger.info("No file >" + f + "<");
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return in.readObject();
        } catch (Exception e) {
            logger.error("Exc: " + e + " >" + f + "<");
            return null;
        }
    }

    private static void save(String ac, String file, Object obj) {
        Logger logger = new Logger(mClass, "save");
        File f = getFile(ac, file);
        // FileOutputStream truncates an existing file, so each save replaces the earlier object.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(obj);
        } catch (Exception e) {
            logger.error("Exc: " + e + " >" + f + "<");
        }
    }
}
