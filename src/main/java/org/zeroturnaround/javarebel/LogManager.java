/*
 * Replaces the JDK LogManager and logs a stack trace each time one is constructed.
 */
package org.zeroturnaround.javarebel;

public class LogManager extends java.util.logging.LogManager {
  public LogManager() {
    LoggerFactory.getLogger("LogManager").info("New LogManager created at", new Throwable());
  }
}
