/*
 * Stores JVM options in a plain text file with one option per line. The constructor reads the file
 * once into a string-list store that formats paths with short file names. Both apply and preview
 * get the new lines from that store's preview. apply writes those lines back to the file, and
 * preview joins them into one string. Nothing re-reads the file after construction, so edits made
 * to it later by other code are not seen.
 */
package org.zeroturnaround.common.args.store;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;

public class WASLibertyTextFileArgStore extends CompositeArgStore<List<String>> implements IPersistentArgStore, ITransientArgStore<String> {

  private static final ArgFormatter ARG_FORMATTER = ArgFormatter.SHORT_FILE_NAMES;

  private final File jvmOptionsFile;

  public WASLibertyTextFileArgStore(File jvmOptionsFile) {
        // The wrapped store is passed as null here and set on the inherited original field two
        // lines below, once the file has been read.
        super(null);
        this.jvmOptionsFile = jvmOptionsFile;
        this.original = new StringListArgStore(readOptions(jvmOptionsFile), ARG_FORMATTER);
    }
  
  @Override
  public void apply(ArgChanges changes) {
    List<String> newArgs = original.preview(changes);
    writeOptions(jvmOptionsFile, newArgs);
  }

  @Override
  public String preview(ArgChanges changes) {
    List<String> newArgs = original.preview(changes);
    StringBuilder buf = new StringBuilder();
    // Falls back to "\n" if reading the property throws.
    String lineSep = "\n";
    try {
      lineSep = System.getProperty("line.separator");
    } catch (Exception e) {
    }

    // Every line, including the last, gets a separator, e.g. [a, b] gives "a\nb\n" on Unix.
    for (String line : newArgs) {
      buf.append(line);
      buf.append(lineSep);
    }
    return buf.toString();
  } 

    /**
     * A missing file yields an empty list, so a new store starts with no options. Any other read
     * error is wrapped in a RuntimeException, and a failure while closing is ignored.
     */
    private static List<String> readOptions(File jvmOptionsFile) {
        BufferedReader reader = null;
        ArrayList<String> lines = new ArrayList<String>();
        try {
            reader = new BufferedReader(new FileReader(jvmOptionsFile));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
            return lines;
        } catch (FileNotFoundException e) {
            // File missing, do nothing just return an empty list
        } catch (IOException e) {
            throw new RuntimeException("Failed to read " + jvmOptionsFile, e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ioe) {
                // Ignore
            }
        }
        return lines;
    }

  private static void writeOptions(File jvmOptionsFile, List<String> lines) {
    // An empty option list deletes the file rather than leaving an empty one.
    if (lines.isEmpty()) {
        // File.delete returns the deletion status, but we don't care: if a file was not found, we were not able to
        // delete it, or the user won't be able to read it, then eventually there will be no file that contains JRebel
        // settings anyway.
        if (!jvmOptionsFile.delete()) {
        }
        return;
    }
    BufferedWriter writer = null;
    try {
      // FileWriter truncates any existing file and uses the platform default charset, and newLine
      // writes the platform line separator.
      writer = new BufferedWriter(new FileWriter(jvmOptionsFile));
      for (String line : lines) {
        writer.write(line);
        writer.newLine();
      }
      writer.flush();
    } catch (IOException e) {
      throw new RuntimeException("Failed to write " + jvmOptionsFile, e);
    } finally {
      try {
        if (writer != null) {
          writer.close();
        }
      } catch (IOException ioe) {
        // Ignore
      }
    }
  }
}
