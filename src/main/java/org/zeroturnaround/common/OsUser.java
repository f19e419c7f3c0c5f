package org.zeroturnaround.common;

/**
 * The user this process runs as.
 */
public class OsUser {

  private static OsUser cached;

  private final String firstName;
  private final String lastName;

  private OsUser(String firstName, String lastName) {
    this.firstName = firstName;
    this.lastName = lastName;
  }

  public static synchronized OsUser getCached() {
    if (cached == null) {
      cached = new OsUser(System.getProperty("user.name"), null);
    }
    return cached;
  }

  public String getFirstName() {
    return firstName;
  }

  /** @return null, the OS account has only one name */
  public String getLastName() {
    return lastName;
  }
}
