package com.talnolio.serversetup.updater.utils;

import java.util.Properties;
import java.util.TreeSet;

public class StringUtils {

  /**
   * @return the string if it is not longer than maxLen, else "..." and its tail, maxLen characters in all
   */
  public static String shortStr(int maxLen, String str) {
    if (str == null || str.length() <= maxLen) {
      return str;
    }
    return "..." + str.substring(str.length() - (maxLen - 3));
  }

  /** @return the string in double quotes if it contains a space */
  public static String prepareStringForCLI(String str) {
    return str.indexOf(' ') >= 0 ? '"' + str + '"' : str;
  }

  /** @return the properties as {@code -Dkey=value} separated by spaces, each quoted if it holds a space */
  public static String propertiesInJavaCLIFormat(Properties props) {
    StringBuilder result = new StringBuilder();
    for (String name : new TreeSet<String>(props.stringPropertyNames())) {
      if (result.length() > 0) {
        result.append(' ');
      }
      result.append(prepareStringForCLI("-D" + name + '=' + props.getProperty(name)));
    }
    return result.toString();
  }
}
