/*
 * Gives the client one adapter to its host for logging, configuration saving, trial data, settings
 * and proxies. The host sets the protected static instance. getInstance returns that instance when
 * set, otherwise a single lazily built JRebelSmartWrapper. The wrapper looks up instance on every
 * call: with none, log calls are stored in six per-kind lists and other calls return null or
 * defaults. With one, stored messages are replayed before the call is forwarded. Replay goes by
 * kind, not arrival order (throwable errors, error messages, info, debug, trace, trace with
 * throwable), so a trace logged before an error is replayed after it.
 */
package org.zeroturnaround.jrebel.client.spi;

import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Adapter through which the JRebel client code reaches its host environment.
 * <p>
 * While no instance is set, getInstance() returns a wrapper that buffers log messages
 * and forwards them once an instance becomes available.
 */
public abstract class JRebelClientAdapter {
  
  /**
   * Volatile, so a value set by the host is seen by threads calling getInstance or the wrapper.
   */
  protected static volatile JRebelClientAdapter instance;
  
  private static final class JRebelSmartWrapper extends JRebelClientAdapter {
    /**
     * Reflective handle on instance, looked up once in the constructor.
     */
    private final Field field;
    
    private final List<Throwable> deferredErrorThrowables 
                           = new ArrayList<Throwable>();
    private final List<String> deferredErrorMessages
                           = new ArrayList<String>();
    private final List<String> deferredDebugMessages 
                           = new ArrayList<String>();
    private final List<String> deferredTraceMessages 
                           = new ArrayList<String>();
    private final List<Object[]> deferredTraceMessagesAndErrors
                           = new ArrayList<Object[]>();
    private final List<String> deferredInfoMessages 
                           = new ArrayList<String>();
    
    /**
     * Throws if the field lookup fails; getInstance turns that into an Error.
     */
    private JRebelSmartWrapper() throws Exception {
      field = JRebelClientAdapter.class.getDeclaredField("instance");
    }
    
    /* Instance can be null, should be normalized outside */
    private JRebelClientAdapter getCurrentInstance() {
      // A reflection failure prints its stack trace and counts as no adapter, so the call is
      // buffered or returns a default.
      JRebelClientAdapter instanceTmp;
      {        
        try {
          field.setAccessible(true);
          instanceTmp = (JRebelClientAdapter) field.get(null);
        } catch (Exception ex) {
          ex.printStackTrace();
          instanceTmp = null;
        }
      }
      
      return instanceTmp;
    }
    
    /**
     * Each list is locked separately while it is replayed and cleared. A message added to a list
     * after its turn waits for the next flush.
     */
    private void dropBufferedInfo(JRebelClientAdapter adapter) {
      synchronized (deferredErrorThrowables) {
        if (!deferredErrorThrowables.isEmpty()) {
          for (Throwable throwable : deferredErrorThrowables) {
            adapter.error(throwable);
          }
          deferredErrorThrowables.clear();
        }
      }
      synchronized (deferredErrorMessages) {
        if (!deferredErrorMessages.isEmpty()) {
          for (String message : deferredErrorMessages) {
            adapter.error(message);
          }
          deferredErrorMessages.clear();
        }
      }
      
      synchronized (deferredInfoMessages) {
        if (!deferredInfoMessages.isEmpty()) {
          for (String message : deferredInfoMessages) {
            adapter.info(message);
          }
          deferredInfoMessages.clear();
        }
      }
      
      synchronized (deferredDebugMessages) {
        if (!deferredDebugMessages.isEmpty()) {
          for (String message : deferredDebugMessages) {
            adapter.debug(message);
          }
          deferredDebugMessages.clear();
        }
      }
      
      synchronized (deferredTraceMessages) {
        if (!deferredTraceMessages.isEmpty()) {
          for (String message : deferredTraceMessages) {
            adapter.trace(message);
          }
          deferredTraceMessages.clear();
        }
      }
      
      synchronized (deferredTraceMessagesAndErrors) {
        if (!deferredTraceMessagesAndErrors.isEmpty()) {
          for (Object[] obj : deferredTraceMessagesAndErrors) {
            adapter.trace((String)obj[0], (Throwable)obj[1]);
          }
          deferredTraceMessagesAndErrors.clear();
        }
      }
      
    }
    
    @Override
    public void asyncSaveConfiguration(JRebelConfiguration config) {
      // Without an adapter the configuration is not saved and nothing is buffered. This method and
      // the two trial methods also skip the flush.
      JRebelClientAdapter theAdapter = getCurrentInstance();
      
      if (theAdapter != null) {
        theAdapter.asyncSaveConfiguration(config);
      }
    }
    
    @Override
    public Boolean hasTrialFootstep() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {        
        return theAdapter.hasTrialFootstep();
      }
      return null;
    }
    
    @Override
    public Calendar getTrialUntil() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        return theAdapter.getTrialUntil();
      }
      return null;
    }
    
    /**
     * All log methods follow one pattern: flush stored messages before forwarding, so earlier ones
     * reach the adapter first, or buffer when no adapter is set.
     */
    @Override
    public void error(Throwable e) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        dropBufferedInfo(theAdapter);
        theAdapter.error(e);
      } else {
        synchronized (deferredErrorThrowables) {
          deferredErrorThrowables.add(e);
        }
      }
    }
    
    @Override
    public void error(String message) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        dropBufferedInfo(theAdapter);
        theAdapter.error(message);
      } else {
        synchronized (deferredErrorMessages) {
          deferredErrorMessages.add(message);
        }
      }
    }

    @Override
    public void info(String message) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        dropBufferedInfo(theAdapter);
        theAdapter.info(message);
      } else {
        synchronized (deferredInfoMessages) {
          deferredInfoMessages.add(message);
        }
      }
    }
    
    @Override
    public void debug(String message) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        dropBufferedInfo(theAdapter);
        theAdapter.debug(message);
      } else {
        synchronized (deferredDebugMessages) {
          deferredDebugMessages.add(message);
        }
      }
    }
    
    @Override
    public void trace(String message) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        dropBufferedInfo(theAdapter);
        theAdapter.trace(message);
      } else {
        synchronized (deferredTraceMessages) {
          deferredTraceMessages.add(message);
        }
      }
    }
    
    @Override
    public void trace(String message, Throwable t) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        dropBufferedInfo(theAdapter);
        theAdapter.trace(message, t);
      } else {
        synchronized (deferredTraceMessagesAndErrors) {
          deferredTraceMessagesAndErrors.add(new Object[]{message, t});
        }
      }
    }
    
    @Override
    public Exception newException(String message) {
      // Without an adapter a plain Exception is built, so the result is never null.
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        dropBufferedInfo(theAdapter);
        return theAdapter.newException(message);
      }
      return new Exception(message);
    }
    
    /** without a current adapter, constructs a new JRebelClientSettings */
    @Override
    public JRebelClientSettings getClientSettings() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        dropBufferedInfo(theAdapter);
        return theAdapter.getClientSettings();
      }
      return new JRebelClientSettings();
    }

    /* Return from current adapter or null */
    @Override
    public Proxy getProxy(URI uri) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        dropBufferedInfo(theAdapter);
        return theAdapter.getProxy(uri);
      }
      return null;
    }
    
    @Override
    public String toString() {
      // With no adapter set, string concatenation shows "null" inside the brackets.
      return  JRebelSmartWrapper.class.getName() + "[" + getCurrentInstance() + ']';
    }
    
  }
  
  /**
   * Built at most once, under the class lock with a second null check. Being volatile lets that
   * double-checked creation publish a fully constructed wrapper.
   */
  private static volatile JRebelSmartWrapper wrapper;

  public static JRebelClientAdapter getInstance() {
    JRebelClientAdapter instanceTmp;
    try {
      if (wrapper == null) {
        synchronized (JRebelClientAdapter.class) {
          if (wrapper == null) {
            wrapper = new JRebelSmartWrapper();
          }
        }
      }
      instanceTmp = instance == null ? wrapper : instance;
    } catch(Exception ex) {
      // Reached only when building the wrapper fails.
      throw new Error("Can't get any JRebelClientAdapter instance and generate a fake",ex);
    }
    // Every getInstance call made while a host adapter is set flushes the wrapper's buffer.
    // Messages stored before the adapter was set therefore get delivered even if nothing logs
    // through the wrapper again.
    if (instanceTmp != wrapper) {
      wrapper.dropBufferedInfo(instanceTmp);
    }
    return instanceTmp;
  }
    

  public abstract void asyncSaveConfiguration(JRebelConfiguration config);

  public abstract Boolean hasTrialFootstep();
  public abstract Calendar getTrialUntil();

  public abstract void error(Throwable e);
  public abstract void error(String message);
  public abstract void info(String message);
  public abstract void debug(String message);
  public abstract void trace(String message);
  public abstract void trace(String message, Throwable t);
  
  public abstract Exception newException(String message);
  

  public abstract JRebelClientSettings getClientSettings();


  /**
   * By default it returns null.
   */
  public Proxy getProxy(URI uri) {
    return null;
  }
  
}
