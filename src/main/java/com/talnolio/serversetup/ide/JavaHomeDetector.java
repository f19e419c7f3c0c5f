/*
 * Works out which JVM a server domain runs on and stores the result on the domain as a Maybe. The
 * container type picks a server-specific lookup that resolves the home from that server's startup
 * scripts or config, and any other type falls back to the JAVA_HOME environment variable. Each
 * home path found is turned into a JavaVM through one JVMCache that lives in the system temp
 * directory.
 */
package com.talnolio.serversetup.ide;

import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.util.Collections;

import org.zeroturnaround.common.Function1;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JVMCache;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.server.jboss.JBossVariables;
import org.zeroturnaround.common.server.tomcat.CatalinaJavaHomeResolver;
import org.zeroturnaround.common.server.weblogic.WLSVariables;
import org.zeroturnaround.common.server.websphere.WASVariables;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;

/**
 * Detects java home for a given domain.
 * Server configuration and startup files are looked up,
 * or the $JAVA_HOME environment variable is checked.
 */
public class JavaHomeDetector {

  /**
   * Static, so all detector instances and both mapping functions share one cache.
   */
  private static final JVMCache cache = JVMCache.getInstance(getTempDir());

  public void detectJavaHome(Domain domain){
    domain.detectedJavaHome = getJavaHomeFor(domain);
  }

  public JavaVM getFallbackJVM(){
    return cache.getJavaExeJVM("java");
  }

  /**
   * Only Tomcat, WebSphere, WebLogic and JBoss get a dedicated lookup; for those types an empty
   * result is returned as is and JAVA_HOME is not consulted.
   */
  private Maybe<JavaVM> getJavaHomeFor(Domain domain){
    switch(domain.containerInfo.getType()){
      case  TOMCAT    : return detectTomcatJavaHome(domain);
      case  WAS       : return detectWASJavaHome(domain);
      case  WEBLOGIC  : return detectWebLogicJavaHome(domain);
      case  JBOSS     : return detectJBossJavaHome(domain);
    }

    return detectEnvJavaHome(domain);
  }

  private Maybe<JavaVM> detectEnvJavaHome(Domain domain){
    // An unset variable gives an empty Maybe; a set one is mapped through StringToJavaHome.
    return Maybe.nullable(System.getenv("JAVA_HOME")).map(StringToJavaHome);
  }

  private Maybe<JavaVM> detectTomcatJavaHome(Domain domain){
    CatalinaJavaHomeResolver resolver = new CatalinaJavaHomeResolver(domain.containerInfo.getRoot(), getTempDir(), Collections.<String, String>emptyMap());
    return resolver.getJavaHome().map(StringToJavaHome);
  }

  private Maybe<JavaVM> detectJBossJavaHome(Domain domain){

    String scriptName = "run";
    // Uses the standalone script name when bin/standalone.sh (bin/standalone.bat on Windows)
    // exists under the server root, otherwise run, and passes that name to JBossVariables.
    String ext = EnvironmentUtil.isWindows() ? ".bat" : ".sh";
    if(new File(domain.containerInfo.getRoot(), "bin/standalone" + ext).exists()){
      scriptName = "standalone";
    }

    JBossVariables jboss = new JBossVariables(domain.containerInfo.getRoot(), scriptName, getTempDir(), Collections.<String, String>emptyMap());
    return  jboss.getJavaHome().map(StringToJavaHome);
  }

  private Maybe<JavaVM> detectWASJavaHome(Domain domain){
    WASVariables was = WASVariables.fromServerXmlPath(new File(domain.location, "server.xml"));
    Maybe<String> javaHomeOpt = was.getJavaHome();
    // A WebSphere home not named in the domain's server.xml defaults to the java folder under the
    // server root, so this lookup always returns a present value.
    String javaHome = javaHomeOpt.getOrElse(new File(domain.containerInfo.getRoot(), "java").getAbsolutePath());
    return Maybe.some(cache.getJavaHomeJVM(javaHome));
  }

  private Maybe<JavaVM> detectWebLogicJavaHome(Domain domain){
    // No explicit WebLogic home is supplied here, only the domain folder and the temp directory.
    WLSVariables wlsVars = new WLSVariables(Maybe.<File>none(), domain.location, getTempDir());
    return wlsVars.getJavaHome().map(new Function1<String, JavaVM>() {
      @Override
      public JavaVM apply(String javaHome) {
        return cache.getJavaHomeJVM(javaHome);
      }
    });
  }

  private static File getTempDir(){
    return new File(System.getProperty("java.io.tmpdir"));
  }

  /**
   * Declared after cache, but it only reads cache when apply runs, so the order of the static
   * fields does not matter.
   */
  private static final Function1<String, JavaVM> StringToJavaHome = new Function1<String, JavaVM>() {

    @Override
    public JavaVM apply(String javaHome) {
      return cache.getJavaHomeJVM(javaHome);
    }
  };
}
