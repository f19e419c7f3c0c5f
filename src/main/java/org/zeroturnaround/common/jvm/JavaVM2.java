package org.zeroturnaround.common.jvm;

import java.util.Map;

/**
 * A {@link JavaVM} that also tells the system properties its version is made of.
 */
public interface JavaVM2 {

  /** java.vm.name, java.vm.version, java.vm.info, java.vm.vendor and os.arch */
  Map<String, String> getVersionProperties();
}
