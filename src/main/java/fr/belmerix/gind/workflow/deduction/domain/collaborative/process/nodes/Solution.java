/*
 * Ties a planned process to the plan and to the per-problem partial solutions it came from, as a
 * model node named after the process. The process is fixed at construction. The plan and the
 * ordered partial solutions are given afterwards through the setters and stay null until a caller
 * sets them.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PlanWithFunctions;

import java.util.List;

/**
 * A solution found by a planner (node "Solution"): the planned process, the plan it answers and the
 * partial solution kept for each problem, in order.
 */
public class Solution extends AbstractNodeModel<Solution> {

    private final Process process;
    /**
     * Stored as given, without a copy, so later changes the caller makes to the list show here. It
     * is null until it is set.
     */
    private List<PartialSolutionWithTasksAndAssignedActors> orderedSolutionForEachProblems;
    private PlanWithFunctions planWithFunctions;

    /**
     * The process must not be null, because its name is read to name the node.
     */
    public Solution(Process process, UsecaseModelManager uc) {
        super("Solution", process.getName(), uc);
        this.process = process;
    }

    public Process getProcess() {
        return process;
    }

    public List<PartialSolutionWithTasksAndAssignedActors> getOrderedSolutionForEachProblems() {
        return orderedSolutionForEachProblems;
    }

    public void setOrderedSolutionForEachProblems(List<PartialSolutionWithTasksAndAssignedActors> orderedSolutionForEachProblems) {
        this.orderedSolutionForEachProblems = orderedSolutionForEachProblems;
    }

    public PlanWithFunctions getPlanWithFunctions() {
        return planWithFunctions;
    }

    public void setPlanWithFunctions(PlanWithFunctions planWithFunctions) {
        this.planWithFunctions = planWithFunctions;
    }
}
