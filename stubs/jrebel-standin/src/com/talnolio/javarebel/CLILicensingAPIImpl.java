/*
 * Stand-in for the JRebel agent's licensing command line: `<command> <arg1> <arg2>` answers with one serialized object
 * on stdout and exit code 0 (a licence info, or null), 2 (the licensing exception) or 1 (failure, message on stderr).
 * It answers through the refusing SDKLicensingImpl.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

import org.zeroturnaround.javarebel.Licensing;

public class CLILicensingAPIImpl {

  public static void main(String[] args) throws IOException {
    PrintStream out = System.out;
    System.setOut(System.err);
    if (args.length == 0) {
      System.err.println("No licensing command given");
      System.exit(Licensing.API_CODE_GENERAL_EXCEPTION);
    }
    String arg1 = args.length > 1 ? args[1] : "";
    String arg2 = args.length > 2 ? args[2] : "";
    Object answer;
    int code = Licensing.API_CODE_OK;
    try {
      answer = run(new SDKLicensingImpl(), args[0], arg1, arg2);
    } catch (Licensing.ActivationException e) {
      answer = e;
      code = Licensing.API_CODE_LICENSING_EXCEPTION;
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      System.exit(Licensing.API_CODE_GENERAL_EXCEPTION);
      return;
    }
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(answer);
    oos.flush();
    System.exit(code);
  }

  private static Object run(Licensing licensing, String cmd, String arg1, String arg2) throws Licensing.ActivationException {
    switch (cmd) {
      case "getCurrentLicense":
        return licensing.getCurrentLicense();
      case "activateFromKey":
        return arg2.isEmpty() ? licensing.activateFromKey(arg1) : licensing.activateFromKey(arg1, arg2);
      case "validateFromKey":
        return licensing.validateFromKey(arg1);
      case "activateFromFile":
        return licensing.activateFromFile(new File(arg1));
      case "validateFromFile":
        return licensing.validateFromFile(new File(arg1));
      case "reserveSeat":
        return licensing.reserveSeat();
      case "goOnline":
        licensing.goOnline();
        return null;
      case "goOffline":
        licensing.goOffline(arg1.isEmpty() ? 1 : Integer.parseInt(arg1));
        return null;
      case "getPendingStatus":
        licensing.getPendingStatus();
        return null;
      case "wasLiliHere":
        licensing.wasEvalHere();
        return null;
      case "getTrialUntil":
        licensing.getTrialEnd();
        return null;
      case "sendActivationMessage":
        return null;
      default:
        throw new IllegalArgumentException("Unknown licensing command: " + cmd);
    }
  }
}
