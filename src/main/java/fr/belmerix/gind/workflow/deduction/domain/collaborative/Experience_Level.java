package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The experience level of a resource in a role ({@code Plays}) or the minimum a function requires ({@code Requires}),
 * ordered from the lowest to the highest.
 */
public enum Experience_Level {
    BEGINNER, INTERMEDIATE, CONFIRMED, EXPERT;

    /** The {@code experience level} property of a {@code Plays} or {@code Requires} edge, case-insensitive; BEGINNER when unset. */
    public static Experience_Level of(GJaxbEdge edge) {
        GJaxbProperty level = GenericModelHelper.findProperty("experience level", edge.getProperty());
        return level == null || level.getValue() == null || level.getValue().isBlank()
                ? BEGINNER : valueOf(level.getValue().strip().toUpperCase(Locale.ROOT));
    }

    /** The roles targeted by {@code Plays} or {@code Requires} edges, grouped by the level of their edge, in model order. */
    public static Map<Experience_Level, List<Role>> rolesByLevel(List<GJaxbEdge> edges, UsecaseModelManager uc) {
        Map<Experience_Level, List<Role>> roles = new LinkedHashMap<>();
        for (GJaxbEdge edge : edges) {
            roles.computeIfAbsent(of(edge), k -> new ArrayList<>()).add(uc.wrapperOf(edge.getTarget()));
        }
        return roles;
    }
}
