/*
 * Pairs a chosen main function with the Plans edge it serves. The objective and the priority are
 * read through the edge on each call, so they follow any change made to that edge.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;

/**
 * The main function chosen to reach the objective of a plans edge.
 */
public class PartialReduceSolutionWithFunctions {

    private final Function mainFunction;
    private final Plans plans;

    public PartialReduceSolutionWithFunctions(Function mainFunction, Plans plans) {
        this.mainFunction = mainFunction;
        this.plans = plans;
    }

    public Function getMainFunction() {
        return mainFunction;
    }

    public Plans getPlansEdge() {
        return plans;
    }

    public Priority getPriority() {
        // Builds a new Priority wrapper on each call from the raw priority of the edge.
        return new Priority(plans.getPriority());
    }

    public Objective getObjective() {
        return plans.getObjective();
    }

    @Override
    public String toString() {
        return "objective " + getObjective() + " by " + mainFunction;
    }
}
