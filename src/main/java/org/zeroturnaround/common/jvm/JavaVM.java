package org.zeroturnaround.common.jvm;

/**
 * A Java installation that JRebel can run on.
 */
public interface JavaVM {

  String pathToJavaExe();

  long lastModified();

  boolean isIBM();

  boolean needsRebelBootstrap();

  String getJavaVersion();

  String getDetailedVersion();

  boolean isJava5OrLater();

  boolean isJava6OrLater();
}
