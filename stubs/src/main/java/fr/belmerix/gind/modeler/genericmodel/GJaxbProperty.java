// Stand-in for the modeler's generic-model JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

/** A name/value property of a node or an edge. */
public class GJaxbProperty {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
