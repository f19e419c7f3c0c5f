/*
 * Lists the known server kinds, each with a display name and a flag marking the domain-based ones,
 * which are GlassFish, WebSphere and WebLogic. fromString maps text to a constant by either its
 * name or its display name.
 */
package com.talnolio.serversetup.investigator.dsl;

import java.util.Locale;

/**
 * Server type enumeration class.
 *
 */
public enum ServerType {
  GAE (false, "Google AppEngine"),
  GERONIMO (false, "Geronimo"),
  GLASSFISH (true, "GlassFish"),
  JBOSS (false, "JBoss"),
  JETTY (false, "Jetty"),
  OC4J (false, "OC4J"),
  RESIN (false, "Resin"),
  TOMCAT (false, "Tomcat"),
  TOMEE (false, "TomEE"),
  VIRGO (false, "Virgo"),
  WAS (true, "WebSphere"),
  WEBLOGIC (true, "WebLogic"),
  UNKNOWN (false, "Unknown");

  private final boolean domainBased;
  private final String displayName;

  private ServerType(boolean domainBased, String displayName) {
    this.domainBased = domainBased;
    this.displayName = displayName;
  }

  public String displayName() {
    return displayName;
  }

  public boolean isDomainBased() {
    return domainBased;
  }

  public static ServerType fromString(String serverName) {
    if (serverName == null || serverName.length() == 0) {
      return null;
    }

    // Trimmed and upper-cased, so constant names and display names match regardless of case, e.g.
    // " websphere " gives WAS and "was" also gives WAS.
    String normalizedName = serverName.trim().toUpperCase(Locale.ENGLISH);
    ServerType result = null;
    for (ServerType serverType : values()) {
      // When several constants match, the last one in declaration order wins; null, empty or
      // unmatched text yields null.
      if (serverType.name().equals(normalizedName) || serverType.displayName.toUpperCase().equals(normalizedName)) {
        result = serverType;
        // do not do break - continue browsing (in case actual name is some other server type display name)
      }
    }

    return result;
  }
}
