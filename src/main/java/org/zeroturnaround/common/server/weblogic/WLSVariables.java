/*
 * Finds variables of a WebLogic installation, chiefly JAVA_HOME. The main path writes a helper
 * script to tmpDir that sources the domain's bin/setDomainEnv and echoes the variable, and the
 * trimmed output becomes the value. getJavaHome falls back to WLS_JAVA_HOME in the server
 * directory's .product.properties, read only when serverDir is defined. Errors from either lookup
 * are logged and turn into none.
 */
package org.zeroturnaround.common.server.weblogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.Function0;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class WLSVariables {

  /**
   * When serverDir is absent, the product-properties lookup always returns none.
   */
  private final Maybe<File> serverDir;
  private final File domainDir;
  private final File tmpDir;

  public WLSVariables(Maybe<File> serverDir, File domainDir, File tmpDir) {
    JRebelClientAdapter.getInstance().debug("WLSVariables.WLSVariables() serverDir=" + (serverDir.isDefined() ? serverDir.get() : "none") + " domainDir=" + domainDir
        + " tmpDir=" + tmpDir);
    this.serverDir = serverDir;
    this.domainDir = domainDir;
    this.tmpDir = tmpDir;
  }

  public Maybe<String> getJavaHome() {
    return resolveVariableFromDomainEnv("JAVA_HOME").orElse(new Function0<Maybe<String>>() {
      @Override
      public Maybe<String> apply() {
        return resolveVariableFromProductProperties("WLS_JAVA_HOME");
      }
    });
  }

  public Maybe<String> getJavaHome(String vendor) {
    JRebelClientAdapter.getInstance().debug("WLSVariables.getJavaHome() vendor=" + vendor);
    // The vendor reaches setDomainEnv as JAVA_VENDOR in the helper script's environment; the
    // properties fallback does not use it.
    return resolveVariableFromDomainEnv("JAVA_HOME", Collections.singletonMap("JAVA_VENDOR", vendor)).orElse(new Function0<Maybe<String>>() {
      @Override
      public Maybe<String> apply() {
        return resolveVariableFromProductProperties("WLS_JAVA_HOME");
      }
    });
  }

  public Maybe<String> resolveVariableFromProductProperties(String name) {
    if (!serverDir.isDefined()) return Maybe.none();

    Properties productProps = new Properties();
    InputStream in = null;
    try {
      in = new FileInputStream(new File(serverDir.get(), ".product.properties"));
      productProps.load(in);
      String value = productProps.getProperty(name);
      JRebelClientAdapter.getInstance().debug("WLSVariables.resolveVariableFromProductProperties name[" + name + "]" + " value[" + value + "]");
      // A key present with an empty value still yields some(""); only an absent key gives none.
      return value != null ? Maybe.some(value) : Maybe.<String>none();
    }
    catch (Exception e) {
      JRebelClientAdapter.getInstance().error(e);
    }
    finally {
      IOUtils.closeQuietly(in);
    }
    return Maybe.none();
  }

  public Maybe<String> resolveVariableFromDomainEnv(String name) {
    return resolveVariableFromDomainEnv(name, SafeExec.EMPTY_ENV);
  }

  public Maybe<String> resolveVariableFromDomainEnv(String name, Map<String, String> env) {
    try {
      final boolean windows = EnvironmentUtil.isWindows();
      String ext = windows ? ".cmd" : ".sh";
      File resolverScript = makeResolverScript(name, windows);

      // echo the value of the variable
      SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath(), new File(domainDir, "bin/setDomainEnv" + ext).getAbsolutePath());
      // The whole output is trimmed rather than cut to its last line, so anything else the script
      // prints becomes part of the value.
      String output = result.output.trim();
      JRebelClientAdapter.getInstance().debug("WLSVariables.resolveVariableFromDomainEnv result.output[" + result.output + "]");

      return !output.isEmpty() ? Maybe.some(output) : Maybe.<String>none();
    }
    catch (IOException e) {
      JRebelClientAdapter.getInstance().error(e);
    }
    return Maybe.none();
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    final String ext = windows ? ".cmd" : ".sh";
    // The Unix form sends the sourced script's stdout and stderr to /dev/null so the echo is the
    // only output; the Windows form calls %1 and uses @ to hide its own commands.
    String command = windows ? "@call %1\n@echo %" + name + "%" : ". \"$1\" > /dev/null 2>&1; echo $" + name;

    // E.g. JAVA_HOME on Unix gives resolve_from_domainEnv_JAVA_HOME.sh, which is overwritten on
    // each call.
    File resolverScript = new File(tmpDir, "resolve_from_domainEnv_" + name + ext);
    FileUtils.writeStringToFile(resolverScript, command);
    FileUtilsBackports.setExecutable(resolverScript, true);
    return resolverScript;
  }

}
