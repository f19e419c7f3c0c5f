/*
 * Singleton that picks the modifier for a container by asking each modifier, in array order,
 * whether it supports the container. The first match wins, so the array order settles overlaps;
 * null means no modifier supports the container.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.assertions.Assertion;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

public class ModifierFactory {

    private static final ModifierFactory instance = new ModifierFactory();
    /**
     * One instance of each modifier is shared by all calls to make.
     */
    private static final AbstractModifier[] modifiers = {
        new GlassfishModifier(),
        new JBossModifier(),
        new JettyModifier(),
        new TomcatModifier(),
        new WeblogicModifier(),
        new WebsphereModifier()
    };

    private ModifierFactory() { }

    public static ModifierFactory getInstance() {
        return instance;
    }

    public AbstractModifier make(ContainerInfo containerInfo) {
        Assertion.notNull(containerInfo);

        for (AbstractModifier modifier : modifiers) {
            if (modifier.isVersionSupported(containerInfo)) {
                return modifier;
            }
        }
        return null;
    }
}
