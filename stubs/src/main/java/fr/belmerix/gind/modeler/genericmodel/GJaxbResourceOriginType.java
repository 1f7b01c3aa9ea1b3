// Stand-in for the modeler's generic-model JAXB enum (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

/** Where a consumed or produced resource row comes from. */
public enum GJaxbResourceOriginType {
    FROM_ROLE,
    FROM_INSTANCE,
    FROM_STOCK,
    FROM_CONCEPT,
    FROM_PRODUCT
}
