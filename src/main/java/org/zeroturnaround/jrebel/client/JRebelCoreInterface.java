/*
 * Builds java command lines that run the JRebel jar in a child process and executes them through
 * SafeExec, either with -jar for core commands or with -cp and the CLI licensing class for
 * licensing commands, whose output is returned as bytes. Each command line is the java path and
 * -Drebel.log=false, then the caller's VM arguments, then the jar launch, then the program
 * arguments.
 */
package org.zeroturnaround.jrebel.client;

import java.io.IOException;

import org.zeroturnaround.common.exec.SafeExec;

public class JRebelCoreInterface {

  private final String javaPath;
  private final String jrebelJar;

  public JRebelCoreInterface(String javaPath, String jrebelJar) {
    this.javaPath = javaPath;
    this.jrebelJar = jrebelJar;
  }

  public SafeExec.ExecResult executeCoreCommand(String[] vmArgs, String... programArgs) throws IOException {
    String[] args = prepareArguments(vmArgs, programArgs);
    return SafeExec.execute(args);
  }

  public SafeExec.BinExecResult executeLicensingCommand(String[] vmArgs, String... programArgs) throws IOException {
    String[] args = prepareArgumentsLicensingCLI(vmArgs, programArgs);
    // Runs with SafeExec.EMPTY_ENV and a null charset, collecting output as binary.
    return new SafeExec(null).execBinOut(SafeExec.EMPTY_ENV, args);
  }

  public SafeExec.ExecResult executeCoreCommandWithCharset(String charset, String[] vmArgs, String... programArgs)
      throws IOException {

    String args[] = prepareArguments(vmArgs, programArgs);
    return new SafeExec(charset).exec(args);
  }

  private String[] prepareArguments(String[] vmArgs, String... programArgs) {
    // Two leading entries, the VM arguments, two for -jar and the jar path, then program
    // arguments; e.g. one VM argument and two program arguments give 7 entries, with program
    // arguments from index 5.
    String[] args = new String[2 + vmArgs.length + 2 + programArgs.length];

    // add path to java and rebel.log=false
    args[0] = javaPath;
    args[1] = "-Drebel.log=false";

    // adds vm-arguments
    int vmArgsIndex = 2;
    int programArgsIndex = vmArgsIndex + vmArgs.length + 2;
    System.arraycopy(vmArgs, 0, args, vmArgsIndex, vmArgs.length);

    // adds -jar /jrebel.jar (note: this has to be after vm-arguments)
    args[programArgsIndex - 2] = "-jar";
    args[programArgsIndex - 1] = jrebelJar;

    // adds program arguments
    System.arraycopy(programArgs, 0, args, programArgsIndex, programArgs.length);
    return args;
  }

  private String[] prepareArgumentsLicensingCLI(String[] vmArgs, String... programArgs) {
    // One slot more than core commands, for the main class name; e.g. no VM arguments and one
    // program argument give 6 entries, with program arguments from index 5.
    String[] args = new String[2 + vmArgs.length + 3 + programArgs.length];

    // add path to java and rebel.log=false
    args[0] = javaPath;
    args[1] = "-Drebel.log=false";

    // adds vm-arguments
    int vmArgsIndex = 2;
    int programArgsIndex = vmArgsIndex + vmArgs.length + 3;
    System.arraycopy(vmArgs, 0, args, vmArgsIndex, vmArgs.length);

    // adds -cp /jrebel.jar com.talnolio.javarebel.CLILicensingAPIImpl
    args[programArgsIndex - 3] = "-cp";
    args[programArgsIndex - 2] = jrebelJar;
    args[programArgsIndex - 1] = "com.talnolio.javarebel.CLILicensingAPIImpl";

    System.arraycopy(programArgs, 0, args, programArgsIndex, programArgs.length);
    return args;
  }
}
