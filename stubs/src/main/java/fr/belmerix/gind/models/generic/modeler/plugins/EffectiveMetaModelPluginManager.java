// Stand-in for the modeler's effective meta-model plugin manager (the maker's module, which can't be had).
package fr.belmerix.gind.models.generic.modeler.plugins;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.collab;

import java.util.Map;
import javax.xml.namespace.QName;

/** The inheritance of the collaborative concepts, from a small fixed table. */
public final class EffectiveMetaModelPluginManager {

    private static final EffectiveMetaModelPluginManager INSTANCE = new EffectiveMetaModelPluginManager();

    /** concept -> its parent concept */
    private final Map<QName, QName> parents = Map.of(
            collab("Person"), collab("Actor"),
            collab("Group"), collab("Actor"),
            collab("Actor"), collab("Resource"),
            collab("Good"), collab("Resource"),
            collab("Machine"), collab("Good"),
            collab("Actuality"), collab("Problem"),
            collab("Potentiality"), collab("Problem"));

    private EffectiveMetaModelPluginManager() {
    }

    public static EffectiveMetaModelPluginManager getInstance() {
        return INSTANCE;
    }

    /** True when a is b or a descendant of b. */
    public boolean inherit(QName a, QName b) {
        for (QName c = a; c != null; c = parents.get(c)) {
            if (c.equals(b)) {
                return true;
            }
        }
        return false;
    }
}
