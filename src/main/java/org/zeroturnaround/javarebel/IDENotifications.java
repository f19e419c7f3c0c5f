/*
 * Receives a titled notification message tagged with a Notifier level and a Notifier type.
 */
package org.zeroturnaround.javarebel;

public interface IDENotifications {

  void notify(String title, String message, Notifier.IDENotificationLevel level, Notifier.IDENotificationType type);
}
