// Stand-in for the process improvers of the process-mining module (the maker's module, which can't be had):
// it inserts the moves and waits of a planned process from the expected time windows of its tasks.
package fr.belmerix.gind.gov.process.mining.improver;

import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Improves a planned process by inserting the moves of its actors and resources and its waits. */
public final class ProcessImproversManager {

    private ProcessImproversManager() {
    }

    /**
     * Inserts, on the sequence flows between two tasks of the process and of its sub-processes:
     * <ul>
     * <li>moves: a task of the model's {@code Move} function (none: no moves) between two consecutive
     * tasks that share their actor or a moving (not fixed) resource, each having fixed resources
     * and sharing none of them; it carries the shared actor and moving resources, and starts at the
     * end of the first task;</li>
     * <li>waits: a task of the model's {@code Wait} function (none: a task without function named
     * "Wait") where the target starts after the end of the source, lasting the gap.</li>
     * </ul>
     * The flow is rewired through the inserted task, which is added to the process.
     *
     * @return the process
     */
    public static Process insertMovesAndWaits(Process process, boolean activateMove, boolean activateWait) {
        for (Task t : process.getTasks()) {
            if (t instanceof SubProcess_Task sub) {
                insertMovesAndWaits(sub.getSubProcess(), activateMove, activateWait);
            }
        }
        UsecaseModelManager uc = process.getUcManager();
        if (activateMove) {
            Function move = functionNamed(uc, "Move");
            for (Sequence_Flow flow : new ArrayList<>(process.getSequenceFlows())) {
                if (move != null && flow.getSource() instanceof Task from && flow.getTarget() instanceof Task to && needsMove(from, to)) {
                    Task moveTask = new Task(move.getName(), to.getPriority(), move, to.getObjectivePlans(), false, to.getCampaignConfiguration());
                    if (from.getAssignedActor() != null && to.getAssignedActor() != null
                            && from.getAssignedActor().getId().equals(to.getAssignedActor().getId())) {
                        moveTask.setAssignedActor(from.getAssignedActor());
                    }
                    Set<String> moving = ids(to, false);
                    for (Resource<?> r : from.getConsumes().getResources()) {
                        if (!r.isFixed() && moving.contains(r.getId())) {
                            moveTask.getConsumes().getResources().add(r);
                        }
                    }
                    moveTask.setExpectedStart(from.getExpectedEnd());
                    moveTask.setExpectedEnd(from.getExpectedEnd() == null ? null : from.getExpectedEnd().plusSeconds(seconds(moveTask.getDuration())));
                    insert(process, flow, moveTask, to);
                }
            }
        }
        if (activateWait) {
            Function wait = functionNamed(uc, "Wait");
            for (Sequence_Flow flow : new ArrayList<>(process.getSequenceFlows())) {
                if (flow.getSource() instanceof Task from && flow.getTarget() instanceof Task to && from.getExpectedEnd() != null
                        && to.getExpectedStart() != null && to.getExpectedStart().isAfter(from.getExpectedEnd())) {
                    Task waitTask = wait != null
                            ? new Task(wait.getName(), to.getPriority(), wait, to.getObjectivePlans(), false, to.getCampaignConfiguration())
                            : new WaitTask(uc);
                    waitTask.setObjectivePlans(to.getObjectivePlans());
                    waitTask.setPriority(to.getPriority());
                    GJaxbTheoricValue gap = new GJaxbTheoricValue();
                    gap.setPrecise((float) Duration.between(from.getExpectedEnd(), to.getExpectedStart()).getSeconds());
                    waitTask.setDuration(gap);
                    waitTask.setExpectedStart(from.getExpectedEnd());
                    waitTask.setExpectedEnd(to.getExpectedStart());
                    insert(process, flow, waitTask, to);
                }
            }
        }
        return process;
    }

    /** A wait task without function, when the model has no Wait function. */
    private static final class WaitTask extends Task {
        WaitTask(UsecaseModelManager uc) {
            super("Task", "Wait", uc);
        }
    }

    /** Same actor or a shared moving resource, and fixed resources on both sides, none shared. */
    private static boolean needsMove(Task from, Task to) {
        boolean sameActor = from.getAssignedActor() != null && to.getAssignedActor() != null
                && from.getAssignedActor().getId().equals(to.getAssignedActor().getId());
        boolean sharedMoving = !Collections.disjoint(ids(from, false), ids(to, false));
        Set<String> fixedFrom = ids(from, true);
        Set<String> fixedTo = ids(to, true);
        return (sameActor || sharedMoving) && !fixedFrom.isEmpty() && !fixedTo.isEmpty() && Collections.disjoint(fixedFrom, fixedTo);
    }

    private static Set<String> ids(Task t, boolean fixed) {
        Set<String> ids = new LinkedHashSet<>();
        for (Resource<?> r : t.getConsumes().getResources()) {
            if (r.isFixed() == fixed) {
                ids.add(r.getId());
            }
        }
        return ids;
    }

    /** source -> flow -> to becomes source -> flow -> inserted -> new flow -> to. */
    private static void insert(Process process, Sequence_Flow flow, Task inserted, Task to) {
        flow.setTarget(inserted);
        to.removeDirectPredecessors(flow);
        inserted.addDirectPredecessors(flow);
        Sequence_Flow next = new Sequence_Flow("SequenceFlow", process.getUcManager(), inserted, to);
        process.getSequenceFlows().add(next);
        inserted.addDirectSuccessors(next);
        to.addDirectPredecessors(next);
        process.addTask(inserted);
    }

    private static Function functionNamed(UsecaseModelManager uc, String name) {
        List<Function> functions = uc.findInstancesByClass(Function.class);
        return functions.stream().filter(f -> name.equals(f.getName())).findFirst().orElse(null);
    }

    /** The precise duration, else the smallest range bound, else 0. */
    private static long seconds(GJaxbTheoricValue duration) {
        if (duration == null) {
            return 0;
        }
        if (duration.isSetPrecise()) {
            return duration.getPrecise().longValue();
        }
        return duration.getRanges().stream().filter(r -> r.getMin() != null).mapToLong(r -> r.getMin().longValue()).min().orElse(0);
    }
}
