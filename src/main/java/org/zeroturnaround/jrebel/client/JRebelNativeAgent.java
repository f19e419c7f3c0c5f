package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;

/**
 * The native JRebel agent libraries in the lib folder beside a Griffin jrebel.jar.
 */
public class JRebelNativeAgent {

  private final File libFolder;

  public JRebelNativeAgent(File libFolder) {
    this.libFolder = libFolder;
  }

  /** @return the agent library for this operating system and the given bitness, if the folder holds it */
  public Maybe<File> agentLibForCurrentOS(boolean vm64bit) {
    String bits = vm64bit ? "64" : "32";
    String name;
    if (EnvironmentUtil.isWindows()) {
      name = "jrebel" + bits + ".dll";
    } else if (EnvironmentUtil.isMac()) {
      name = "libjrebel" + bits + ".dylib";
    } else if (EnvironmentUtil.isLinux()) {
      name = "libjrebel" + bits + ".so";
    } else {
      return Maybe.none();
    }
    File lib = new File(libFolder, name);
    return lib.isFile() ? Maybe.some(lib) : Maybe.<File>none();
  }
}
