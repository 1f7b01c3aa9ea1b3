// Stand-in for the core client's Neo4J id helper (the maker's module, which can't be had).
package fr.belmerix.gind.gov.core.client.util;

public final class Neo4JId {

    private Neo4JId() {
    }

    /** The id without its {@code _c__...} suffix (everything from the first "_c__"); null stays null. */
    public static String cleanId(String id) {
        if (id == null) {
            return null;
        }
        int i = id.indexOf("_c__");
        return i < 0 ? id : id.substring(0, i);
    }
}
