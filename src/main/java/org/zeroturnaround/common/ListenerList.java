package org.zeroturnaround.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners that may be added or removed while others are being notified.
 */
public class ListenerList<T> {

  private final List<T> listeners = new CopyOnWriteArrayList<T>();

  public void add(T listener) {
    listeners.add(listener);
  }

  public void remove(T listener) {
    listeners.remove(listener);
  }

  public void clear() {
    listeners.clear();
  }

  public Iterable<T> getListeners() {
    return listeners;
  }
}
