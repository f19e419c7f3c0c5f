/*
 * Copies the agent jar from Programs into a temporary folder, reads its plugin infos by scanning
 * the jar, then writes them with PluginCache into PLUGININFO_FILE beside the copy and reads them
 * again. The second read is expected to come back with the same sample plugin, now checked by its
 * framework flag and display name.
 */
package org.zeroturnaround.jrebel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.testutil.Programs;

import com.talnolio.jrebel.conf.bus.plugin.PluginCache;
import com.talnolio.jrebel.conf.bus.plugin.PluginCategory;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;

public class PluginInfosTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pluginsAreScannedFromTheJarThenReadFromTheCacheFile() throws Exception {
    File jar = new File(tmp.getRoot(), "jrebel.jar");
    // The copy puts the jar in the temporary root, where the cache file is written below.
    FileUtils.copyFile(Programs.standinAgent(), jar);
    JRebel jrebel = new JRebel(jar);

    Collection<PluginInfo> scanned = jrebel.getPluginInfos();
    assertEquals(1, scanned.size());
    PluginInfo sample = scanned.iterator().next();
    assertEquals("sample", sample.getId());
    assertEquals("sample-plugin.jar", sample.getJarName());
    assertEquals(PluginCategory.FRAMEWORK, sample.getCategory());
    assertTrue(sample.isEnabledByDefault());

    List<PluginInfo> cached = new ArrayList<PluginInfo>(scanned);
    // Written next to the jar, where the second getPluginInfos call is expected to read it.
    PluginCache.storeAllInfos(cached, new File(tmp.getRoot(), PluginCache.PLUGININFO_FILE));
    PluginInfo read = jrebel.getPluginInfos().iterator().next();
    assertTrue(read.isFrameworkPlugin());
    assertEquals("Sample plugin", read.getName());
  }
}
