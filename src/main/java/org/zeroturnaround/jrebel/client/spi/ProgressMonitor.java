package org.zeroturnaround.jrebel.client.spi;

/**
 * Receives progress of long running client work.
 */
public interface ProgressMonitor {

  /** Monitor that reports nothing and runs sub tasks inline. */
  ProgressMonitor NONE = new ProgressMonitor() {
    @Override
    public void subTask(String name) {
    }

    @Override
    public void done() {
    }

    @Override
    public <T, E extends Exception> T syncExecLongRunningSubTask(String name, Task<T, E> task) throws E {
      return task.run(this);
    }
  };

  interface Task<T, E extends Exception> {
    T run(ProgressMonitor monitor) throws E;
  }

  void subTask(String name);

  void done();

  <T, E extends Exception> T syncExecLongRunningSubTask(String name, Task<T, E> task) throws E;
}
