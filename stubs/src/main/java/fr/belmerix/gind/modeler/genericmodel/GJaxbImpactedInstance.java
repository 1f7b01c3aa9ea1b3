// Stand-in for the modeler's generic-model JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

import javax.xml.namespace.QName;

/** A reference to a model instance (id, type, name). */
public class GJaxbImpactedInstance {

    private Instance instance;

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    public static class Instance {

        private String id;
        private QName type;
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setType(QName type) {
            this.type = type;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
