// Stand-in for the modeler's generic-model JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

/** A generic model: nodes and the edges between them. */
public class GJaxbGenericModel {

    private List<GJaxbNode> node;
    private List<GJaxbEdge> edge;

    public List<GJaxbNode> getNode() {
        if (node == null) {
            node = new ArrayList<>();
        }
        return node;
    }

    public List<GJaxbEdge> getEdge() {
        if (edge == null) {
            edge = new ArrayList<>();
        }
        return edge;
    }
}
