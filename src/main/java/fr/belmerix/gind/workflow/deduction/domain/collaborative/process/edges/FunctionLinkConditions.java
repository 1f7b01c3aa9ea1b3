package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The functions linked by a condition: the targets of the {@code Implies} edges of one function that carry the same
 * {@code condition} ({@code Exclusive}: only one of them runs; {@code Inclusive}: any of them may run).
 */
public final class FunctionLinkConditions {

    private FunctionLinkConditions() {
    }

    /** Function id -> ids of the listed functions implied exclusively by a same function. */
    public static Map<String, Set<String>> exclusiveFunctions(List<Function> functions) {
        return linked(functions, "Exclusive");
    }

    /** Function id -> ids of the listed functions implied inclusively by a same function. */
    public static Map<String, Set<String>> inclusiveFunctions(List<Function> functions) {
        return linked(functions, "Inclusive");
    }

    private static Map<String, Set<String>> linked(List<Function> functions, String condition) {
        Map<String, Set<String>> linked = new LinkedHashMap<>();
        if (functions.isEmpty()) {
            return linked;
        }
        Set<String> listed = new LinkedHashSet<>();
        for (Function f : functions) {
            listed.add(f.getId());
        }
        UsecaseModelManager uc = functions.get(0).getUcManager();
        for (Function source : uc.findInstancesByClass(Function.class)) {
            List<String> targets = new ArrayList<>();
            for (GJaxbEdge implies : uc.edgesFrom(source.getId(), "Implies")) {
                GJaxbProperty p = GenericModelHelper.findProperty("condition", implies.getProperty());
                String target = implies.getTarget().getId();
                if (p != null && p.getValue() != null && condition.equalsIgnoreCase(p.getValue().strip())
                        && listed.contains(target) && !targets.contains(target)) {
                    targets.add(target);
                }
            }
            for (String a : targets) {
                for (String b : targets) {
                    if (!a.equals(b)) {
                        linked.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
                    }
                }
            }
        }
        return linked;
    }
}
