/*
 * Wraps an objective node of the use-case model and finds the problems it is concerned by,
 * following its outgoing Concerns edges through the shared model manager. getActualitiesConcerned
 * filters the result of getProblemConcerned, so both use the same edge lookup and keep the same
 * order.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An objective: the problems (actualities, potentialities) it is concerned by.
 */
public class Objective extends AbstractNodeModel<Objective> {

    public Objective(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }

    /** The actualities and potentialities targeted by its {@code Concerns} edges. */
    public List<Problem<?>> getProblemConcerned() {
        List<Problem<?>> problems = new ArrayList<>();
        for (GJaxbEdge concerns : ucManager.edgesFrom(getId(), "Concerns")) {
            // An edge without a target is skipped, as is one whose target wraps to something other
            // than a Problem. The list follows the order of the edges returned.
            Object target = concerns.getTarget() != null ? ucManager.wrapperOf(concerns.getTarget()) : null;
            if (target instanceof Problem<?> problem) {
                problems.add(problem);
            }
        }
        return problems;
    }

    /** The actualities among its concerned problems. */
    public List<Actuality> getActualitiesConcerned() {
        List<Actuality> actualities = new ArrayList<>();
        for (Problem<?> problem : getProblemConcerned()) {
            // Potentialities are dropped here. Each call builds a new list, so callers may change
            // it.
            if (problem instanceof Actuality actuality) {
                actualities.add(actuality);
            }
        }
        return actualities;
    }
}
