/*
 * Describes one pending file change: an original file, a destination, the new text and an
 * executable flag. Which of the two files are null sets the kind: no original means new, both
 * present means a modification, and no destination means a removal. newOrModification and removal
 * build the usual cases, and the backup flag is the only mutable state.
 */
package com.talnolio.serversetup.updater.modifiers;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class ChangedFile {

    private final File originalFile;
    private final File destinationFile;
    private final String newBody;
    private final boolean executable;
    private boolean isBackup;

    public ChangedFile(File originalFile, File destinationFile, String newBody, boolean executable) {
        this.originalFile = originalFile;
        this.destinationFile = destinationFile;
        this.newBody = newBody;
        this.executable = executable;
    }

    public static ChangedFile newOrModification(File destinationFile, String newBody, boolean executable) {
        // Existence is checked when the object is built, so a file created afterwards still counts
        // as new.
        File originalFile = destinationFile.exists() ? destinationFile : null;
        return new ChangedFile(originalFile, destinationFile, newBody, executable);
    }

    public static ChangedFile removal(File file, boolean executable) {
        return new ChangedFile(file, null, null, executable);
    }

    public List<String> getTextAsStringList() {
        return AbstractModifier.split(newBody);
    }

    public String getTextAsString() {
        return newBody;
    }

    public File getSourceFile() {
        return originalFile;
    }

    public File getDestinationFile() {
        return destinationFile;
    }

    public boolean isNew() {
        return originalFile == null;
    }

    public boolean isModification() {
        return originalFile != null && destinationFile != null;
    }

    public boolean isRemoval() {
        return destinationFile == null;
    }

    public boolean isExecutable() {
        return executable;
    }

    public boolean isBackup() {
        return isBackup;
    }

    public void setBackup(boolean isBackup) {
        this.isBackup = isBackup;
    }
    
    private static String fileToPath(File file) {
        // A null destination, as in a removal, prints as an empty string.
        if (file == null) return "";
        else return FilenameUtils.normalize(file.getAbsolutePath());
    }

    @Override
    public String toString() {
        return fileToPath(destinationFile);
    }
}
