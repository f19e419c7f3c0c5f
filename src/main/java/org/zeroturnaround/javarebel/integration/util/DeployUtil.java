package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Helpers for preparing deployment files and tracking them.
 */
public class DeployUtil {

    private static final Logger log = LoggerFactory.getLogger("Util");

    /**
     * An arbitrary object that is used to guard deployment process
     * in dependent integrations.
     */
    public static final Object LIVEREBEL_DEPLOY_LOCK = new Object();

    /**
     * Copies a file to a directory under its deployment file name.
     *
     * @param srcFile a valid file object
     * @param destDir a valid directory
     * @param contextPath a unique name that identifies a resource instance
     * @return The destination file.
     * @see #getDeploymentFile(File, File, String, String)
     * @throws IOException
     */
    public static File copyFileToDirectory(File srcFile, File destDir, String contextPath)
        throws IOException
    {
        File destFile = getDeploymentFile(srcFile, destDir, contextPath);
        FileUtil.copyFile(srcFile, destFile);
        return destFile;
    }

    public static File getDeploymentFile(File srcFile, File destDir, String contextPath) {
        return getDeploymentFile(srcFile, destDir, contextPath, null);
    }

    /**
     * @param srcFile a valid file object
     * @param destDir a valid directory
     * @param contextPath a unique name that identifies a resource instance
     * @param deploymentFileNameInfix a currently virtual host may be passed
     * @return The destination file.
     */
    public static File getDeploymentFile(File srcFile, File destDir, String contextPath, String deploymentFileNameInfix) {
        if(srcFile == null) {
            throw new IllegalArgumentException("Source file must be provided.");
        }
        if(destDir == null) {
            throw new IllegalArgumentException("Destination directory must be provided.");
        }
        String name;
        // The source name is kept only when both values are null. Once an infix is given,
        // contextPath is required.
        if(contextPath == null && deploymentFileNameInfix == null) {
            name = srcFile.getName();
        } else {
            // Leading and trailing slashes are stripped and the infix is appended without a
            // separator. For example, "/shop/" with infix ".vh1" and extension "war" gives
            // "shop.vh1.war".
            if(contextPath.startsWith("/")) {
                contextPath = contextPath.substring(1);
            }
            if(contextPath.endsWith("/")) {
                contextPath = contextPath.substring(0, contextPath.length() - 1);
            }
            String ext = FileUtil.getExtension(srcFile);
            String infixToken = deploymentFileNameInfix == null ? "" : sanitizeFilename(deploymentFileNameInfix);
            name = ext == null ? contextPath + infixToken : contextPath + infixToken + "." + ext;
        }
        return new File(destDir, name);
    }

    private static String sanitizeFilename(String name) {
        // Removes reserved characters from file name on the most popular operating systems
        return name.replaceAll("[:\\\\/*?|<>]", "_");
    }


    /**
     * Exact string matches on paths as given, with no normalization. Marking the same path twice
     * keeps one entry.
     */
    private static final Collection<String> deployments = Collections.synchronizedCollection(new HashSet<String>());

    /**
     * @see #markDeployment(String)
     */
    public static void markDeployment(File file) {
        markDeployment(file.getPath());
    }

    /**
     * Stores the given path in internal cache.
     *
     * @param path of the deployed file.
     */
    public static void markDeployment(String path) {
        deployments.add(path);
        if (log.isEnabled()) {
            log.log("Marked " + path);
        }
    }

    /**
     * Removes the deployment record of the file the given URL points to.
     *
     * @see #unmarkDeployment(File)
     */
    public static boolean unmarkDeploymentURL(String url) {
        try {
            return unmarkDeployment(ResourceUtils.getFile(new URL(url)).getPath());
        } catch(Exception e) {
            log.error(e);
            return false;
        }
    }

    /**
     * @see #unmarkDeploymentURL(String)
     */
    public static boolean unmarkDeploymentURL(URL url) {
        try {
            return unmarkDeployment(ResourceUtils.getFile(url).getPath());
        } catch(Exception e) {
            log.error(e);
            return false;
        }
    }

    /**
     * @see #unmarkDeployment(String)
     */
    public static boolean unmarkDeployment(File file) {
        return unmarkDeployment(file.getPath());
    }

    /**
     * Removes the deployment record from cache.
     *
     * @param path of the deployed file.
     * @return True if the path was located in cache (see {@link #markDeployment(String)}).
     */
    public static boolean unmarkDeployment(String path) {
        boolean result = deployments.remove(path);
        if (log.isEnabled()) {
            log.log("Unmarked " + path + " (" + result + ")");
        }
        return result;
    }

    /**
     * Tells true if the given path has been previously marked by {@link #markDeployment(String)}
     * and has not been unmarked yet.
     *
     * @see #unmarkDeployment(File)
     * @param path to check
     */
    public static boolean isMarkedDeployment(String path) {
        boolean result = deployments.contains(path);
        if (log.isEnabled()) {
            log.log("Is marked " + path + " (" + result + ")");
        }
        return result;
    }

   /**
    * Copies the original archive to the deployment directory with a deploy descriptor added.
    * 
    * @param originalArchive
    * @param deployDir
    * @param contextPath
    * @param virtualHostName
    * @param rootName
    * @param descriptorInfo
    * @return
    * @throws IOException
    */
	public static File prepareAndMoveDeployment(
            File originalArchive,
            File deployDir,
            String contextPath,
            String virtualHostName,
            String rootName,
            DeployDescriptorInfo descriptorInfo)
        throws IOException
    {
		if(deployDir == null) {
            throw new IllegalStateException("Default directory not set.");
        }

        String name = contextPath;
        // an empty context path uses the given root name instead
        if("".equals(name) || "/".equals(name)) {
            name = rootName;
        }

        // The virtual host infix is never used for ear archives, and is empty when no host is
        // given.
        String deploymentFileNameInfix = virtualHostName != null && !"ear".equalsIgnoreCase(FileUtil.getExtension(originalArchive)) ? "." + virtualHostName : "";
        File destFile = getDeploymentFile(originalArchive, deployDir, name, deploymentFileNameInfix);
        // Work on a temporary copy so that the original archive is never modified. deleteOnExit
        // covers the paths where an exception skips the explicit delete.
        File copyWithDeployDescriptor = File.createTempFile(originalArchive.getName() + "-wDeployDescriptor", null);
        copyWithDeployDescriptor.deleteOnExit();
        // Copies the original file into a temporary file
        FileUtil.copyFile(originalArchive, copyWithDeployDescriptor);
        //add Deploy descriptor (to the temp location)
        log.log("Prepearing file " + copyWithDeployDescriptor + " based on " + originalArchive +
                " for deploying to context path " + contextPath +
                (virtualHostName != null ? " on virtual host " + virtualHostName : "" ) +
                " - adding deploy descriptor");

        // Receives the raw context path, not the root-name substitute. It is normalized inside
        // addDeployDescriptor.
        addDeployDescriptor(copyWithDeployDescriptor, contextPath, virtualHostName, descriptorInfo);

        // Marks the destination file as a deployment
        markDeployment(destFile);

        //copy to deployment directory
        log.log("Moving prepeared file " + copyWithDeployDescriptor + " to " + destFile);
        FileUtil.copyFile(copyWithDeployDescriptor, destFile);
        copyWithDeployDescriptor.delete();
        return destFile;
    }
	
	
	/**
	 * Adds leading slash if there isn't one yet
	 */
	private static String getNormalizedContextPath(String contextPath) {
		// Null stays null. The path is trimmed only when a slash has to be added, e.g. "shop "
		// becomes "/shop".
		if (contextPath != null && !contextPath.startsWith("/") ) {
			contextPath = "/" + contextPath.trim();
		}
		return contextPath;
	}

	/**
	 * The second close in finally has no effect on an already closed writer, per the Closeable
	 * contract.
	 */
	private static void writeStringToFile(File file, String content) throws IOException {
		FileWriter fw = new FileWriter(file);
		try {
			fw.write(content);
			fw.flush();
			fw.close();
		} finally {
			if (fw != null) {
				fw.close();
			}
		}
	}
	
	private static void addDeployDescriptor(File file, String contextPath, String virtualHostName, DeployDescriptorInfo descriptorInfo) {
		String content = descriptorInfo.getDescriptorContent(virtualHostName, getNormalizedContextPath(contextPath));
		String filePath = descriptorInfo.getDeployDescriptorPath();
		// write content to temp file
		File xml;
		try {
			xml = File.createTempFile(file.getName() + "-DeployDescriptor.xml", null);
			xml.deleteOnExit();
			writeStringToFile(xml, content);
		} catch (IOException e) {
			throw new RuntimeException("Failed to write JBoss deployment description to temp file " + filePath, e);
		}

		// The archive is moved aside first, because ZipUtil writes the updated archive back to the
		// original path. If the rename fails, the error is thrown before anything is written.
		File tmp = new File(file.getPath() + ".tmp");
		if (!file.renameTo(tmp)) {
			throw new RuntimeException("Failed to rename " + file + " to " + tmp + " to add " + filePath + " to it");
		}
		
		// An existing descriptor entry is replaced, otherwise a new entry is added.
		if (ZipUtil.containsEntry(tmp, filePath)) {
			ZipUtil.replaceEntry(tmp, filePath, xml, file);
		} else {
			ZipUtil.addEntry(tmp, filePath, content.getBytes(), file);
		}
		xml.delete();
		tmp.delete();
	}
	

	/**
	 * An interface for getting application descriptor information,
	 * i.e. possible augmented web.xml or application.xml
	 */
	public static interface DeployDescriptorInfo {
		/**
		 * @return application descriptor path in deployed archive,
		 *         e.g. WEB-INF/web.xml
		 */
		String getDeployDescriptorPath();

		/**
		 * @param virtualHostName 
		 * @param contextPath
		 * @return application descriptor content
		 */
		String getDescriptorContent(String virtualHostName, String contextPath);
	}
}
