package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;
import java.util.UUID;

/**
 * An edge of a use-case model wrapped in its domain class.
 */
public abstract class AbstractEdgeModel<T> extends AbstractModel {

    protected final GJaxbEdge model;

    protected AbstractEdgeModel(GJaxbEdge model, UsecaseModelManager uc) {
        super(uc);
        this.model = model;
    }

    /** A new edge of the given collaborative type, with a random id. */
    protected AbstractEdgeModel(String type, String name, UsecaseModelManager uc) {
        this(new GJaxbEdge(), uc);
        model.setId(type + "_" + UUID.randomUUID());
        model.setType(GenericModelHelper.collab(type));
        setProperty("name", name);
    }

    public GJaxbEdge getModel() {
        return model;
    }

    @Override
    public String getId() {
        return model.getId();
    }

    @Override
    protected List<GJaxbProperty> properties() {
        return model.getProperty();
    }
}
