package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.support.ScanHelper;

/**
 * Partially part of the public API. Available to be used by integrations.
 * 
 */
public interface Integration {

  /**
   * Called by Integration extensions. Signals JavaRebel that particular classloader is capable of using resources
   * represented by {@link ClassResourceSource} interface.
   * 
   * @param cl registered classloader
   * @param crs resource source to be used for getting resources from a given classloader
   */
  void registerClassLoader(ClassLoader cl, ClassResourceSource crs);

  /**
   * This should be called when you change properties that would cause some fields to change on the passed classloader.
   */
  void reinitializeClassLoader(ClassLoader cl);

  /**
   * Counterpart of registerClassLoader(ClassLoader, ClassResourceSource). It takes only the
   * loader.
   */
  void unregisterClassLoader(ClassLoader cl);

  /**
   * Unlike registerClassLoader, these registrations take no ClassResourceSource.
   */
  void registerModularClassLoader(ClassLoader moduleClassLoader);

  void registerWebappClassLoader(ClassLoader webappClassLoader);

  URL[] getRebelURLs(ClassLoader cl);

  /**
   * Overload of getRebelURLs(ClassLoader) with an explicit includingParent flag.
   */
  URL[] getRebelURLs(ClassLoader cl, boolean includingParent);

  RebelSource[] getRebelSources(ClassLoader cl);

  /**
   * A scan helper is requested per loader and package name.
   */
  ScanHelper getScanHelper(ClassLoader cl, String packageName);

  /**
   * Attempts to load a class already known or a class from folders/resources Javarebel watches.
   * 
   * @param className Name of class that is loaded
   */
  Class<?> findReloadableClass(ClassLoader cl, String className) throws ClassNotFoundException;

  /**
   * Will ensure the defined class is tracked by the Javarebel and will operate correctly if changes happen later.
   * 
   * @param cl Classloader that classes should be associated to
   * @param className Name of loaded class, this has to match content of the class
   * @param current original class bytecode of the class being defined
   * @return the class defined from current parameters
   */
  Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] current, ProtectionDomain pd);

  /**
   * Reports the outcome as a boolean, while redefineClasses returns nothing.
   */
  boolean redefineReloadableClass(Class<?> oldClass, byte[] newByteCode);

  /**
   * Redefines a collection of classes.
   */
  void redefineClasses(ClassDefinition... classDefinitions);

  boolean isResourceReplaced(ClassLoader cl, String resourceName);

  /**
   * Will find and return class resource such as HTML or JSP from a custom location that is specified in rebel.xml
   * 
   * @see ClassResourceSource
   * @see ClassLoader#getResource(String)
   */
  URL findResource(ClassLoader cl, String resourceName);

  /**
   * Analogous to the {@link #findResource(ClassLoader, String)}, differs only in that it returns only resources with
   * given name from the ClassResourceSource.
   */
  URL findRebelResource(ClassLoader cl, String resourceName);

  /**
   * Multi-result forms of findResource and findRebelResource, with the same split between all
   * resources and ClassResourceSource ones only.
   */
  Enumeration<URL> findResources(ClassLoader cl, String resourceName);

  Enumeration<URL> findRebelResources(ClassLoader cl, String resourceName);

  /**
   * Will find and return resource that was defined in rebel.xml (transparent resources) Searches only resources that
   * were defined in rebel.xml
   * 
   * @see ClassLoader#getResource(String)
   */
  public Enumeration<URL> getTransparentResources(ClassLoader cl, String resourceName);

  /**
   * This method can be called by the source integration to provide hot deploy class location information.
   * 
   * @param cl the classloader to associate the class to
   * @param className the name of the class to provide the location for
   * @param baseLocationUrl url pointing to the resource that has the class
   */
  void recordClassResource(ClassLoader cl, String className, URL baseLocationUrl);

  /**
   * Takes only a class name, with no class loader.
   */
  void makeTransparent(String className);

  /**
   * Will add a custom class bytecode processor, that will be run whenever the named class is accessed by given
   * classloader.
   * 
   * @param processor Processor instance to add
   */
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);

  /**
   * Will add a custom class bytecode processor, that will be run whenever specific class is accessed by any
   * classloader.
   * 
   * @see #addIntegrationProcessor(ClassLoader, String, ClassBytecodeProcessor)
   * @see #addIntegrationProcessor(String[], ClassBytecodeProcessor)
   * 
   * @param processor Processor instance to add
   */
  void addIntegrationProcessor(String className, ClassBytecodeProcessor processor);

  /**
   * Will add a custom class bytecode processor, that will be run whenever a class is accessed by given classloader.
   * 
   * @see #addIntegrationProcessor(ClassLoader, ClassBytecodeProcessor, boolean)
   */
  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor processor);

  /**
   * Will add a custom class bytecode processor, that will be run for every class.
   */
  void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean prepend);

  /**
   * Will add a custom class bytecode processor, that will be run whenever a class is access by given classloader.
   * 
   * @see #addIntegrationProcessor(ClassLoader, String, ClassBytecodeProcessor)
   * 
   * @param lastFirst If set, new processor will be run before existing one
   */
  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor processor, boolean lastFirst);

  /**
   * Will add a single custom class bytecode processor, that will be run whenever a class with any of given names is
   * accessed.
   * 
   * @see #addIntegrationProcessor(String, ClassBytecodeProcessor)
   * 
   * @param classNames the set of class names that the plugin is interested in
   */
  void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor);

  /**
   * Will add a single custom class bytecode processor, that will be run whenever a class with any of given names is
   * accessed. Limits the processor to be only invoked for given classloader.
   * 
   * @see #addIntegrationProcessor(ClassLoader, String, ClassBytecodeProcessor)
   */
  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor);

  /**
   * Removes a processor by instance, whichever overload added it. removeIntegrationProcessors
   * drops those tied to one loader.
   */
  void removeIntegrationProcessor(ClassBytecodeProcessor processor);

  void removeIntegrationProcessors(ClassLoader cl);

  /**
   * Will add a custom class bytecode processor, that will be run whenever a boot class is accessed.
   */
  void addBootClassProcessor(String className, ClassBytecodeProcessor bcp);

  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener clListener);

  /**
   * Removal needs only the listener, not the loader it was added for.
   */
  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener clListener);

  /**
   * @return true if plugin dependencies are checked for the given classloader
   */
  boolean isCheckingPluginDependencies(ClassLoader cl);

  /**
   * @return true if missing methods are filtered
   */
  boolean isFilteringMissingMethods();

  /**
   * Enables or disables partner platform integration.
   */
  void setPartnerPlatform(boolean enabled);

  /** @return true if partner integration is enabled in current process */
  boolean isPartnerPlatform();

  /**
   * Disables plugins for particular classloader.
   */
  void disablePlugins(ClassLoader cl);

  /**
   * Disables the class reloading in every classloader.
   */
  void disableReloading();

  /**
   * Disables the class reloading in the particular classloader.
   */
  void disableReloading(ClassLoader cl);

  /**
   * Separate from disableReloading(ClassLoader), which has its own method.
   */
  void disableReloadDetection(ClassLoader cl);

  /**
   * Adds a callback to be run after the "main" method has been reached.
   */
  void addAfterMainCallback(AfterMainCallback amc);

  /**
   * Paired with enableSecurityManager.
   */
  void disableSecurityManager();

  void enableSecurityManager();

}
