// Stand-in for the modeler's generic-model JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

import javax.xml.namespace.QName;

/** A reference to a product (id, name, concept type). */
public class GJaxbProductReference {

    private String id;
    private String name;
    private QName type;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public QName getType() {
        return type;
    }
}
