package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Solution;

/**
 * A planner working on a use-case model; it numbers the solutions it creates.
 */
public abstract class AbstractPlanner {

    /** The number of the next solution (and of the process it holds). */
    public static int SOLUTION_INDEX = 0;

    protected UsecaseModelManager uc;

    protected AbstractPlanner(UsecaseModelManager uc) {
        this.uc = uc;
    }

    /** A solution node holding the process, named {@code Solution_<index>}. */
    public Solution createSolution(Process process, String collaborationName, String knowledgeSpaceName, UsecaseModelManager uc) {
        int index;
        synchronized (AbstractPlanner.class) {
            index = SOLUTION_INDEX++;
        }
        Solution solution = new Solution(process, uc);
        solution.setProperty("name", "Solution_" + index);
        return solution;
    }
}
