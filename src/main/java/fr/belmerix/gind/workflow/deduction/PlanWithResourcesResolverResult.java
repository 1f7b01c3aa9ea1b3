package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Solution;

import java.util.List;

/**
 * What a planner returns: the solution found (its process) and, per objective, the task graphs with
 * assigned actors and resources it chose from.
 */
public class PlanWithResourcesResolverResult {

    private final AbstractPlanner planner;
    private final Solution solution;
    private final List<List<PartialSolutionWithTasksAndAssignedActors>> unorderedSubProblems;

    public PlanWithResourcesResolverResult(AbstractPlanner planner, Solution solution, List<List<PartialSolutionWithTasksAndAssignedActors>> unorderedSubProblems) {
        this.planner = planner;
        this.solution = solution;
        this.unorderedSubProblems = unorderedSubProblems;
    }

    public AbstractPlanner getPlanner() {
        return planner;
    }

    public Solution getSolution() {
        return solution;
    }

    public List<List<PartialSolutionWithTasksAndAssignedActors>> getUnorderedSubProblems() {
        return unorderedSubProblems;
    }
}
