package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * To be used in the deployment dir fixer integrations.
 * Contains various useful methods to deal with deployment dirs.
 */
public class DeployDirUtil {

    private static final Logger log = LoggerFactory.getLogger("Util");

    /**
     * Kept in registration order, and the first entry is the default dir. Guarded by the
     * DeployDirUtil class lock.
     */
    private static final Collection<String> paths = new ArrayList<String>();

    private static final Collection<DeployDirListener> listeners =
        Collections.synchronizedCollection(new ArrayList<DeployDirListener>());

    /**
     * Executed to add paths of directory locations that contain
     * files managed by the application server.
     */
    public static void register(URI[] uris) throws MalformedURLException {
        if(uris == null || uris.length == 0) return;
        for (int i = 0; i < uris.length; i++) {
            register(uris[i]);
        }
    }

    /**
     * @see DeployDirUtil#register(String)
     */
    public static void register(URI uri) throws MalformedURLException {
        if(uri == null) return;
        register(uri.toURL());
    }

    /**
     * @see DeployDirUtil#register(String)
     */
    public static void register(URL url) {
        if(url == null) return;
        try {
            // Conversion failures are logged rather than thrown, unlike register(URI).
            register(ResourceUtils.getFile(url).getPath());
        } catch(Exception e) {
            log.error(e);
        }
    }

    /**
     * @see DeployDirUtil#register(String)
     */
    public static void register(File dir) {
        if(dir == null) return;
        try {
            // Non-directories are logged and skipped, never registered.
            if(!dir.isDirectory()) throw new IOException("Not a directory: " + dir);
            register(dir.getPath());
        } catch(Exception e) {
            log.error(e);
        }
    }

    /**
     * Adds a path of a directory location that contains files managed by the application server.
     *
     * @param path of the directory containing application server files.
     */
    private static void register(String path) {
        try {
            // The trailing separator makes the prefix test in contains match whole directory names
            // only. For example, "/srv/app/" does not match "/srv/application/x".
            if (!path.endsWith(File.separator)) {
                path = path + File.separator;
            }
            doRegister(path);
            log.log("Registered deployment dir: " + path);
        } catch(Exception e) {
            log.error(e);
        }
    }

    private static void doRegister(String path) {
        File defaultDir = null;
        synchronized (DeployDirUtil.class) {
            // Only the first registration becomes the default dir. A duplicate path is simply
            // added again.
            if(paths.isEmpty()) {
                defaultDir = new File(path);
            }
            paths.add(path);
        }
        // Listeners are notified outside the lock, so they may call back into the synchronized
        // methods.
        if (defaultDir != null) {
            fireDefaultDirUpdate(defaultDir);
        }
    }

    /**
     * Tells true if the given file resides under one of the registered paths.
     *
     * @see DeployDirUtil#register(String)
     */
    public static boolean contains(File file) {
        // Plain string prefix test on getPath() with no normalization, so a relative path never
        // matches an absolute registered one.
        return contains(file.getPath());
    }

    private static synchronized boolean contains(String path) {
        for(Iterator<String> it = paths.iterator(); it.hasNext();) {
            if(path.startsWith((it.next()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Use this method to delete files from the deployment directory of an application server.
     * Only files under one of the registered paths (see also {@link DeployDirUtil#register(String)})
     * are deleted.
     *
     * @return True if the file was deleted. False if the file was not in a registered
     *   path (see also {@link DeployDirUtil#register(String)}) or does not exist.
     */
    public static boolean delete(File file) throws Exception {
        // One attempt with no delay.
        return deleteWithRetry(file, 1, 0);
    }

    /**
     * Only IOException is retried, after sleeping delayMs. The last failure is logged and
     * rethrown. For example, maxAttempts 3 with delayMs 100 gives up to three attempts and two 100
     * ms sleeps.
     */
    public static boolean deleteWithRetry(File file, int maxAttempts, int delayMs) throws Exception {
        if(!contains(file)) {
            log.log("Skipping deleting of '" + file + "' - not under a deployment dir.");
            return false;
        } else if(!file.exists()) {
            log.log("Skipping deleting of '" + file + "' - file not found.");
            return false;
        }
        int i = 0;
        while (i < maxAttempts) {
            try {
                FileUtil.forceDelete(file);
                if (i > 0) {
                    // At this point i equals the number of failed attempts before this success.
                    log.echo("Successfully deleted " + file + " after " + i + " failed attempts");
                }
                break;
            } catch (IOException e) {
                if (i == maxAttempts - 1) {
                    log.error(e);
                    throw e;
                } else {
                    log.echo("Failed to delete " + file + " on attempt #" + (i + 1) + ": " + e);
                    Thread.sleep(delayMs);
                }
            }
            i++;
        }
        return true;
    }

    /**
     * Gets the directory that is considered as a default directory,
     * i.e. the first registered one.
     *
     * @return The directory that is considered as a default directory.
     * @see DeployDirUtil#register(String)
     */
    public static synchronized File getDefaultDir() {
        Iterator<String> it = paths.iterator();
        if (it.hasNext()) {
            return new File(it.next());
        } else {
            return null;
        }
    }

    public static interface DeployDirListener {

        void onDefaultDirUpdate(File dir);

    }

    public static void addListener(DeployDirListener listener) {
        listeners.add(listener);
    }

    private static void fireDefaultDirUpdate(File dir) {
        // Iterate a snapshot so listeners may register more listeners. An error in one listener is
        // logged and does not stop the rest.
        Object[] array = listeners.toArray();
        for(int i = 0; i < array.length; i++) {
            try {
                ((DeployDirListener) array[i]).onDefaultDirUpdate(dir);
            } catch(Throwable t) {
                log.log("An error occured in an deploy dir listener while handling default dir update event:");
                log.error(t);
            }
        }
    }

}
