/*
 * Models one configuration target of a container: a real domain folder, or the container itself
 * when location is null. Java homes are attached after construction, and getSelectedJavaOrFallback
 * resolves them in order: selected, then detected, then the JavaHomeDetector fallback.
 */
package com.talnolio.serversetup.updater.model;

import com.talnolio.serversetup.ide.JavaHomeDetector;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JavaVM;

public class Domain {

  public final ContainerInfo containerInfo;
  public final File location; // if location == null, than we have a integrated server
  public Maybe<JavaVM> detectedJavaHome = Maybe.none();  
  public Maybe<JavaVM> selectedJavaHome = Maybe.none();

  public Domain(ContainerInfo containerInfo, File location) {
    this.containerInfo = containerInfo;
    this.location = location;
  }

  public static Domain noDomain(ContainerInfo containerInfo) {
    return new Domain(containerInfo, null);
  }

  public static Domain of(ContainerInfo containerInfo, File location) {
    return new Domain(containerInfo, location);
  }

  public boolean isRealDomain() {
    return location != null;
  }

  public JavaVM getSelectedJavaOrFallback() {
    // A new JavaHomeDetector is built on each call, and its fallback is evaluated even when a
    // selection exists, because getOrElse receives an already computed argument.
    return selectedJavaHome.orElse(detectedJavaHome).getOrElse(new JavaHomeDetector().getFallbackJVM());
  }
}
