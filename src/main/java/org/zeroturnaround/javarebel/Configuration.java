package org.zeroturnaround.javarebel;

/**
 * JRebel configuration settings.
 */
public interface Configuration {

  boolean getBoolean(String name);
}
