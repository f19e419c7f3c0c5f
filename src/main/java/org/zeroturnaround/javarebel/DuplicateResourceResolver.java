package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * 
 * rebel.properties extraResources will pick up the resource root of the extra paths. This basically breaks any rules
 * with rebel.xml as only the first found resource will be taken. So in case two resources are found, we always have
 * to go through rebel.xml files. If the resource name matches resources in a subpath, only the one found will be
 * taken.
 * 
 */
public class DuplicateResourceResolver {

  /**
   * 
   * rebel.properties extraResources will pick up the resource root of the extra paths. This basically breaks any rules
   * with rebel.xml as only the first found resource will be taken. So in case two resources are found, we always have
   * to go through rebel.xml files. If the resource name matches resources in a subpath, only the one found will be
   * taken.
   * 
   * @param resources URL collection gotten from query to the rebel.properties extraResources and to the classloader
   */
  public static Collection<URL> findOnlyFirst(String name, Collection<URL> resources, ClassLoader cl) {
    Collection<URL> foundRebelXMLs;
    try {
      // The rebel.xml files visible through the loader decide the grouping. If there are none, or
      // the lookup fails, the input comes back unchanged.
      foundRebelXMLs = Collections.list(cl.getResources("rebel.xml"));
    } catch (IOException io) {
      return resources;
    }

    if (foundRebelXMLs.size() == 0)
      return resources;

    // getResourceMappings removes entries from resources as it groups them. So the caller's
    // collection is modified and must support Iterator.remove.
    Map<URL, List<URL>> resourceMappings = getResourceMappings(name, resources, foundRebelXMLs);

    List<URL> results = new ArrayList<URL>();

    // One result per group, in insertion order: rebel.xml-rooted resources first, then groups
    // without a parent, then leftovers. For a key k with list [a, b], a is returned and k is
    // dropped.
    for (Map.Entry<URL, List<URL>> entry : resourceMappings.entrySet()) {

      /*
       * prefer the first resource mapped through rebel.xml, if any
       */
      if (entry.getValue().isEmpty()) {
        results.add(entry.getKey());
      } else {
        results.add(entry.getValue().get(0));
      }

    }

    return results;
  }

  /**
   * Return a map of URL's grouped by rebel.xml 's. The resource paths must be relative to the rebel.xml. The
   * keys are the resource URL's and the values are the lists of URLs pointing to the resources found through the
   * rebel.xml sources (only exact matches).
   */
  private static Map<URL, List<URL>> getResourceMappings(String resourcePath, Collection<URL> resources,
      Collection<URL> rebelXMLUrls) {

    Map<URL, List<URL>> accums = new LinkedHashMap<URL, List<URL>>();
    Map<URL, List<RebelSource>> parsedRebelXMLs = parseRebelXMLs(rebelXMLUrls);

    for (URL rebelUrl : rebelXMLUrls) {
      // For example, ".../classes/rebel.xml" gives ".../classes". A resource "com/x.properties" at
      // ".../classes/com/x.properties" strips to ".../classes" too, so the two match.
      String baseLocation = stripResourceName(rebelUrl, "rebel.xml");
      List<RebelSource> rs = parsedRebelXMLs.get(rebelUrl);

      for (Iterator<URL> fit = resources.iterator(); fit.hasNext();) {
        URL url = fit.next();

        String strippedURL = stripResourceName(url, resourcePath);
        if (baseLocation.equals(strippedURL)) { // maps to rebel.xml

          accums.put(url, new ArrayList<URL>());
          // Removed first, so the inner scan below never matches the key resource against itself.
          fit.remove();

          for (Iterator<URL> sit = resources.iterator(); sit.hasNext();) {
            URL nonRootURL = sit.next();
            File file = ResourceUtils.getFile(nonRootURL);

            for (RebelSource source : rs) {
              if (source.isDir() || source.isJar()) {
                File target = new File(source.getDir(), resourcePath);
                // File.equals compares the written paths, so two different spellings of the same
                // file do not match.
                if (file.equals(target)) {
                  accums.get(url).add(nonRootURL);
                  sit.remove();
                }
              }
            }

          }

          // The inner iterator changed resources, so fit must not be advanced again, or it would
          // throw ConcurrentModificationException.
          break;
        }
      }

    }

    // here we have all correct rebel.xml mappings. Now we have to figure out if something maps all the NON-rebelXML
    // mappings
    groupDuplicatesWithoutParent(resourcePath, resources, parsedRebelXMLs, accums);

    /* whatever remains is kept as is, with no duplicates */
    for (URL url : resources) {
      accums.put(url, new ArrayList<URL>());
    }

    return accums;
  }

  /**
   * A workaround to find the related urls and group them. Only if a rebel.xml did not match this location
   * 
   * @param accums the map to accumulate the found results
   */
  private static void groupDuplicatesWithoutParent(String resourceName, Collection<URL> resources,
      Map<URL, List<RebelSource>> parsedRebelXMLs, Map<URL, List<URL>> accums) {

    Map<URL, URL> keepTrack = new HashMap<URL, URL>();

    for (Iterator<URL> fit = resources.iterator(); fit.hasNext();) {
      URL url = fit.next();

      File file = ResourceUtils.getFile(url);
      rebelXmls:
      for (URL rUrl : parsedRebelXMLs.keySet()) {
        for (RebelSource source : parsedRebelXMLs.get(rUrl)) {
          if (source.isDir() || source.isJar()) {
            File target = new File(source.getDir(), resourceName);
            if (file.equals(target)) {

              // The first resource matching a rebel.xml becomes the key and the head of its own
              // list, and later matches are appended. For a then b: {a: [a, b]}, so findOnlyFirst
              // returns a.
              if (keepTrack.get(rUrl) == null) {
                accums.put(url, new ArrayList<URL>(Arrays.asList(url)));
                keepTrack.put(rUrl, url);
              } else {
                accums.get(keepTrack.get(rUrl)).add(url);
              }

              fit.remove();
              // Stop at the first matching source, so a resource joins at most one group.
              break rebelXmls;
            }
          }
        }
      }

    }
  }

  /**
   * Strips the resource name from the end of the url path.
   */
  private static String stripResourceName(URL url, String resourceName) {
    String urlPath = url.getPath();
    // A path shorter than the name is returned whole.
    if (urlPath.length() - resourceName.length() < 0)
      return urlPath;

    // A leading slash in the name already covers the separator. Otherwise one more character, the
    // '/', is cut: "/a/classes/rebel.xml" minus "rebel.xml" gives "/a/classes".
    if (resourceName.startsWith("/")) {
      return urlPath.substring(0, urlPath.length() - resourceName.length());
    } else {
      return urlPath.substring(0, urlPath.length() - resourceName.length() - 1);
    }

  }

  private static Map<URL, List<RebelSource>> parseRebelXMLs(Collection<URL> foundRebelXMLURLS) {
    Map<URL, List<RebelSource>> map = new LinkedHashMap<URL, List<RebelSource>>();

    for (URL rebelUrl : foundRebelXMLURLS) {

      List<RebelSource> rebelSourcesList = new ArrayList<RebelSource>();
      RebelSource[] rcs = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rebelUrl);
      RebelSource[] rws = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(rebelUrl);

      // Classpath and web sources are both searched, and either may be null.
      if (rcs != null) {
        rebelSourcesList.addAll(Arrays.asList(rcs));
      }

      if (rws != null) {
        rebelSourcesList.addAll(Arrays.asList(rws));
      }

      map.put(rebelUrl, rebelSourcesList);

    }

    return map;
  }

}
