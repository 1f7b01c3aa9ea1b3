package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.ResourcesManagementArray;

/**
 * A problem an objective is concerned by (an actuality or a potentiality), with what it asks for.
 */
public abstract class Problem<T> extends AbstractNodeModel<T> {

    public Problem(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }

    /** What the problem asks for: its {@code consumes} property (empty when absent). */
    public ResourcesManagementArray getConsumes() {
        return ResourcesManagementArray.of(getProperty("consumes"), ucManager);
    }
}
