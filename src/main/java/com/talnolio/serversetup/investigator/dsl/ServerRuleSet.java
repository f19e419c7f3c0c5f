/*
 * Base for rule sets that recognise one kind of server. check finds the subclass's public
 * no-argument methods whose names start with rule, runs each against the injected DSL context, and
 * treats a method that returns true or returns nothing as a match, while a
 * ConditionIsFalseException means that rule did not match. If no rule matches, checkServerType
 * runs as a fallback that succeeds by leaving containerInfo set. init must be called before check,
 * and beforeCheck clears the previous result.
 */
package com.talnolio.serversetup.investigator.dsl;

import com.talnolio.serversetup.investigator.assertions.Assertion;
import com.talnolio.serversetup.investigator.dsl.exceptions.ConditionIsFalseException;
import com.talnolio.serversetup.investigator.dsl.exceptions.ServerSetupDSLException;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The abstract server rule class, that works on top of supplied DSL context.
 */
public abstract class ServerRuleSet {

  private volatile ServerDSLContext context;
  /**
   * Filled in by a subclass's rules; getContainerInfo exposes it after check.
   */
  protected ContainerInfo containerInfo;

  public final void init(ServerDSLContext context) {
    this.context = context;
  }

  public ServerDSLContext getContext() {
    return context;
  }

  /**
   * Decides what a failed rule does: true stops the remaining rules, false moves on, and some
   * exceptions propagate out of check. Reflection wraps the rule's own exception, so the cause is
   * unwrapped first.
   */
  private boolean stopForException(Throwable ex) {
    final Throwable cause = ex instanceof InvocationTargetException ? ((InvocationTargetException) ex).getCause() : ex;

    if (cause instanceof SecurityException) {
      throw (SecurityException) cause;
    }

    // ConditionIsFalseException is the normal no-match signal and is skipped; every other DSL
    // exception and any SecurityException aborts the whole check.
    if (cause instanceof ServerSetupDSLException) {
      if (!(cause instanceof ConditionIsFalseException)) {
        throw (ServerSetupDSLException) cause;
      }
    } else if (stopRulesForUnexpectedException(cause)) {
      return true;
    }
    return false;
  }

  public boolean check() {
    boolean wholeResult = false;

    beforeCheck();

    try {
      // getMethods also returns inherited public methods and in no fixed order, so rules must not
      // rely on running in a particular sequence.
      for (Method m : getClass().getMethods()) {

        if (context != null) {
          // Each method starts from a fresh context state, so one rule's navigation or opened file
          // does not leak into the next.
          context.reset();
        }

        if (isRuleVersion(m)) {
          try {
            final Boolean result = (Boolean) m.invoke(this);
            // null is an indicator that rule is not version related and should be executed
            if (result == null || result) {
              // A void rule comes back from invoke as null and so counts as a match; a boolean
              // rule comes back boxed.
              wholeResult |= result == null ? true : result;
              if (firstSolvedRuleEnough()) {
                break;
              }
            }
          } catch (Throwable ex) {
            if (stopForException(ex)) {
              break;
            }
          }
        }
      }

      // execute other rules if no version was found
      if (!wholeResult) {
        // The fallback only runs when no rule matched, and any exception from it just leaves the
        // result false.
        context.reset();
        try {
          checkServerType(context);
          wholeResult |= containerInfo != null;
        } catch (Throwable thr) {
          // throw away
        }
      }

      return wholeResult;

    } finally {
      afterCheck();
    }
  }

  public static ServerVersion extractVersionWithDottedPostfix(String stringVersion) {
    Assertion.notNull(stringVersion);
    int[] version;
    String postfix;

    // Splits on dots and keeps the leading numeric segments; the first non-numeric segment becomes
    // the postfix and anything after it is dropped. For example 7.0.32.Final gives 7, 0, 32 with
    // postfix Final, and 8.5-beta gives 8 with postfix 5-beta.
    String[] sarr = stringVersion.split("\\.");
    List<Integer> numericPart = new ArrayList<Integer>();
    postfix = null;

    for (String s : sarr) {
      try {
        numericPart.add(Integer.parseInt(s.trim()));
      } catch (NumberFormatException e) {
        postfix = s;
        break;
      }
    }

    version = new int[numericPart.size()];

    int i = 0;
    for (Integer part : numericPart) {
      version[i++] = part;
    }

    return new ServerVersion(null, version, postfix);
  }

  private static boolean isRuleVersion(Method method) {
    // A rule must be public, non-static, named rule-something, take no arguments and return void
    // or boolean.
    if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())) {
      return false;
    }

    return method.getName().startsWith("rule") &&
        (method.getReturnType() == void.class || method.getReturnType() == boolean.class) &&
        method.getParameterTypes().length == 0;
  }

  /**
   * With the default true, check stops at the first matching rule.
   */
  protected boolean firstSolvedRuleEnough() {
    return true;
  }

  /**
   * The default never returns: it rethrows DSL exceptions and wraps anything else, so an
   * unexpected failure aborts check; overrides may return true to stop or false to keep trying
   * rules.
   */
  protected boolean stopRulesForUnexpectedException(Throwable unexpectedException) {
    if (unexpectedException instanceof ServerSetupDSLException) {
      throw (ServerSetupDSLException) unexpectedException;
    }

    throw new RuntimeException("Unexpected exception detected during rule set processing [" + getClass().getCanonicalName() + ']', unexpectedException);
  }

  protected void beforeCheck() {
    containerInfo = null;
  }

  protected void afterCheck() {
    // no-op
  }

  public ContainerInfo getContainerInfo() {
    return containerInfo;
  }

  public static Document parseStringAsXMLDocument(String xml) {
    try {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

      factory.setValidating(false);
      factory.setIgnoringComments(false);
      factory.setCoalescing(true); // Convert CDATA to Text nodes
      factory.setNamespaceAware(false); // No namespaces: this is default
      // do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception ex) {
      // Turning a parse failure into ConditionIsFalseException lets a rule that reads a broken XML
      // file simply not match instead of aborting check.
      throw new ConditionIsFalseException("Can't parse the string as xml", ex);
    }
  }

  /**
   * Meant for checking the folder value and replace it with new value (or the value is taken from some property)
   *
   * @param file
   * @return
   */
  public File checkFolderAndChangeIfNeed(File file) {
    return file;
  }

  public String removeQuotes(final String text) {
    // Strips one pair of surrounding double quotes only when both ends have one; a lone quote or
    // unquoted text comes back unchanged.
    if (text == null || text.length() < 2) {
      return text;
    }

    if (text.startsWith("\"") && text.endsWith("\"")) {
      return text.substring(1, text.length() - 1);
    }

    return text;
  }

  public static boolean fileExists(ServerDSLContext context, String... path) {
    context.reset();
    // The last element is the file name and the rest are folders passed to gotoFolder after a
    // reset, so path must hold at least one element; for example ("bin", "catalina.sh") checks bin
    // then catalina.sh. Any failure in the lookup returns false.
    String fileName = path[path.length - 1];
    String[] folders = new String[path.length - 1];
    System.arraycopy(path, 0, folders, 0, path.length - 1);

    try {
      context.gotoFolder(folders).fileExists(fileName);
      return true;
    } catch (Throwable ex) {
      return false;
    }
  }

  /**
   * May be overriden for some specific behavior. Defaults to do nothing.
   *
   * @param context
   */
  public void checkServerType(ServerDSLContext context) {
  }
}
