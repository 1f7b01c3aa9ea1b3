// Stand-in for the maker's indicators module (which can't be had).
package fr.belmerix.gind.indicators;

import javax.xml.namespace.QName;

/** An indicator, given by its definition: an id and the concept it is computed on. */
public class Indicator {

    /** What an indicator measures, and on which concept. */
    public static class Definition {

        private final String id;
        private final QName concept;

        public Definition(String id, QName concept) {
            this.id = id;
            this.concept = concept;
        }

        public String getId() {
            return id;
        }

        public QName getConcept() {
            return concept;
        }
    }

    private final Definition definition;

    public Indicator(Definition definition) {
        this.definition = definition;
    }

    public Definition getDefinition() {
        return definition;
    }
}
