package org.zeroturnaround.javarebel;

/**
 * Kinds of JRebel licence; UNLICENSED stands for every other licence type code.
 */
public enum LicenceType {
  /**
   * Reordering changes each constant's ordinal() and compareTo results.
   */
  EVALUATION, PERSONAL, BASE, ENTERPRISE, FLOATING, DEDICATED, FULL, UNLICENSED
}
