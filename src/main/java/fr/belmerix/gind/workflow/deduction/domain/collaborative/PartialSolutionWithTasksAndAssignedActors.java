/*
 * Holds one candidate for one objective: the tasks built for its main function, each with an
 * assigned actor and consumed resources, plus its event-flow corrections. Callers fill both lists
 * through their getters. From them the class derives a mean expertise, the distinct actors and
 * resources used and their default unavailability slots. It can also clone the whole task graph
 * onto another Plans edge.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Exception_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The task graph of one objective's main function with its actors and resources assigned: one
 * candidate the planner can keep for that objective.
 */
public class PartialSolutionWithTasksAndAssignedActors {

    private final PartialReduceSolutionWithFunctions solutionWithFunctions;
    /**
     * The list is mutable and handed out by its getter. The order in which tasks are added sets
     * the order of the derived lists.
     */
    private final List<Task> graphAssignedTasks = new ArrayList<>();
    private final List<EventFlowCorrection> eventFlowCorrections = new ArrayList<>();

    public PartialSolutionWithTasksAndAssignedActors(PartialReduceSolutionWithFunctions solutionWithFunctions) {
        this.solutionWithFunctions = solutionWithFunctions;
    }

    public PartialReduceSolutionWithFunctions getSolutionWithFunctions() {
        return solutionWithFunctions;
    }

    public List<Task> getGraphAssignedTasks() {
        return graphAssignedTasks;
    }

    public List<EventFlowCorrection> getEventFlowCorrections() {
        return eventFlowCorrections;
    }

    /**
     * Linear search by exact id, giving null when nothing matches; a null id finds nothing.
     */
    public Task findAssignedTaskById(String id) {
        for (Task t : graphAssignedTasks) {
            if (t.getId().equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** The mean expertise of the assigned actors on the functions of their tasks (0 when none). */
    public Expertise getExpertise() {
        double sum = 0;
        int count = 0;
        for (Task t : graphAssignedTasks) {
            // Tasks lacking an actor or a function are left out of both the sum and the count, so
            // they do not move the mean. Example: expertise 0.8 and 0.4 on two assigned tasks,
            // plus one unassigned task, gives 1.2 / 2 = 0.6.
            if (t.getAssignedActor() != null && t.getFunction() != null) {
                sum += t.getFunction().expertiseOf(t.getAssignedActor());
                count++;
            }
        }
        return new Expertise(count == 0 ? 0 : sum / count);
    }

    /** The ids of the assigned actors and consumed resources of the tasks, distinct. */
    public List<String> createActorsAndResourcesList() {
        // Order follows first appearance: for each task in turn, its actor first, then its
        // consumed resources.
        return new ArrayList<>(actorsAndResources().keySet());
    }

    /** The default unavailability slots of the assigned actors and consumed resources. */
    public List<TimeSlot> getAllUnavailbleTimeSlotForAllResources() {
        List<TimeSlot> slots = new ArrayList<>();
        for (Resource<?> resource : actorsAndResources().values()) {
            // A resource used by several tasks adds its slots only once, because the map is keyed
            // by id.
            slots.addAll(Arrays.asList(resource.getDefaultUnavailabilityTimeSlots()));
        }
        return slots;
    }

    /**
     * A deep copy for another objective's plans (and its priority): new tasks (new ids) with the same
     * model properties, actors and resources, linked as the originals; the corrections are carried over.
     */
    public PartialSolutionWithTasksAndAssignedActors copyAndSwitchObjective(Plans plans) {
        PartialSolutionWithTasksAndAssignedActors copy = new PartialSolutionWithTasksAndAssignedActors(
                new PartialReduceSolutionWithFunctions(solutionWithFunctions.getMainFunction(), plans));
        // An identity map is used, so distinct task objects that are equal by equals still get
        // separate copies.
        Map<Task, Task> copies = new IdentityHashMap<>();
        for (Task t : graphAssignedTasks) {
            // Each copy is built as a task of the new Plans edge, carrying that edge's priority.
            Task c = new Task(t.getName(), plans.getPriority(), t.getFunction(), plans, t.isMainTask(), t.getCampaignConfiguration());
            for (GJaxbProperty p : t.getModel().getProperty()) {
                // Copies every model property value and creates missing ones on the copy. This
                // runs after the constructor, so a value the constructor set under the same name
                // is overwritten by the original's value.
                GenericModelHelper.findProperty(p.getName(), c.getModel().getProperty(), true).setValue(p.getValue());
            }
            c.setAssignedActor(t.getAssignedActor());
            for (Resource<?> resource : t.getConsumes().getResources()) {
                // Prevents the same resource from appearing twice in the copy's list.
                if (!c.getConsumes().getResources().contains(resource)) {
                    c.getConsumes().getResources().add(resource);
                }
            }
            for (Map.Entry<Exception_Flow, SubProcess_Task> correction : t.getTryCatchCorrections().entrySet()) {
                // The correction sub-processes are shared with the original, not cloned.
                c.addTryCatchCorrection(correction.getKey(), correction.getValue());
            }
            copies.put(t, c);
            copy.graphAssignedTasks.add(c);
        }
        // Links are rebuilt in a second pass because a linked task may come later in the list and
        // have no copy yet during the first pass.
        for (Task t : graphAssignedTasks) {
            Task c = copies.get(t);
            // A linked task outside this graph has no copy, so the copy stays linked to that
            // original object.
            t.getPrerequisites().forEach(link -> c.getPrerequisites().add(copies.getOrDefault(link, link)));
            t.getPostrequisites().forEach(link -> c.getPostrequisites().add(copies.getOrDefault(link, link)));
            t.getParallelTasks().forEach(link -> c.getParallelTasks().add(copies.getOrDefault(link, link)));
        }
        // The same EventFlowCorrection objects are shared with the source candidate.
        copy.eventFlowCorrections.addAll(eventFlowCorrections);
        return copy;
    }

    private Map<String, Resource<?>> actorsAndResources() {
        Map<String, Resource<?>> used = new LinkedHashMap<>();
        for (Task t : graphAssignedTasks) {
            if (t.getAssignedActor() != null) {
                // putIfAbsent keeps the first object seen for each id.
                used.putIfAbsent(t.getAssignedActor().getId(), t.getAssignedActor());
            }
            for (Resource<?> resource : t.getConsumes().getResources()) {
                used.putIfAbsent(resource.getId(), resource);
            }
        }
        return used;
    }
}
