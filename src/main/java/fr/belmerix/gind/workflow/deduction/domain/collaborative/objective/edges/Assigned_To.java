package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.workflow.deduction.domain.AbstractEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;

/**
 * The edge assigning an objectives manager to an actor (a person or a group).
 */
public class Assigned_To extends AbstractEdgeModel<Assigned_To> {

    public Assigned_To(GJaxbEdge model, UsecaseModelManager uc) {
        super(model, uc);
    }

    /** The actor it is assigned to. */
    public Resource<?> getTarget() {
        return model.getTarget() != null ? ucManager.wrapperOf(model.getTarget()) : null;
    }
}
