/*
 * Sends messages at four log levels and titled notifications tagged with a level and a type.
 * IDENotificationLevel and IDENotificationType have private constructors, so only their listed
 * constants exist and identity comparison is sufficient. name holds each constant's string form.
 */
package org.zeroturnaround.javarebel;

public interface Notifier {

  void debug(String message);

  void info(String message);

  void warn(String message);

  void error(String message);

  void notify(String title, String message, IDENotificationLevel level, IDENotificationType type);

  static final class IDENotificationLevel {
    public static final IDENotificationLevel INFO = new IDENotificationLevel("INFO");
    public static final IDENotificationLevel WARN = new IDENotificationLevel("WARN");
    public static final IDENotificationLevel ERROR = new IDENotificationLevel("ERROR");

    public final String name;

    private IDENotificationLevel(final String _name) {
      name = _name;
    }
  }

  static final class IDENotificationType {
    public static final IDENotificationType LICENSE_SERVER = new IDENotificationType("licenseServer");
    public static final IDENotificationType RELOAD = new IDENotificationType("reload");

    public final String name;

    private IDENotificationType(final String _name) {
      name = _name;
    }
  }
}
