package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

/**
 * A node of a use-case model wrapped in its domain class; the nodes of no other class are wrapped in this one.
 */
public class AbstractNodeModel<T> extends AbstractModel {

    protected final GJaxbNode model;

    public AbstractNodeModel(GJaxbNode model, UsecaseModelManager uc) {
        super(uc);
        this.model = model;
    }

    /** A new node of the given collaborative type, with a random id. */
    protected AbstractNodeModel(String type, String name, UsecaseModelManager uc) {
        this(new GJaxbNode(), uc);
        model.setId(type + "_" + UUID.randomUUID());
        model.setType(GenericModelHelper.collab(type));
        setProperty("name", name);
    }

    public GJaxbNode getModel() {
        return model;
    }

    @Override
    public String getId() {
        return model.getId();
    }

    public QName getType() {
        return model.getType();
    }

    @Override
    protected List<GJaxbProperty> properties() {
        return model.getProperty();
    }

    @Override
    public String toString() {
        return getType().getLocalPart() + " '" + getName() + "' (" + getId() + ")";
    }
}
