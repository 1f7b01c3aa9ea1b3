// Stand-in for the modeler's generic-model JAXB enum (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

public enum GJaxbStatusType {
    ACTIVE,
    INACTIVE
}
