/*
 * Caches JavaVM descriptors in one map shared by both lookups, keyed by the exact string given,
 * either an executable path or a home directory. A cached entry is replaced when the file on disk
 * is newer than the timestamp recorded when the entry was built. Every lookup is synchronized on
 * the instance. getInstance keeps a single process-wide instance whose tmpDir comes from the first
 * call, and tmpDir arguments on later calls are ignored.
 */
package org.zeroturnaround.common.jvm;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JVMCache { 
  private static JVMCache instance;
  public static synchronized JVMCache getInstance(File tmpDir) {
    if (instance == null) {
      instance = new JVMCache(tmpDir);
    }
    return instance;
  }
  
  private final File tmpDir;
  private final Map<String, JavaVM> byPath = new HashMap<String, JavaVM>();

  public JVMCache(File tmpDir) {
    this.tmpDir = tmpDir;
  }

  public synchronized JavaVM getJavaExeJVM(String pathToJava) {
    JavaVM vm = byPath.get(pathToJava);
    if (vm == null) {
      vm = new JavaExeJVM(pathToJava, tmpDir);
      byPath.put(pathToJava, vm);
    } else if (!"java".equals(pathToJava)) {
      // if cached -- check modifcation time and reload
      // skip for normal java located on PATH
      try {
        File newJava = new File(pathToJava).getCanonicalFile();
        if (vm.lastModified() < newJava.lastModified()) {
          vm = new JavaExeJVM(pathToJava, tmpDir);
          byPath.put(pathToJava, vm);
        }
      } catch (IOException e) {
        // ignore
      }
    }
    return vm;
  }

  public synchronized JavaVM getJavaHomeJVM(String javaHome) {
    JRebelClientAdapter.getInstance().debug("JVMCache.getJavaHomeJVM() path=" + javaHome);
    JavaVM vm = byPath.get(javaHome);
    if (vm == null) {
      vm = new JavaHomeJVM(javaHome, tmpDir);
      byPath.put(javaHome, vm);
    } else {
      // if cached -- check modifcation time and reload
      JavaHomeJVM newVM = new JavaHomeJVM(javaHome, tmpDir);
      if (vm.lastModified() < newVM.lastModified()) {
        vm = newVM;
        byPath.put(javaHome, vm);
      }
    }
    return vm;
  }
}
