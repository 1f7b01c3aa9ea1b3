package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * A problem that may happen (a potentiality): induced by functions, prevented or enabled by others.
 */
public class Potentiality extends Problem<Potentiality> {

    public Potentiality(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }

    /** True when the function has a {@code Prevents} or an {@code Enables} edge to this potentiality. */
    public boolean isPreventedOrEnabledByFunction(Function function) {
        List<GJaxbEdge> edges = new ArrayList<>(ucManager.edgesTo(getId(), "Prevents"));
        edges.addAll(ucManager.edgesTo(getId(), "Enables"));
        return edges.stream().anyMatch(e -> e.getSource() != null && e.getSource().getId().equals(function.getId()));
    }

    /** True for the same potentiality, or a clone of it (same name and same node type). */
    public boolean isSameOrNear(Potentiality other) {
        if (getId().equals(other.getId())) {
            return true;
        }
        return getName() != null && getName().equals(other.getName()) && getType().equals(other.getType());
    }
}
