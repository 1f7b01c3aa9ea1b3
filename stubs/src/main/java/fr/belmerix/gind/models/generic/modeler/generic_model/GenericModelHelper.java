// Stand-in for the maker's generic-model helper (the modeler's module, which can't be had).
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.List;
import javax.xml.namespace.QName;

public final class GenericModelHelper {

    /** The namespace of the collaborative concepts (Person, Function, Plays...). */
    public static final String COLLAB_NS = "http://www.gind.emac.fr/modeler/genericmodel/collaborative";

    private GenericModelHelper() {
    }

    public static QName collab(String localName) {
        return new QName(COLLAB_NS, localName);
    }

    /** The first property of that name, or null. */
    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
        return findProperty(name, properties, false);
    }

    /** The first property of that name; when absent, null or, if createIfMissing, a new one added to the list. */
    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean createIfMissing) {
        for (GJaxbProperty p : properties) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        if (!createIfMissing) {
            return null;
        }
        GJaxbProperty p = new GJaxbProperty();
        p.setName(name);
        properties.add(p);
        return p;
    }

    /** The value of the node's {@code name} property, or null. */
    public static String getName(GJaxbNode node) {
        GJaxbProperty p = findProperty("name", node.getProperty());
        return p == null ? null : p.getValue();
    }
}
