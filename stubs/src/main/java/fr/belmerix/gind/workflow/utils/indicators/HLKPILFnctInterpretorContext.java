// Stand-in for the context of the KPIL function interpreter (the maker's workflow utils module, which can't be had).
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;

/** Where a KPIL function is evaluated: the knowledge space, the current role and objective. */
public class HLKPILFnctInterpretorContext {

    private final String collaborationName;
    private final String knowledgeSpaceName;
    private Role currentRole;
    private Objective currentObjective;

    public HLKPILFnctInterpretorContext(String collaborationName, String knowledgeSpaceName) {
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;
    }

    public void setCurrentRole(Role currentRole) {
        this.currentRole = currentRole;
    }

    public void setCurrentObjective(Objective currentObjective) {
        this.currentObjective = currentObjective;
    }
}
