/*
 * Computes candidate schedules for a set of tasks by a depth-first search over task orderings and
 * insertion points, then reports on finished schedules. convertAssignedTaskToScheduleTask yields
 * the ScheduleTask list the constructor takes, and scheduleTasks fills the list that getSolutions
 * returns. At each search level the placeable tasks with the smallest priority value are permuted.
 * The first task of each ordering is linked into a cloned ScheduleProcess, timed, shifted until
 * its actor and resources are free, and followed by its parallel tasks before the search recurses
 * on what remains. When nothing remains, the clone is closed by linking dangling tasks forward and
 * stored; deadlineOverruns and objectiveSchedule group one solution's placed tasks by Plans.
 */
package fr.belmerix.gind.workflow.deduction.scheduler;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.commons.utils.maths.PermutationHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Group;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.FunctionLinkConditions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.deduction.resources.utils.LocalTimeSlot;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scheduler {
    private static final Logger LOG = LoggerFactory.getLogger(Scheduler.class.getName());
    /**
     * Input tasks, held by reference rather than copied; scheduleTasks puts these same objects
     * into the first process's remaining list.
     */
    List<ScheduleTask> tasks;

    /**
     * Complete schedules in the order the search reaches them; the list is not cleared, so a
     * second scheduleTasks call appends to the earlier results.
     */
    List<ScheduleProcess> solutions = new ArrayList<>();
    /**
     * Upper bound on stored solutions, where null means no bound. exploreSolutions checks it on
     * entry, before each ordering and before each insertion, so the recursion unwinds as soon as
     * the count is reached; with 1, the first complete schedule ends the search.
     */
    Integer MAX_SOLUTIONS = null;
    /**
     * Fallback start for a task that gets no start from its insertion, its earliest start or its
     * plans; read once at construction from UseCaseClock for the given collaboration and knowledge
     * space.
     */
    private final LocalDateTime now;

    /**
     * Delegates with null collaboration and knowledge space names, which are then handed as such
     * to UseCaseClock.
     */
    public Scheduler(List<ScheduleTask> tasks, Integer maxSolutions) {
        this(tasks, maxSolutions, null, null);
    }

    public Scheduler(List<ScheduleTask> tasks, Integer maxSolutions, String collaborationName, String knowledgeSpaceName) {
        this.tasks = tasks;
        this.MAX_SOLUTIONS = maxSolutions;
        this.now = UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName);
    }

    /**
     * Deadline slippage of a schedule: per objective, how far the end of its
     * main task (or of its last task when none is tagged as main) lands after
     * {@link Plans#getExpectedLatestEndDate()}.
     *
     * @return one human-readable warning per overrun objective; empty when all
     * deadlines hold
     */
    public static List<String> deadlineOverruns(ScheduleProcess solution) {
        // Per Plans, the end of the main task, or of the last task when the objective has no task
        // flagged as main.
        Map<Plans, LocalDateTime> endByPlans = mainTaskEnds(solution);
        List<String> overruns = new ArrayList<>();
        for (Map.Entry<Plans, LocalDateTime> entry : endByPlans.entrySet()) {
            // Each plan is read in its own try, so one unreadable plan loses only its own warning.
            try {
                LocalDateTime deadline = entry.getKey().getExpectedLatestEndDate();
                // An end exactly on the deadline is not an overrun, and plans without a deadline
                // are never reported.
                if (deadline != null && entry.getValue().isAfter(deadline)) {
                    long minutes = ChronoUnit.MINUTES.between(deadline, entry.getValue());
                    // Whole hours, with leftover minutes shown only when non-zero: 135 minutes
                    // gives "2 h 15 min", 120 gives "2 h" and 45 gives "45 min". Seconds are
                    // dropped because MINUTES.between truncates.
                    String overrun = minutes >= 60
                            ? (minutes / 60) + " h" + (minutes % 60 > 0 ? " " + (minutes % 60) + " min" : "")
                            : minutes + " min";
                    // Plans not attached to an objective get a generic name in the message.
                    String name = entry.getKey().getObjective() != null
                            ? GenericModelHelper.getName(entry.getKey().getObjective().getModel())
                            : "an objective";
                    overruns.add("Objective '" + name + "' finishes " + overrun + " after its deadline (" + deadline + ")");
                }
            } catch (Exception e) {
                LOG.warn("Deadline of a plan not readable: {}", e.getMessage());
            }
        }
        return overruns;
    }

    /**
     * The first loop keeps, per Plans, the latest end among all placed tasks and the latest end
     * among tasks flagged mainTask; the second fills in plans with no main task from the first
     * map. Example: plans P with a main task ending 10:00 and another task ending 12:00 maps to
     * 10:00, while plans Q with unflagged tasks ending 09:00 and 11:00 maps to 11:00. Plans added
     * by the second loop come after those with a main task in iteration order.
     */
    private static Map<Plans, LocalDateTime> mainTaskEnds(ScheduleProcess solution) {
        Map<Plans, LocalDateTime> main = new LinkedHashMap<>();
        Map<Plans, LocalDateTime> last = new LinkedHashMap<>();
        for (ScheduleTask task : solution.placedTasks) {
            // Tasks without plans or without an end cannot be attributed to an objective end, so
            // they stay out of both maps.
            if (task.plans == null || task.endTime == null) {
                continue;
            }
            // When several tasks share one Plans, the merge keeps the later of the two dates.
            last.merge(task.plans, task.endTime, (a, b) -> a.isAfter(b) ? a : b);
            if (task.mainTask) {
                main.merge(task.plans, task.endTime, (a, b) -> a.isAfter(b) ? a : b);
            }
        }
        // objectives without any tagged main task: compare their last task to the deadline
        for (Map.Entry<Plans, LocalDateTime> entry : last.entrySet()) {
            main.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return main;
    }

    /**
     * Per-objective schedule summary: earliest start, latest end, end of the
     * main task and the expected dates of the plans, computed from the placed
     * tasks of a finished solution.
     */
    public static JSONArray objectiveSchedule(ScheduleProcess solution) {
        // For each Plans, a two-element array: index 0 holds the earliest start and index 1 the
        // latest end.
        Map<Plans, LocalDateTime[]> byPlans = new LinkedHashMap<>();
        Map<Plans, LocalDateTime> mainEnds = mainTaskEnds(solution);
        for (ScheduleTask task : solution.placedTasks) {
            // Only tasks with plans and both times contribute, so every array slot holds a
            // non-null date.
            if (task.plans == null || task.startTime == null || task.endTime == null) {
                continue;
            }
            // Example: tasks of one plans running 08:00–09:00 and 08:30–10:00 merge into [08:00,
            // 10:00].
            byPlans.merge(task.plans, new LocalDateTime[]{task.startTime, task.endTime},
                    (a, b) -> new LocalDateTime[]{a[0].isBefore(b[0]) ? a[0] : b[0], a[1].isAfter(b[1]) ? a[1] : b[1]});
        }
        JSONArray schedule = new JSONArray();
        for (Map.Entry<Plans, LocalDateTime[]> entry : byPlans.entrySet()) {
            try {
                Plans plans = entry.getKey();
                JSONObject objective = new JSONObject();
                // Without an objective, the entry still carries the dates but has no objectiveId
                // or name.
                if (plans.getObjective() != null) {
                    objective.put("objectiveId", plans.getObjective().getId());
                    objective.put("name", GenericModelHelper.getName(plans.getObjective().getModel()));
                }
                objective.put("start", entry.getValue()[0].toString());
                objective.put("end", entry.getValue()[1].toString());
                objective.put("mainTaskEnd", mainEnds.getOrDefault(plans, entry.getValue()[1]).toString());
                if (plans.getExpectedLatestEndDate() != null) {
                    objective.put("latestEnd", plans.getExpectedLatestEndDate().toString());
                }
                if (plans.getExpectedEarliestStartDate() != null) {
                    objective.put("earliestStart", plans.getExpectedEarliestStartDate().toString());
                }
                schedule.put(objective);
            } catch (Exception e) {
                // a plan that cannot be read is skipped so the others are still reported
                LOG.warn("Schedule of a plan not readable: {}", e.getMessage());
            }
        }
        return schedule;
    }

    /**
     * Starts the search from one empty process that holds all input tasks as remaining. An
     * exception from finding or performing a placement propagates out and ends the search;
     * solutions found before it stay in the list.
     */
    public void scheduleTasks() throws Exception {
        ScheduleProcess process = new ScheduleProcess();

        process.remainingTasks.addAll(tasks);
        // Exploration des permutations possibles

        exploreSolutions(process, process.remainingTasks);
    }

    public List<ScheduleProcess> getSolutions() {
        return solutions;
    }

    /**
     * Each call takes the smallest-priority group of placeable tasks and places one of them per
     * ordering, with its parallel tasks, then recurses on the shrunken remaining list. A remaining
     * list that is empty on entry completes one solution.
     */
    private void exploreSolutions(ScheduleProcess currentProcess, List<ScheduleTask> remainingTasks) throws Exception {
        if (MAX_SOLUTIONS != null && solutions.size() >= MAX_SOLUTIONS) {
            return;
        }
        // Cas de base : si toutes les tâches ont été positionnées, enregistrer la solution
        if (remainingTasks.isEmpty()) {
            // Closure and storage act on a clone of the current process, not on the process the
            // enclosing loop keeps using.
            ScheduleProcess processFound = currentProcess.clone();
            closure(processFound);
            solutions.add(processFound);
            return;
        }
        // Regrouper les tâches plaçables par priorité, la plus petite valeur en premier
        List<ScheduleTask> placableTasks = new ArrayList<>();
        // Tasks that canBePlaced rejects are left for deeper levels, where the placements made in
        // between may make them placeable.
        for (ScheduleTask task : remainingTasks) {
            if (task.canBePlaced() && !task.placed) {
                placableTasks.add(task);
            }
        }
        // TreeMap keys ascend, so firstKey is the smallest priority value. When no remaining task
        // is placeable the map is empty and firstKey throws NoSuchElementException.
        SortedMap<Integer, List<ScheduleTask>> priorityMap = sortByPriority(placableTasks);

        List<ScheduleTask> prioritaryPlacableTasks = priorityMap.get(priorityMap.firstKey());
        // Only the first element of each ordering is placed at this level. The other tasks of the
        // group are placed by deeper calls, which recompute the placeable set after placed tasks
        // are removed.
        List<List<ScheduleTask>> allPermutationPrioritaryPlacableTasks = PermutationHelper.getPermutations(prioritaryPlacableTasks, 3);

        for (List<ScheduleTask> onePermutationPrioritaryPlacableTasks : allPermutationPrioritaryPlacableTasks) {
            if (MAX_SOLUTIONS != null && solutions.size() >= MAX_SOLUTIONS) {
                return;
            }

            // One clone per ordering keeps sibling orderings from seeing each other's placements.
            ScheduleProcess newProcess = currentProcess.clone();

            // The task is looked up by id in the clone's remaining list rather than taken from the
            // ordering, so the instance mutated is the one this clone holds. get throws if the id
            // is missing.
            ScheduleTask firstTaskToPlace = newProcess.remainingTasks.stream().filter(t -> t.id.equals(onePermutationPrioritaryPlacableTasks.get(0).id)).findFirst().get();
            // Trouver les insertions possibles pour cette tâche
            List<ScheduleInsertion> possibleInsertions = findInsertions(firstTaskToPlace, newProcess);
            // placeTasksFromChoice adds exactly one insertion, so this loop runs once per
            // ordering.
            for (ScheduleInsertion insertion : possibleInsertions) {
                if (MAX_SOLUTIONS != null && solutions.size() >= MAX_SOLUTIONS) {
                    return;
                }
                // Tester l'insertion de la tâche
                placeTask(firstTaskToPlace, insertion, newProcess);

                if(firstTaskToPlace.placed) {
                    // Placer ses tâches parallèles
                    placeParallelTasks(newProcess, firstTaskToPlace);

                    // Supprimer cette tâche de la liste des "remainingTasks" et résoudre pour les tâches restantes
                    newProcess.remainingTasks.removeIf(t -> t.placed);
                    exploreSolutions(newProcess, newProcess.remainingTasks);
                } else {
                    throw new Exception("Impossible to place task: " + firstTaskToPlace);
                }
            }
        }
    }

    /**
     * Parallel tasks start with their parent, take its start and end event flags and its direct
     * predecessors, and are booked on their resources, which may shift them later. Their own
     * parallel tasks are then handled recursively from that possibly shifted start. Afterwards the
     * parent gets the BLOCKING parallel tasks of its prerequisites as extra predecessors.
     */
    private void placeParallelTasks(ScheduleProcess newProcess, ScheduleTask firstTaskToPlace) throws Exception {
        if (! firstTaskToPlace.parallelTasks.isEmpty()) {
            for(ScheduleTask pst: firstTaskToPlace.parallelTasks) {
                // Because placed is set before the recursive call, two tasks listed as parallel to
                // each other do not recurse endlessly.
                if (pst.placed) {
                    continue; // a task parallel to several tasks (a shared stock task) is placed once
                }
                // Prendre le startTime de parent
                pst.setStartTime(firstTaskToPlace.startTime);
                pst.setEndTime(pst.startTime.plusSeconds(pst.duration));

                pst.placed = true;
                pst.isStartEvent = firstTaskToPlace.isStartEvent;
                pst.isEndEvent = firstTaskToPlace.isEndEvent;

                newProcess.placedTasks.add(pst);
                // Books the parallel task's actor and resources; the slot found may start later
                // than the parent.
                updateAvaialabilityAndShiftIfRequired(pst, newProcess);

                // Predecessors are copied but the parent's successors are not, so closure may
                // later link the parallel task forward.
                pst.directPredecessors.addAll(firstTaskToPlace.directPredecessors);
                for (ScheduleTask preT : pst.directPredecessors) {
                    LOG.trace("explore solution -> preT: {}",preT);
                    preT.directSuccessors.add(pst);
                }

                // Appel récursif
                placeParallelTasks(newProcess, pst);
            }
        }

        // - si la tâche est BLOCKING (soit la tâche parente à un lien entrant de type support avec mode à BLOCKING)
        // -> pour la tâche parallèle.mode à BLOCKING : l'ajouter aux directPredecessors de la tâche
        if (! firstTaskToPlace.prerequisites.isEmpty()) {
            // Runs for the top-level task and again for each parallel task through the recursive
            // call. Only graph links change here; no start time is moved after the blocking task.
            for (ScheduleTask prest : firstTaskToPlace.prerequisites) {
                if (! prest.parallelTasks.isEmpty()) {
                    for (ScheduleTask parast : prest.parallelTasks) {
                        // NON_BLOCKING parallel tasks of a prerequisite add no link, so the placed
                        // task does not wait for them in the graph.
                        if (parast.mode.equals(ScheduleTask.Mode.BLOCKING)) {
                            parast.directSuccessors.add(firstTaskToPlace);
                            firstTaskToPlace.directPredecessors.add(parast);
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes the precedence graph of a finished schedule. Every task without a direct
     * successor, except the one ending latest, is linked to its earliest-starting postrequisite
     * that starts at or after its end; a task with no such postrequisite becomes an additional end
     * event.
     */
    private void closure(ScheduleProcess processFound) {
        // trouver toutes les tâches de fin
        List<ScheduleTask> closeTasks = processFound.placedTasks.stream().filter(t -> t.directSuccessors.isEmpty()).collect(Collectors.toList());
        if (closeTasks.isEmpty()) {
            return;
        }
        // La plus tard forme l'evènement de fin
        ScheduleTask endTask = closeTasks.stream().max(Comparator.comparing(ScheduleTask::getEndTime)).get();
        endTask.isEndEvent = true;
        closeTasks.remove(endTask);
        for (ScheduleTask closeTask : closeTasks) {
            ScheduleTask nextTask = null;
            for (ScheduleTask task : getPostRequisites(closeTask, processFound)) {
                // The end is truncated to the minute before comparing, so a postrequisite starting
                // at 10:00 still qualifies after a task ending at 10:00:30; one starting earlier
                // than that is ignored.
                if (task != closeTask && ! task.getStartTime().isBefore(closeTask.endTime.truncatedTo(ChronoUnit.MINUTES))) {
                    if (nextTask == null ||
                            task.getStartTime().isBefore(nextTask.getStartTime())) {
                        nextTask = task;
                    }
                }
            }
            if (nextTask != null) {
                closeTask.directSuccessors.add(nextTask);
                nextTask.directPredecessors.add(closeTask);
            } else {
                closeTask.isEndEvent = true;
            }
        }
    }

    /**
     * Returns the placed tasks that list closeTask among their prerequisites, in placedTasks
     * order, by a linear scan per call.
     */
    private List<ScheduleTask> getPostRequisites(ScheduleTask closeTask, ScheduleProcess processFound) {
        List<ScheduleTask> postrequisites = new ArrayList<>();
        for (ScheduleTask task : processFound.placedTasks) {
            if (task.prerequisites.contains(closeTask)) {
                postrequisites.add(task);
            }
        }
        return postrequisites;
    }

    private List<ScheduleInsertion> findInsertions(ScheduleTask taskToPlace, ScheduleProcess newProcess) throws Exception {

        // Candidate anchor tasks are computed first and then turned into an insertion.
        List<ScheduleTask> scheduleTasksToStart = findScheduleTasksToStart(newProcess, taskToPlace);

        List<ScheduleInsertion> insertions = new ArrayList<>();

        placeTasksFromChoice(taskToPlace, newProcess, insertions, scheduleTasksToStart);

        if (insertions.isEmpty()) {
            throw new Exception("No insertion found !!!");
        }
        return insertions;
    }

    /**
     * Turns the candidate anchors into one insertion. No anchor gives a sequence insertion at the
     * very start. A single anchor gives a parallel insertion when isPrerequisite(anchor) is false
     * and every resource of the task is free at the anchor's start; otherwise it gives a sequence
     * insertion after the anchor. With several anchors only the first is used, and that is a
     * prerequisite whenever one was found, since prerequisites go to the front.
     */
    private void placeTasksFromChoice(ScheduleTask taskToPlace, ScheduleProcess newProcess, List<ScheduleInsertion> insertions, List<ScheduleTask> scheduleTasksToStart) {
        if (scheduleTasksToStart == null || scheduleTasksToStart.isEmpty()) {
            ScheduleInsertion insertion = new ScheduleInsertion();
            insertion.insertAfterTask = null; // Placer au début de la séquence
            insertion.type = ScheduleInsertion.InsertionType.IN_SEQUENCE;
            insertions.add(insertion);
        } else {
            if (scheduleTasksToStart.size() == 1) {
                ScheduleTask endTask = scheduleTasksToStart.get(0);
                if (!taskToPlace.isPrerequisite(endTask) && newProcess.allResourcesOfTheTaskAreAvailable(taskToPlace, endTask.startTime)) {
                    ScheduleInsertion insertion = new ScheduleInsertion();
                    insertion.parralelizeWithTask = endTask;
                    insertion.type = ScheduleInsertion.InsertionType.IN_PARRALLEL;
                    insertions.add(insertion);
                } else {
                    ScheduleInsertion insertion = new ScheduleInsertion();
                    insertion.insertAfterTask = endTask;
                    insertion.type = ScheduleInsertion.InsertionType.IN_SEQUENCE;
                    insertions.add(insertion);
                }
            } else if (scheduleTasksToStart.size() > 1) {
                placeTasksFromChoice(taskToPlace, newProcess, insertions, Arrays.asList(scheduleTasksToStart.get(0)));
            }
        }
    }

    /**
     * Wires the task into the graph, then derives its times in this order: a base start from the
     * insertion, raised to the earliest start if that is later, defaulted to now if still null, an
     * end of start plus duration in seconds, and finally a move by the availability search. The
     * task joins placedTasks before its times are set.
     */
    private synchronized void placeTask(ScheduleTask taskToPlace, ScheduleInsertion insertion, ScheduleProcess newProcess) throws Exception {
        // Placer la tâche selon les bornes définies par l'insertion
        if (insertion.type.equals(ScheduleInsertion.InsertionType.IN_SEQUENCE)) {
            if (insertion.insertAfterTask == null) {
                // A task placed at the head becomes a start event, which findScheduleTasksToStart
                // uses as a breadth-first root for later tasks.
                taskToPlace.isStartEvent = true;
            } else {
                insertion.insertAfterTask.directSuccessors.add(taskToPlace);
                taskToPlace.directPredecessors.add(insertion.insertAfterTask);
                // When set, insertBeforeTask is spliced in, so after→before becomes
                // after→new→before.
                if (insertion.insertBeforeTask != null) {
                    insertion.insertAfterTask.directSuccessors.remove(insertion.insertBeforeTask);
                    taskToPlace.directSuccessors.add(insertion.insertBeforeTask);
                    insertion.insertBeforeTask.directPredecessors.add(taskToPlace);
                }
            }
        } else if (insertion.type.equals(ScheduleInsertion.InsertionType.IN_PARRALLEL)) {
            // A parallel task shares its partner's predecessors and start-event flag, but not its
            // successors.
            taskToPlace.isStartEvent = insertion.parralelizeWithTask.isStartEvent;
            taskToPlace.directPredecessors.addAll(insertion.parralelizeWithTask.directPredecessors);
            for (ScheduleTask predecessor : insertion.parralelizeWithTask.directPredecessors) {
                predecessor.directSuccessors.add(taskToPlace);
            }
        }

        newProcess.placedTasks.add(taskToPlace);

        if (insertion.type.equals(ScheduleInsertion.InsertionType.IN_SEQUENCE)) {
            if (insertion.insertAfterTask == null) {
                // At the head of the sequence the earliest start is used first, then the plans'
                // expected earliest date; either may leave the start null.
                if (taskToPlace.getEarliestStartTime() != null) {
                    taskToPlace.setStartTime(taskToPlace.getEarliestStartTime());
                } else if (taskToPlace.plans != null) {
                    taskToPlace.setStartTime(taskToPlace.plans.getExpectedEarliestStartDate());
                }
            } else {
                taskToPlace.setStartTime(insertion.insertAfterTask.endTime);
            }
        } else {
            taskToPlace.setStartTime(insertion.parralelizeWithTask.startTime);
        }
        // Example: a predecessor ending 09:00 with an earliest start of 10:00 gives a start of
        // 10:00, while an earliest start of 08:00 leaves the start at 09:00.
        if (taskToPlace.getEarliestStartTime() != null && taskToPlace.getEarliestStartTime().isAfter(taskToPlace.getStartTime())) {
            taskToPlace.setStartTime(taskToPlace.getEarliestStartTime());
        }
        if (taskToPlace.getStartTime() == null) {
            // Only reached when no insertion, earliest start or plans supplied a date.
            taskToPlace.setStartTime(now);
        }
        taskToPlace.setEndTime(taskToPlace.startTime.plusSeconds(taskToPlace.duration));
        taskToPlace.placed = true;
        // Must run after the end is set, because the availability search starts from startTime and
        // overwrites both times.
        updateAvaialabilityAndShiftIfRequired(taskToPlace, newProcess);
    }

    /**
     * Asks the process for a slot at or after the current start where the task's actor and all its
     * resources are free, and moves the task into that slot. It then books the actor, fixed and
     * move resources for the slot, so later placements in the same process see them busy. The end
     * comes from the slot and is not recomputed here.
     */
    private synchronized void updateAvaialabilityAndShiftIfRequired(ScheduleTask taskToPlace, ScheduleProcess newProcess) throws Exception {
        // On cherche le premier créneau disponible pour l'acteur
        // et pour les ressources
        ScheduleTimeSlot newTimeSlot = newProcess.findTimeSlotWhereAllResourcesOfAreAvailable(taskToPlace, taskToPlace.startTime);
        // The fields are written directly, bypassing the setters that placeTask uses.
        taskToPlace.startTime = newTimeSlot.start;
        taskToPlace.endTime = newTimeSlot.end;
        newProcess.updateActorAvailability(taskToPlace.actor, newTimeSlot);
        newProcess.updateFixedResourcesAvailability(taskToPlace.fixedResources, newTimeSlot);
        newProcess.updateMoveResourcesAvailability(taskToPlace.moveResources, newTimeSlot);
    }

    /**
     * Breadth-first walk from the start events along directSuccessors that collects the placed
     * tasks after which the new task could begin. The threshold is the latest prerequisite end, or
     * the latest start-event end when there are no prerequisites. A candidate must end at or after
     * the threshold and must not be exclusive with the task. If the task's resources are busy at
     * the candidate's end, it is kept only when no successor ends after the threshold and the
     * resources are free at its start. Prerequisites go to the front of the result.
     */
    private List<ScheduleTask> findScheduleTasksToStart(ScheduleProcess newProcess, ScheduleTask taskToPlace) {
        List<ScheduleTask> result = new ArrayList<>();
        Queue<ScheduleTask> queue = new LinkedList<>();
        Set<ScheduleTask> visited = new HashSet<>();
        // Initialiser la recherche à partir des évènements de début
        LocalDateTime maxEarliestStartDate = null;
        List<ScheduleTask> startTasks = new ArrayList<>();

        // Find the last end of a prerequisite
        ScheduleTask lastPrerequisite = null;
        if (!taskToPlace.prerequisites.isEmpty()) {
            lastPrerequisite = Collections.max(taskToPlace.prerequisites, Comparator.comparing(ScheduleTask::getEndTime));
            maxEarliestStartDate = lastPrerequisite.endTime;
        }
        // Without start events the queue stays empty, so the threshold is not used.
        if (maxEarliestStartDate == null && ! newProcess.getStartEvents().isEmpty()) {
            ScheduleTask lastStartTask = Collections.max(newProcess.getStartEvents(), Comparator.comparing(ScheduleTask::getEndTime));
            maxEarliestStartDate = lastStartTask.endTime;
        }
        startTasks.addAll(newProcess.getStartEvents());
        for (ScheduleTask startTask : startTasks) {
            queue.add(startTask);
        }
        while (!queue.isEmpty()) {
            ScheduleTask current = queue.poll();
            visited.add(current);

            // Ajouter la tâche actuelle si elle n'est pas exclusive et si son endTime est postérieur ou égal à maxEarliestStartDate
            if (!taskToPlace.exclusiveTaskIds.contains(current.id) && (current.endTime.equals(maxEarliestStartDate) || current.endTime.isAfter(maxEarliestStartDate))) {

                // Vérification de la disponibilité des ressources à la fin de la tâche actuelle
                if (!newProcess.allResourcesOfTheTaskAreAvailable(taskToPlace, current.endTime)) {
                    // isLast stays true only if no direct successor ends strictly after the
                    // threshold. With a threshold of 10:00, successors ending 10:00 and 09:45 keep
                    // it true, while one ending 10:30 clears it.
                    boolean isLast = true;
                    for (ScheduleTask successor : current.directSuccessors) {
                        if (!successor.endTime.equals(maxEarliestStartDate) && successor.endTime.isAfter(maxEarliestStartDate)) {
                            isLast = false;
                            break;
                        }
                    }
                    if (isLast && newProcess.allResourcesOfTheTaskAreAvailable(taskToPlace, current.startTime)) {
                        // A prerequisite goes to index 0, so when several are found the one
                        // visited last ends up first.
                        if (taskToPlace.prerequisites.contains(current)) {
                            // ajouter en début
                            result.add(0, current);
                        } else {
                            result.add(current);
                        }
                    }
                } else {
                    if (taskToPlace.prerequisites.contains(current)) {
                        // ajouter en début
                        result.add(0, current);
                    } else {
                        result.add(current);
                    }
                }
            }

            // Ajouter les successeurs directs à la file d'attente
            for (ScheduleTask successor : current.directSuccessors) {
                if (!visited.contains(successor)) {
                    queue.add(successor);
                }
            }
        }
        // When the walk finds nothing usable, the latest-ending prerequisite becomes the single
        // anchor.
        if (result.isEmpty() && lastPrerequisite != null) {
            result.add(lastPrerequisite);
        }
        if (result.isEmpty()) {
            LOG.debug("no tasks found for: {}",taskToPlace);
        }
        return result;
    }

    /**
     * Groups the placeable tasks by priority in an ascending TreeMap. Within a group, tasks are
     * sorted by their move-resources string, so the orderings are generated from a repeatable
     * starting order.
     */
    private SortedMap<Integer, List<ScheduleTask>> sortByPriority(List<ScheduleTask> placableTasks) {
        SortedMap<Integer, List<ScheduleTask>> priorityMap = new TreeMap<>();
        for (ScheduleTask placableTask : placableTasks) {
            if (!priorityMap.containsKey(placableTask.priority)) {
                priorityMap.put(placableTask.priority, new ArrayList<>());
            }
            priorityMap.get(placableTask.priority).add(placableTask);
        }
        priorityMap.forEach((key, list) -> list.sort(Comparator.comparing(ScheduleTask::getMoveResourcesString)));
        return priorityMap;
    }

    /**
     * Logs at debug level only, numbering the solutions from 1.
     */
    public void printAllSolutions() {
        for (int i = 0; i < solutions.size(); i++) {
            LOG.debug("solution {}:\n{}", i + 1, solutions.get(i));
        }
    }


    /**
     * Reduces a theoric duration to [min, max]. No duration, or no bound in any range, gives [0,
     * 0]; a precise value gives that value twice; otherwise min and max span every bound of every
     * range. Example: ranges [30, 60] and [45, none] give [30, 60].
     */
    static float[] durationMinMax(Task t) throws Exception {
        GJaxbTheoricValue duration = t.getDuration();
        if (duration == null) {
            return new float[]{0f, 0f};
        }
        if (duration.getPrecise() != null) {
            return new float[]{duration.getPrecise(), duration.getPrecise()};
        }
        // MAX_VALUE as the initial min doubles as a marker: if it survives the loop, no range had
        // a bound.
        float min = Float.MAX_VALUE;
        float max = 0f;
        for (GJaxbRange range : duration.getRanges()) {
            if (range.getMin() != null) {
                min = Math.min(min, range.getMin().floatValue());
                max = Math.max(max, range.getMin().floatValue());
            }
            if (range.getMax() != null) {
                max = Math.max(max, range.getMax().floatValue());
                min = Math.min(min, range.getMax().floatValue());
            }
        }
        if (min == Float.MAX_VALUE) {
            return new float[]{0f, 0f};
        }
        return new float[]{min, Math.max(min, max)};
    }

    /**
     * Converts domain tasks in three passes. The first builds a ScheduleTask per task with its
     * actor, duration, slack, plans and resources. The second resolves prerequisite, postrequisite
     * and parallel links by id. The third sets exclusive tasks and, for tasks without
     * prerequisites, aligns the earliest start with the group's work start. Tasks are returned in
     * input order.
     */
    public static List<ScheduleTask> convertAssignedTaskToScheduleTask(List<Task> allAssignedTasks) throws Exception {
        List<ScheduleTask> scheduleTasks = new ArrayList<>();
        for (Task t : allAssignedTasks) {
            ScheduleResource actorRsc;
            if (t.getAssignedActor() == null) {
                // An unassigned task gets its own placeholder actor keyed by the task id and with
                // no unavailability, so distinct tasks do not share it.
                actorRsc = new ScheduleResource("engine__" + t.getId(), "workflow engine", new ArrayList<>());
            } else {
                actorRsc = new ScheduleResource(t.getAssignedActor().getId(), t.getAssignedActor().getName(), ScheduleTimeSlot.convertTimeSlots(t.getAssignedActor().getDefaultUnavailabilityTimeSlots()));
            }

            // Set the office limitation of the resource (office) derived from the actor, we have to find the group of the actor
            if (t.getAssignedActor() != null && t.getAssignedActor().getGroups() != null && !t.getAssignedActor().getGroups().isEmpty()) {
                // Only the actor's first group supplies the office hours.
                Group ownerGroup = t.getAssignedActor().getGroups().get(0);

                LocalTimeSlot officeBusinessHours = new LocalTimeSlot(ownerGroup.getWorkStartTime(), ownerGroup.getWorkEndTime());
                actorRsc.setOfficeBusinessHours(officeBusinessHours);
            }

            // Plan with the minimum duration and store the slack (max - min)
            float[] minMax = durationMinMax(t);
            // The int cast truncates fractional durations; example: a range of 30.7 to 60.2 gives
            // a duration of 30 and a slack of 29.
            ScheduleTask st = new ScheduleTask(t.getId(), t.getName(), (int) minMax[0], t.getPriority(), actorRsc);
            st.durationSlack = (int) Math.max(0, minMax[1] - minMax[0]);
            st.plans = t.getObjectivePlans();
            // The end of the objective's main task is the one compared to its deadline
            st.mainTask = t.isMainTask();
            for (Resource<?> r : t.getConsumes().getResources()) {
                ScheduleResource rsc = new ScheduleResource(r.getId(), r.getName(), ScheduleTimeSlot.convertTimeSlots(r.getDefaultUnavailabilityTimeSlots()));
                // Fixed and movable resources are kept in separate lists and booked separately
                // when the task is placed.
                if (r.isFixed()) {
                    rsc.setFixed(true);
                    st.fixedResources.add(rsc);
                } else {
                    st.moveResources.add(rsc);
                }
            }
            scheduleTasks.add(st);
        }
        // Fill relationships
        for (Task t : allAssignedTasks) {
            // Second pass: every ScheduleTask exists by now, so links to tasks later in the list
            // can be resolved.
            ScheduleTask st = findScheduleTask(t.getId(), scheduleTasks);
            if (t.getPrerequisites() != null && !t.getPrerequisites().isEmpty()) {
                for (Task pt : t.getPrerequisites()) {
                    ScheduleTask pst = findScheduleTask(pt.getId(), scheduleTasks);
                    if (!st.prerequisites.contains(pst)) {
                        st.prerequisites.add(pst);
                    }
                }
            }
            if (t.getPostrequisites() != null && !t.getPostrequisites().isEmpty()) {
                // A postrequisite is stored as the inverse prerequisite on the other task, so both
                // directions end up in prerequisites. The contains checks keep a link declared
                // from both sides from being added twice.
                for (Task pt : t.getPostrequisites()) {
                    ScheduleTask pst = findScheduleTask(pt.getId(), scheduleTasks);
                    if (!pst.prerequisites.contains(st)) {
                        pst.prerequisites.add(st);
                    }
                }
            }
            if (t.getParallelTasks() != null && !t.getParallelTasks().isEmpty()) {
                for (Task pt : t.getParallelTasks()) {
                    ScheduleTask pst = findScheduleTask(pt.getId(), scheduleTasks);
                    if (!st.parallelTasks.contains(pst)) {
                        st.parallelTasks.add(pst);
                    }
                    // setParallelTask receives the supports mode of the link between both
                    // functions. placeParallelTasks reads the BLOCKING mode to make this parallel
                    // task a predecessor of tasks that list this task as a prerequisite.
                    pst.setParallelTask(true, findSupportsMode(t, pt));
                }
            }
        }

        // Fill exclusive tasks: tasks of functions in mutual exclusion are not
        // chosen as insertion points of each other (see FunctionLinkConditions).
        setExclusiveTasks(allAssignedTasks, scheduleTasks);

        // For tasks with no prerequisites: align the earliest start time with the working hours of the group
        // E.g. if an assigned acteur is linked to a group with a working day set to 8h15-17h then the earliestStartTime should be set accordingly
        for (ScheduleTask st : scheduleTasks) {
            if (st.prerequisites.isEmpty()) {
                Task t = allAssignedTasks.stream().filter(ti -> ti.getModel().getId().equals(st.id)).findFirst().get();
                if (st.actor != null && t.getAssignedActor() != null) {
                    List<Group> groups = t.getAssignedActor().getGroups();

                    // Only DATED plans are aligned, and only when the actor belongs to at least
                    // one group.
                    if (!groups.isEmpty() && st.plans != null && st.plans.getPlansType() == Plans.PlansType.DATED) {
                        // force earliestStartTime(Date) to the earliestStartTime(Time) of the groupe
                        LocalDateTime expectedEarliestStart = st.plans.getExpectedEarliestStartDate();

                        if (expectedEarliestStart != null && expectedEarliestStart.toLocalTime().isBefore(groups.get(0).getWorkStartTime())) {
                            // Example: an expected earliest start at 07:00 with a first group
                            // starting work at 08:15 becomes 08:15 on the same day; one at 09:00
                            // is not changed here.
                            st.setEarliestStartTime(expectedEarliestStart.with(groups.get(0).getWorkStartTime()));
                        }
                    }
                }
            }
        }

        return scheduleTasks;
    }

    /**
     * Marks as exclusive all pairs of tasks whose functions are in mutual
     * exclusion according to {@link FunctionLinkConditions#exclusiveFunctions}.
     */
    private static void setExclusiveTasks(List<Task> allAssignedTasks, List<ScheduleTask> scheduleTasks) {
        // Functions are gathered across all tasks and used as a map from function id to the ids of
        // the functions it excludes; tasks without a function take no part.
        List<Function> functions = allAssignedTasks.stream().map(Task::getFunction).filter(Objects::nonNull).toList();
        Map<String, Set<String>> exclusiveFunctions = FunctionLinkConditions.exclusiveFunctions(functions);
        for (Task t : allAssignedTasks) {
            Set<String> exclusiveFunctionIds = t.getFunction() != null ? exclusiveFunctions.get(t.getFunction().getId()) : null;
            if (exclusiveFunctionIds == null) {
                continue;
            }
            ScheduleTask st = findScheduleTask(t.getId(), scheduleTasks);
            for (Task other : allAssignedTasks) {
                // Every task whose function is excluded is recorded by task id;
                // findScheduleTasksToStart skips these ids as anchors.
                if (other.getFunction() != null && exclusiveFunctionIds.contains(other.getFunction().getId())) {
                    st.exclusiveTaskIds.add(other.getId());
                }
            }
        }
    }

    /**
     * Returns the 'supports' mode configured on the link between both tasks
     * functions: {@link ScheduleTask.Mode#BLOCKING} when the 'mode' property
     * of the link is set to 'Blocking' (only this explicit blocking case
     * blocks the parallel task), {@link ScheduleTask.Mode#NON_BLOCKING}
     * otherwise.
     */
    private static ScheduleTask.Mode findSupportsMode(Task task, Task parallelTask) throws Exception {
        Map<GJaxbEdge, Function> supportsFunctions = task.getFunction().getSupportsFunctions();
        if (supportsFunctions != null) {
            for (Map.Entry<GJaxbEdge, Function> supportsFunction : supportsFunctions.entrySet()) {
                // The first supports link whose target function matches decides, even when its
                // mode property is absent.
                if (supportsFunction.getValue().getId().equals(parallelTask.getFunction().getId())) {
                    GJaxbProperty modeProperty = GenericModelHelper.findProperty("mode", supportsFunction.getKey().getProperty());
                    if (modeProperty != null && "Blocking".equalsIgnoreCase(modeProperty.getValue())) {
                        return ScheduleTask.Mode.BLOCKING;
                    }
                    return ScheduleTask.Mode.NON_BLOCKING;
                }
            }
        }
        return ScheduleTask.Mode.NON_BLOCKING;
    }

    /**
     * Linear search by id that returns the first match, or null when no task has that id.
     */
    private static ScheduleTask findScheduleTask(String id, List<ScheduleTask> scheduleTasks) {
        for (ScheduleTask st : scheduleTasks) {
            if (st.id.equals(id)) {
                return st;
            }
        }
        return null;
    }
}
