// Stand-in for the specific KPIL methods (the maker's workflow utils module, which can't be had):
// it reads the Impacts and Acts_On edges of the use-case model instead of asking the core server.
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.gov.core.client.CoreClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Problem;

import java.util.LinkedHashSet;
import java.util.Set;

/** The specific methods of the KPIL language that read the use-case model. */
public final class HLKPILFnctSpecificMethod {

    private HLKPILFnctSpecificMethod() {
    }

    /**
     * The ids of the resources acting on ({@code Acts_On}) the goods impacted ({@code Impacts}) by
     * the problems of the objective; null when no good is impacted (no restriction). The names,
     * the client and the flag are those of the core server query and are not used here.
     */
    public static Set<String> findResourceIdsActingOnAssetsImpactedBy(Objective objective, String collaborationName, String knowledgeSpaceName,
            CoreClient coreClient, boolean flag) {
        UsecaseModelManager uc = objective.getUcManager();
        Set<String> goods = new LinkedHashSet<>();
        for (Problem<?> problem : objective.getProblemConcerned()) {
            for (GJaxbEdge impacts : uc.edgesFrom(problem.getId(), "Impacts")) {
                goods.add(impacts.getTarget().getId());
            }
        }
        if (goods.isEmpty()) {
            return null;
        }
        Set<String> acting = new LinkedHashSet<>();
        for (String good : goods) {
            for (GJaxbEdge actsOn : uc.edgesTo(good, "Acts_On")) {
                acting.add(actsOn.getSource().getId());
            }
        }
        return acting;
    }
}
