/*
 * Expands a container into the Domain objects to configure and runs Java home detection on each
 * one as it is created. Domain-based container types yield one Domain per folder from
 * getDomainFolders. Other types yield a single Domain with a null location.
 */
package com.talnolio.serversetup.updater.model;

import com.talnolio.serversetup.ide.JavaHomeDetector;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Domains {

  private static final JavaHomeDetector javaHomeDetector = new JavaHomeDetector();

  public static List<Domain> getDomains(ContainerInfo serverInfo) {
    List<Domain> result = new ArrayList<Domain>();
    if (serverInfo.getType().isDomainBased()) {
      File[] domainFiles = serverInfo.getDomainFolders();
      // A null folder array yields an empty list rather than a failure.
      if (domainFiles != null) { // invalid server info?
        for (File domainFolder : domainFiles) {
          result.add(newDomain(serverInfo, domainFolder));
        }
      }  
    } else {
      result.add(newDomain(serverInfo, null));
    }

    return result;
  }

  private static Domain newDomain(ContainerInfo serverInfo, File domainFolder) {
    Domain domain = Domain.of(serverInfo, domainFolder);
    javaHomeDetector.detectJavaHome(domain);
    return domain;
  }
}
