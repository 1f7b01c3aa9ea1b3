// Stand-in for the modeler's generic-model JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

import com.fasterxml.jackson.annotation.JsonIdentityReference;

import java.util.ArrayList;
import java.util.List;
import javax.xml.namespace.QName;

/** An edge of a generic model; in JSON its source and target are node ids. Identity equality. */
public class GJaxbEdge {

    private String id;
    private QName type;
    @JsonIdentityReference(alwaysAsId = true)
    private GJaxbNode source;
    @JsonIdentityReference(alwaysAsId = true)
    private GJaxbNode target;
    private List<GJaxbProperty> property;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public QName getType() {
        return type;
    }

    public void setType(QName type) {
        this.type = type;
    }

    public GJaxbNode getSource() {
        return source;
    }

    public void setSource(GJaxbNode source) {
        this.source = source;
    }

    public GJaxbNode getTarget() {
        return target;
    }

    public void setTarget(GJaxbNode target) {
        this.target = target;
    }

    public List<GJaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<>();
        }
        return property;
    }
}
