/*
 * Finds server installations under one root folder by running a list of rule sets against a single
 * shared DSL context. solve runs every rule set in order, records the ContainerInfo of each one
 * that matched, and reports whether any matched; getContainerInfo returns the list from the latest
 * solve. An optional operating system overrides the one the context would otherwise report.
 */
package com.talnolio.serversetup.investigator;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.OperatingSystem;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextImpl;
import com.talnolio.serversetup.investigator.serverrules.RulesGlassfishVersion;
import com.talnolio.serversetup.investigator.serverrules.RulesJBossVersion;
import com.talnolio.serversetup.investigator.serverrules.RulesJettyVersion;
import com.talnolio.serversetup.investigator.serverrules.RulesTomcatVersion;
import com.talnolio.serversetup.investigator.serverrules.RulesTomeeVersion;
import com.talnolio.serversetup.investigator.serverrules.RulesWeblogicVersion;
import com.talnolio.serversetup.investigator.serverrules.RulesWebsphereVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The main rule solver class. Can be used to find all the server installations from the root folder.
 */
public class RuleSolver {

  private final File rootFolder;
  private final ServerRuleSet[] rules;
  private final OperatingSystem definedOperatingSystem;
  /**
   * Null until the first solve; each solve replaces it with a new list, and volatile makes the new
   * reference visible to other threads.
   */
  private volatile List<ContainerInfo> containerInfos;

  private static ServerRuleSet[] getAllServerRuleSets() {
    return new ServerRuleSet[] {
        new RulesGlassfishVersion(),
        new RulesJBossVersion(),
        new RulesJettyVersion(),
        new RulesTomcatVersion(),
        new RulesTomeeVersion(),
        new RulesWeblogicVersion(),
        new RulesWebsphereVersion()
    };
  }

  public RuleSolver(final File rootFolder, final ServerRuleSet... rules) {
    this(rootFolder, null, rules);
  }

  public RuleSolver(final File rootFolder, OperatingSystem os, final ServerRuleSet... rules) {
    this.rootFolder = rootFolder;
    // A null or empty rule list means all seven built-in rule sets, so new RuleSolver(root) checks
    // every known server kind.
    this.rules = rules == null || rules.length == 0 ? getAllServerRuleSets() : rules;
    this.definedOperatingSystem = os;

  }

  public boolean solve() {
    containerInfos = new ArrayList<ContainerInfo>();
    final ServerDSLContext context = new ServerDSLContextImpl(rootFolder);

    // setup os override if needed
    if (definedOperatingSystem != null) {
      context.setOperatingSystem(definedOperatingSystem);
    }

    boolean result = false;
    // The loop never stops early: every rule set runs even after a match, so several installations
    // can be found under one root.
    for (ServerRuleSet r : rules) {
      // Every rule set is bound to the same context, and check resets it before each rule.
      r.init(context);
      boolean resultOfSet = r.check();
      if (resultOfSet) {
        containerInfos.add(r.getContainerInfo());
      }
      result |= resultOfSet;
    }
    return result;
  }

  public List<ContainerInfo> getContainerInfo() {
    return containerInfos;
  }

}
