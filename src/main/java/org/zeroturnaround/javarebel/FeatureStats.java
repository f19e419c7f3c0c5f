/*
 * A mutable holder for two flags (superclass changed, interfaces changed) and one int count of
 * automatic field initializers, with no validation. It is the argument passed to
 * FeatureStatsListener.onFeatureStatEvent.
 */
package org.zeroturnaround.javarebel;

/**
 * This class is used to collect information on certain features.
 */
public class FeatureStats {

  private boolean superClassChanged;
  private boolean interfacesChanged;
  private int numAutoFieldInitializers;

  public boolean isSuperClassChanged() {
    return superClassChanged;
  }

  public void setSuperClassChanged(boolean superClassChanged) {
    this.superClassChanged = superClassChanged;
  }

  public boolean isInterfacesChanged() {
    return interfacesChanged;
  }

  public void setInterfacesChanges(boolean interfacesChanges) {
    this.interfacesChanged = interfacesChanges;
  }

  public int getNumAutoFieldInitializers() {
    return numAutoFieldInitializers;
  }

  /**
   * Any int is stored as given, including zero or a negative value.
   */
  public void setNumAutoFieldInitializers(int numAutoFieldInitializers) {
    this.numAutoFieldInitializers = numAutoFieldInitializers;
  }

}
