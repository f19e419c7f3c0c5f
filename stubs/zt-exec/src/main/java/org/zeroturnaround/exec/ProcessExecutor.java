/*
 * Stand-in for zt-exec's ProcessExecutor: only the members SafeExec calls. It really runs the process,
 * closes its stdin, drains stderr into the given stream on a thread and collects stdout.
 */
package org.zeroturnaround.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class ProcessExecutor {

  private final Map<String, String> environment = new HashMap<String, String>();
  private final List<String> command = new ArrayList<String>();
  private boolean readOutput;
  private OutputStream redirectError;

  public ProcessExecutor environment(Map<String, String> env) {
    environment.putAll(env);
    return this;
  }

  public ProcessExecutor command(String... command) {
    this.command.clear();
    this.command.addAll(Arrays.asList(command));
    return this;
  }

  public ProcessExecutor readOutput(boolean readOutput) {
    this.readOutput = readOutput;
    return this;
  }

  public ProcessExecutor redirectError(OutputStream redirectError) {
    this.redirectError = redirectError;
    return this;
  }

  public ProcessResult execute() throws IOException, InterruptedException, TimeoutException, InvalidExitValueException {
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.environment().putAll(environment);
    Process process = builder.start();
    process.getOutputStream().close();
    Thread errorPump = pump(process.getErrorStream(), redirectError);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    copy(process.getInputStream(), readOutput ? output : null);
    int exitValue = process.waitFor();
    errorPump.join();
    // When output is not read, this result carries null output, and the stub's outputUTF8 returns
    // null; zt-exec's ProcessResult instead throws IllegalStateException when unread output is
    // asked for.
    return new ProcessResult(exitValue, readOutput ? output.toByteArray() : null);
  }

  private static Thread pump(final InputStream in, final OutputStream out) {
    Thread thread = new Thread("zt-exec stderr pump") {
      @Override
      public void run() {
        try {
          copy(in, out);
        } catch (IOException e) {
          // the process has gone, nothing more to drain
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        if (out != null) {
          synchronized (out) {
            out.write(buffer, 0, n);
          }
        }
      }
    } finally {
      in.close();
    }
  }
}
