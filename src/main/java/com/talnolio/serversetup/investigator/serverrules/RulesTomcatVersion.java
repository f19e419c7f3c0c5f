/*
 * Identifies a Tomcat install using three rule methods: the catalina.jar manifest in lib, the
 * highest bracketed version in RELEASE-NOTES*.txt, or a "tomcat version" phrase in RELEASE-NOTES.
 * Every rule first rejects TomEE, found as a tomee-catalina jar in lib. The two release-notes
 * rules also reject installs whose server/lib/catalina.jar manifest has an Implementation-Version.
 * A rejection is signalled by ConditionIsFalseException, and a missing version in the notes by a
 * false return.
 */
package com.talnolio.serversetup.investigator.serverrules;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.serversetup.investigator.dsl.exceptions.ConditionIsFalseException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RulesTomcatVersion extends ServerRuleSet {

    /**
     * The context is reset in finally, so callers get a reset context whether or not the probe
     * found the jar, and the exception is thrown only after that reset.
     */
    private void assertNotTomee() {
        boolean tomee;
        try {
            getContext().gotoFolder("lib").openArchiveEntry("tomee-catalina-*.jar!META-INF/MANIFEST.MF");
            tomee = true;
        } catch (ConditionIsFalseException e) {
            tomee = false;
        } finally {
            getContext().reset();
        }
        if(tomee) throw new ConditionIsFalseException("It's TomEE, not Tomcat");
    }

    /**
     * Unlike assertNotTomee, this leaves the context wherever the probe stopped, so a failed probe
     * is reported as "not newer" without restoring the folder.
     */
    private void assertNotNewerVersion() {
        boolean newerVersion;
        try {
            getContext().gotoFolder("server","lib").openArchiveEntry("catalina.jar!META-INF/MANIFEST.MF").findManifestProperty("Implementation-Version");
            newerVersion = true;
        } catch (ConditionIsFalseException ex) {
            newerVersion = false;
        }
        if(newerVersion) throw new ConditionIsFalseException("It's newer version of Tomcat than processing by the rule");
    }

    /**
     * Expects that already at 'tomcat' folder root
     *
     * @throws com.talnolio.serversetup.investigator.dsl.exceptions.ConditionIsFalseException if it's TomEE or no catalina.jar version is found
     */
    public void rule_TomcatVersion() {
        assertNotTomee();

        String version = getContext().gotoFolder("lib").openArchiveEntry("catalina.jar!META-INF/MANIFEST.MF").findManifestProperty("Implementation-Version").getStringPartAfterChar(':');
        containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.TOMCAT, extractVersionWithDottedPostfix(version), null);
    }

    /**
     * Finds the highest bracketed version mentioned in the RELEASE-NOTES*.txt file
     */
    public boolean rule_TomcatVersion_OldVersion_basedOnReleaseNotesTxt() {
        assertNotTomee();
        assertNotNewerVersion();

        getContext().fileExists("tomcat-jk.jar");
        // The reset makes the release-notes file be looked up from the root, whatever folder the
        // checks above left the context in.
        String releaseNotes = getContext().reset().openTextFile("RELEASE-NOTES*.txt").getOpenedTextFileAsString();

        ServerVersion version = findMajorServerVersionAtReleaseNotes(releaseNotes);
        if (version != null) {
            containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.TOMCAT, version, null);
            return true;
        } else {
            return false;
        }
    }

    public boolean rule_TomcatVersion_VeryOldVersion_basedOnTextAtReleaseNotes() {
        assertNotTomee();
        assertNotNewerVersion();

        String releaseNotes = getContext().reset().openTextFile("RELEASE-NOTES").getOpenedTextFileAsString();
        // Group 1 takes the digits and dots after the phrase. For example, "Tomcat Version 3.3.1."
        // captures "3.3.1." because the optional dot also matches the trailing full stop.
        Pattern pattern = Pattern.compile("tomcat\\s+version\\s+((\\d+\\.{0,1})+){1}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(releaseNotes);
        if (matcher.find()) {
            // This is the same text as matcher.group(1).
            String versionText = releaseNotes.substring(matcher.start(1), matcher.end(1));
            containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.TOMCAT, extractVersionWithDottedPostfix(versionText), null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every bracketed group of digits and dots, such as [5.5.20] or [ 5 . 5 ], is parsed, and the
     * first one seeds the result. A later group replaces it only when versionAfter ranks it after
     * the current best. With no brackets the result is null.
     */
    static ServerVersion findMajorServerVersionAtReleaseNotes(String releaseNotesText) {
        ServerVersion version = null;
        Pattern pattern = Pattern.compile("\\[(\\s*\\d+\\s*\\.{0,1}\\s*)+\\]");
        Matcher matcher = pattern.matcher(releaseNotesText);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String group = releaseNotesText.substring(start, end);
            // Only the brackets are removed; whitespace inside them is passed on to
            // extractVersionWithDottedPostfix.
            ServerVersion foundVersion = extractVersionWithDottedPostfix(group.substring(1, group.length() - 1));
            if (version == null) {
                version = foundVersion;
            } else {
                version = foundVersion.versionAfter(version.getVersion()) ? foundVersion : version;
            }
        }

        return version;
    }

}
