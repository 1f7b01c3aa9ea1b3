package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Assigned_To;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;

import java.util.ArrayList;
import java.util.List;

/**
 * The manager of a set of objectives: it plans them ({@code Plans} edges) and may be assigned to an actor.
 */
public class ObjectivesManager extends AbstractNodeModel<ObjectivesManager> {

    public ObjectivesManager(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }

    /** Its {@code Plans} edges. */
    public List<Plans> getPlans() {
        List<Plans> plans = new ArrayList<>();
        for (GJaxbEdge edge : ucManager.edgesFrom(getId(), "Plans")) {
            plans.add(ucManager.findInstanceByIdAndType(edge.getId(), Plans.class));
        }
        return plans;
    }

    /** The objectives it plans. */
    public List<Objective> getObjectives() {
        List<Objective> objectives = new ArrayList<>();
        for (Plans plans : getPlans()) {
            if (plans.getObjective() != null) {
                objectives.add(plans.getObjective());
            }
        }
        return objectives;
    }

    /** Its first {@code Assigned_To} edge, or null. */
    public Assigned_To getAssignedTo() {
        List<GJaxbEdge> edges = ucManager.edgesFrom(getId(), "Assigned_To");
        return edges.isEmpty() ? null : ucManager.findInstanceByIdAndType(edges.getFirst().getId(), Assigned_To.class);
    }
}
