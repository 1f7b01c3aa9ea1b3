package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Event_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.utils.indicators.HLIndicatorManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A planned process (node "Process", property {@code status}): its tasks, its start and end events,
 * its sequence and event flows, the stocks it crosses and the indicators computed on it.
 */
public class Process extends AbstractNodeModel<Process> {

    private final List<Task> tasks = new ArrayList<>();
    private final Start_Event startEvent;
    private final End_Event endEvent;
    private final List<Sequence_Flow> sequenceFlows = new ArrayList<>();
    private final List<Event_Flow> eventFlows = new ArrayList<>();
    private final List<ProcessStock> crossedNodes = new ArrayList<>();
    private final HLIndicatorManager indicatorManager = new HLIndicatorManager();

    public Process(String name, GJaxbStatusType status, UsecaseModelManager uc) {
        super("Process", name, uc);
        setProperty("status", status.name());
        startEvent = new Start_Event(uc);
        endEvent = new End_Event(uc);
    }

    /** A copy of the tasks, in order: the process may be changed while it is iterated. */
    public Task[] getTasks() {
        return tasks.toArray(new Task[0]);
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    /** Puts the replacement at the place of the old task. */
    public void replaceTask(Task old, Task replacement) {
        tasks.set(tasks.indexOf(old), replacement);
    }

    public Start_Event getStartEvent() {
        return startEvent;
    }

    public End_Event getEndEvent() {
        return endEvent;
    }

    public List<Sequence_Flow> getSequenceFlows() {
        return sequenceFlows;
    }

    public List<Event_Flow> getEventFlows() {
        return eventFlows;
    }

    public void addCrossedNode(ProcessStock node) {
        crossedNodes.add(node);
    }

    public List<ProcessStock> getCrossedNodes() {
        return crossedNodes;
    }

    /** The distinct objective plans of the tasks, in the order of the tasks. */
    public List<Plans> getPlans() {
        Set<Plans> plans = new LinkedHashSet<>();
        for (Task t : tasks) {
            if (t.getObjectivePlans() != null) {
                plans.add(t.getObjectivePlans());
            }
        }
        return new ArrayList<>(plans);
    }

    public HLIndicatorManager getIndicatorManager() {
        return indicatorManager;
    }
}
