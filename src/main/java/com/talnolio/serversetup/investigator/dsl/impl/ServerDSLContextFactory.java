/*
 * Keeps one replaceable factory behind synchronized static methods; callers get it from
 * getInstance and use make to build a ServerDSLContext, while tests or setup code can swap it or
 * restore the default.
 */
package com.talnolio.serversetup.investigator.dsl.impl;

import com.talnolio.serversetup.investigator.assertions.Assertion;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;

import java.io.File;

public class ServerDSLContextFactory {

  private static ServerDSLContextFactory instance = new ServerDSLContextFactory();

  private ServerDSLContextFactory() {
    // this constructor is invisible outside
  }

  /**
   * The argument is checked with Assertion.notNull before storing, because getInstance returns
   * whatever was stored.
   */
  public synchronized static void changeInstance(ServerDSLContextFactory newInstance) {
    Assertion.notNull(newInstance);
    instance = newInstance;
  }

  public synchronized static void restoreDefaultInstance() {
    instance = new ServerDSLContextFactory();
  }

  public static synchronized ServerDSLContextFactory getInstance() {
    return instance;
  }

  /**
   *
   * @param rootFile root file of the new context
   * @return new instance of ServerDSLContext
   */
  public ServerDSLContext make(File rootFile) {
    // Every call builds a new ServerDSLContextImpl for the given root.
    Assertion.notNull(rootFile);
    return new ServerDSLContextImpl(rootFile);
  }

}
