// Stand-in for the modeler's generic-model JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;

/** A node of a generic model; edges refer to it by its id in JSON. */
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class GJaxbNode {

    private String id;
    private QName type;
    private List<GJaxbProperty> property;
    @JsonIgnore
    private transient Map<String, Object> userData;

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

    public List<GJaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<>();
        }
        return property;
    }

    public synchronized Object getUserData(String key) {
        return userData == null ? null : userData.get(key);
    }

    public synchronized void setUserData(String key, Object value) {
        if (userData == null) {
            userData = new HashMap<>();
        }
        userData.put(key, value);
    }
}
