/*
 * Runs external commands through ProcessExecutor and hands the outcome back as a result object, so
 * a rejected exit code arrives as a value rather than an exception. The executor keeps stdout,
 * while stderr is captured into a separate byte buffer. The text variant decodes stdout as UTF-8
 * and stderr with the instance charset, or the platform default when that is null. The binary
 * variant keeps stdout as raw bytes. Interruption and timeout are rethrown as IOException, and an
 * IOException from starting the process propagates as is.
 */
package org.zeroturnaround.common.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

/**
 * Wraps {@link ProcessExecutor} and returns result instead of throwing an exception. Helpful if the result is not always
 * needed or the caller doesnt know where to catch etc.
 * 
 */
public class SafeExec {

  /**
   * Environment passed when a caller gives none.
   */
  public static final Map<String, String> EMPTY_ENV = Collections.emptyMap();

  public static class ExecResult {

    public final int exitCode;

    public final String output;

    public final String errorOutput;

    public ExecResult(int exitCode, String output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }

    /** returns the empty string if no output. */
    public String lastLineOfOutput() {
      // Trimming first keeps a trailing newline from producing an empty last line, e.g. "a\nb\n"
      // gives "b". Output with no newline is returned whole, trimmed.
      String trimmed = output.trim();
      int lastLine = trimmed.lastIndexOf('\n');
      return lastLine > -1 ? trimmed.substring(lastLine + 1).trim() : trimmed;
    }
  }

  public static class BinExecResult {

    public final int exitCode;

    public final byte[] output;

    public final String errorOutput;

    public BinExecResult(int exitCode, byte[] output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }
  }

  private final String charset;

  /**
   * A null charset makes stderr decode with the platform default.
   */
  public SafeExec(String charset) {
    super();
    this.charset = charset;
  }

  public static ExecResult execute(String... cmdArray) throws IOException {
    return execute(EMPTY_ENV, cmdArray);
  }

  public static ExecResult execute(Map<String, String> env, String... cmdArray) throws IOException {
    // Each static call builds a fresh instance with a null charset.
    return new SafeExec(null).exec(env, cmdArray);
  }

  public ExecResult exec(String... cmdArray) throws IOException {
    return exec(EMPTY_ENV, cmdArray);
  }

  /**
   * @throws IOException on state where the command didnt even run (i.e. native error)
   */
  public ExecResult exec(Map<String, String> env, String... cmdArray) throws IOException {
    ByteArrayOutputStream error = new ByteArrayOutputStream();
    try {
      // readOutput(true) makes the result hold stdout, and stderr goes only to the error buffer.
      ProcessResult result = new ProcessExecutor().environment(env).command(cmdArray).//
      readOutput(true).redirectError(error).//
      execute();
      return mapResult(result, error);
    } catch (InvalidExitValueException e) {
      // If the executor rejects the exit value, its result is still mapped, so callers check
      // exitCode instead of catching.
      return mapResult(e.result(), error);
    } catch (InterruptedException e) {
      // The interrupt flag is restored before converting, so code further up can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new IOException(e.getMessage());
    } catch (TimeoutException e) {
      throw new IOException(e.getMessage());
    }
  }

  private ExecResult mapResult(ProcessResult result, ByteArrayOutputStream error) throws UnsupportedEncodingException {
    String stdOut = result.outputUTF8();
    // Stdout is always decoded as UTF-8, regardless of charset.
    String errOut = charset != null ? error.toString(charset) : error.toString();
    int exitVal = result.exitValue();
    return new ExecResult(exitVal, stdOut, errOut);
  }

  public BinExecResult execBinOut(Map<String, String> env, String... cmdArray) throws IOException {
    ByteArrayOutputStream error = new ByteArrayOutputStream();
    try {
      ProcessResult result = new ProcessExecutor().environment(env).command(cmdArray).//
      readOutput(true).redirectError(error).//
      execute();
      return mapResultBinOut(result, error);
    } catch (InvalidExitValueException e) {
      // Same mapping as exec: a rejected exit value still yields a result with the raw stdout
      // bytes.
      return mapResultBinOut(e.result(), error);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e.getMessage());
    } catch (TimeoutException e) {
      throw new IOException(e.getMessage());
    }
  }

  private BinExecResult mapResultBinOut(ProcessResult result, ByteArrayOutputStream error) throws UnsupportedEncodingException {
    String errOut = charset != null ? error.toString(charset) : error.toString();
    int exitVal = result.exitValue();
    return new BinExecResult(exitVal, result.output(), errOut);
  }
}
