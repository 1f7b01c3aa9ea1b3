/*
 * Carries the planner's input, where the order of the list is the order in which objectives are
 * handled. The fields are final, but the list is stored as given, so the caller's later changes
 * show through. The static check matches a set of candidates against the manager's objectives by
 * id.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;

import java.util.List;

/**
 * The plan handed to the planner: the objectives manager, the main function chosen for each of its
 * objectives (in order) and the campaign configuration (selected preventive/corrective strategies).
 */
public class PlanWithFunctions {

    private final ObjectivesManager objectivesManager;
    private final List<PartialReduceSolutionWithFunctions> orderedAndReducedSolutionForEachProblems;
    private final GJaxbCampaignConfiguration campaignConfiguration;

    public PlanWithFunctions(ObjectivesManager objectivesManager, List<PartialReduceSolutionWithFunctions> orderedAndReducedSolutionForEachProblems, GJaxbCampaignConfiguration campaignConfiguration) {
        this.objectivesManager = objectivesManager;
        this.orderedAndReducedSolutionForEachProblems = orderedAndReducedSolutionForEachProblems;
        this.campaignConfiguration = campaignConfiguration;
    }

    public ObjectivesManager getObjectivesManager() {
        return objectivesManager;
    }

    public List<PartialReduceSolutionWithFunctions> getOrderedAndReducedSolutionForEachProblems() {
        return orderedAndReducedSolutionForEachProblems;
    }

    public GJaxbCampaignConfiguration getCampaignConfiguration() {
        return campaignConfiguration;
    }

    /**
     * True when every objective planned by the manager has a solution (true without manager).
     */
    public static boolean treatsAllObjectives(ObjectivesManager manager, List<PartialSolutionWithTasksAndAssignedActors> solutions) {
        // With no manager there is nothing to check, so any list passes, including an empty one.
        if (manager == null) {
            return true;
        }
        for (Objective objective : manager.getObjectives()) {
            // Matches by objective id, so a candidate copied with copyAndSwitchObjective counts
            // for the objective of its new Plans edge. Candidates without an objective never
            // match.
            boolean treated = solutions.stream().anyMatch(s -> s.getSolutionWithFunctions().getObjective() != null
                    && s.getSolutionWithFunctions().getObjective().getId().equals(objective.getId()));
            // Stops at the first objective without a candidate. A manager with no objectives gives
            // true, and extra candidates for other objectives do not change the result.
            if (!treated) {
                return false;
            }
        }
        return true;
    }
}
