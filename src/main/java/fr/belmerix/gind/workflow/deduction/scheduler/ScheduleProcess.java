/*
 * Holds the state of a schedule being built: tasks still to place, tasks already placed, and
 * per-resource lists of busy time slots for actors, fixed resources and move resources. A
 * resource's list is created on first lookup from its default unavailability. Reservations are
 * appended to it by the update methods after an overlap check. The search methods read those lists
 * to test a start time or to slide a task to its first free, business-hours slot. clone gives an
 * independent copy of the slots and tasks, with task links rewired to the copies.
 */
package fr.belmerix.gind.workflow.deduction.scheduler;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Group;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Assigned_To;
import fr.belmerix.gind.workflow.deduction.resources.utils.LocalTimeSlot;
import fr.belmerix.gind.workflow.deduction.scheduler.io.ScheduleProcessConsoleGraphPrinter;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ScheduleProcess {
    List<ScheduleTask> remainingTasks = new ArrayList<>();
    List<ScheduleTask> placedTasks = new ArrayList<>();
    /**
     * Each list mixes a resource's default unavailability with every slot reserved later; the maps
     * are synchronized, but the lists inside them are plain ArrayLists.
     */
    Map<ScheduleResource, List<ScheduleTimeSlot>> actorUnAvailability = Collections.synchronizedMap(new HashMap<>());
    Map<ScheduleResource, List<ScheduleTimeSlot>> fixedResourcesUnAvailability = Collections.synchronizedMap(new HashMap<>());
    Map<ScheduleResource, List<ScheduleTimeSlot>> moveResourcesUnAvailability = Collections.synchronizedMap(new HashMap<>());

    public List<ScheduleTask> getStartEvents() {
        return placedTasks.stream().filter(t -> t.isStartEvent).collect(Collectors.toList());
    }

    /**
     * Returns the live list, so callers' changes apply to this schedule.
     */
    public List<ScheduleTask> getPlacedTasks() {
        return placedTasks;
    }

    @Override
    public ScheduleProcess clone() {
        ScheduleProcess clone = new ScheduleProcess();
        for (final Map.Entry<ScheduleResource, List<ScheduleTimeSlot>> entry : actorUnAvailability.entrySet()) {
            clone.actorUnAvailability.put(entry.getKey(), new ArrayList<>());
            for (ScheduleTimeSlot ts : entry.getValue()) {
                clone.actorUnAvailability.get(entry.getKey()).add(ts.copy());
            }
        }

        for (final Map.Entry<ScheduleResource, List<ScheduleTimeSlot>> entry : fixedResourcesUnAvailability.entrySet()) {
            clone.fixedResourcesUnAvailability.put(entry.getKey(), new ArrayList<>());
            for (ScheduleTimeSlot ts : entry.getValue()) {
                clone.fixedResourcesUnAvailability.get(entry.getKey()).add(ts.copy());
            }
        }

        for (final Map.Entry<ScheduleResource, List<ScheduleTimeSlot>> entry : moveResourcesUnAvailability.entrySet()) {
            clone.moveResourcesUnAvailability.put(entry.getKey(), new ArrayList<>());
            for (ScheduleTimeSlot ts : entry.getValue()) {
                clone.moveResourcesUnAvailability.get(entry.getKey()).add(ts.copy());
            }
        }

        // Remaining and placed tasks are merged so that a link from one list to a task in the
        // other still finds its copy.
        List<ScheduleTask> allTasks = new ArrayList<>();
        allTasks.addAll(remainingTasks);
        allTasks.addAll(placedTasks);
        Map<String, ScheduleTask> allTasksCopied = new HashMap<>();
        for (ScheduleTask task : allTasks) {
            ScheduleTask copy = task.copy();
            // Les successeurs seront reconstruits
            copy.parallelTasks.clear();
            copy.prerequisites.clear();
            copy.directSuccessors.clear();
            copy.directPredecessors.clear();
            allTasksCopied.put(task.id, copy);
        }

        for (ScheduleTask task : allTasks) {
            // Copie l'inter relation entre toutes les taches
            ScheduleTask taskCopied = allTasksCopied.get(task.id);
            for (ScheduleTask preTask : task.prerequisites) {
                ScheduleTask preTaskCopied = allTasksCopied.get(preTask.id);
                // A link to a task in neither list has no copy and is dropped rather than kept as
                // a reference to the original.
                if (preTaskCopied != null) {
                    taskCopied.prerequisites.add(preTaskCopied);
                }
            }
            for (ScheduleTask paraTask : task.parallelTasks) {
                ScheduleTask paraTaskCopied = allTasksCopied.get(paraTask.id);
                if (paraTaskCopied != null) {
                    taskCopied.parallelTasks.add(paraTaskCopied);
                }
            }
            for (ScheduleTask sucessorTask : task.directSuccessors) {
                ScheduleTask sucessorTaskCopied = allTasksCopied.get(sucessorTask.id);
                if (sucessorTaskCopied != null) {
                    taskCopied.directSuccessors.add(sucessorTaskCopied);
                }
            }
            for (ScheduleTask predecessorTask : task.directPredecessors) {
                ScheduleTask predecessorTaskCopied = allTasksCopied.get(predecessorTask.id);
                if (predecessorTaskCopied != null) {
                    taskCopied.directPredecessors.add(predecessorTaskCopied);
                }
            }
        }

        // Both lists keep their original order; tasks sharing an id map to the same copy.
        for (ScheduleTask task : remainingTasks) {
            clone.remainingTasks.add(allTasksCopied.get(task.id));
        }

        for (ScheduleTask task : placedTasks) {
            clone.placedTasks.add(allTasksCopied.get(task.id));
        }

        return clone;
    }

    /**
     * On first lookup a new list seeded with the resource's defaults is stored and returned.
     * Callers add to that stored list, and even a read-only check stores an entry.
     */
    List<ScheduleTimeSlot> findActorAvailability(ScheduleResource actor) {
        List<ScheduleTimeSlot> unAvailability = actorUnAvailability.get(actor);
        if (unAvailability == null) {
            actorUnAvailability.put(actor, new ArrayList<>(actor.getDefaultUnavailabilityTimeSlots()));
            unAvailability = actorUnAvailability.get(actor);
        }
        return unAvailability;
    }

    List<ScheduleTimeSlot> findFixedResourcesUnAvailability(ScheduleResource fixedResource) {
        List<ScheduleTimeSlot> unAvailability = fixedResourcesUnAvailability.get(fixedResource);
        if (unAvailability == null) {
            fixedResourcesUnAvailability.put(fixedResource, new ArrayList<>(fixedResource.getDefaultUnavailabilityTimeSlots()));
            unAvailability = fixedResourcesUnAvailability.get(fixedResource);
        }
        return unAvailability;
    }

    List<ScheduleTimeSlot> findMoveResourcesUnAvailability(ScheduleResource moveResource) {
        List<ScheduleTimeSlot> unAvailability = moveResourcesUnAvailability.get(moveResource);
        if (unAvailability == null) {
            moveResourcesUnAvailability.put(moveResource, new ArrayList<>(moveResource.getDefaultUnavailabilityTimeSlots()));
            unAvailability = moveResourcesUnAvailability.get(moveResource);
        }
        return unAvailability;
    }

    /**
     * A reservation overlapping an existing slot is refused unless areExclusive accepts the pair.
     * On refusal nothing is added, so the list is unchanged.
     */
    synchronized public void updateActorAvailability(ScheduleResource actor, ScheduleTimeSlot reservedSlot) throws Exception {
        List<ScheduleTimeSlot> unAvailability = findActorAvailability(actor);
        for (ScheduleTimeSlot slot : unAvailability) {
            if (slot.overlapsWith(reservedSlot)) {
                if (!areExclusive(slot, reservedSlot)) {
                    throw new Exception("Slot already reserved !!!");
                }
            }
        }
        unAvailability.add(reservedSlot);
    }

    /**
     * Resources are reserved one at a time; if one fails, the resources before it in the list keep
     * the reservation.
     */
    synchronized public void updateFixedResourcesAvailability(List<ScheduleResource> fixedResources, ScheduleTimeSlot timeSlot) throws Exception {
        for (ScheduleResource fixedResource : fixedResources) {
            updateFixedResourceAvailability(fixedResource, timeSlot);
        }
    }

    synchronized public void updateFixedResourceAvailability(ScheduleResource fixedResource, ScheduleTimeSlot reservedSlot) throws Exception {
        List<ScheduleTimeSlot> unAvailability = findFixedResourcesUnAvailability(fixedResource);
        for (ScheduleTimeSlot slot : unAvailability) {
            if (slot.overlapsWith(reservedSlot)) {
                if (!areExclusive(slot, reservedSlot)) {
                    throw new Exception("Slot alreday reserved !!!");
                }
            }
        }
        unAvailability.add(reservedSlot);
    }

    synchronized public void updateMoveResourcesAvailability(List<ScheduleResource> moveResources, ScheduleTimeSlot timeSlot) throws Exception {
        for (ScheduleResource moveResource : moveResources) {
            updateMoveResourceAvailability(moveResource, timeSlot);
        }
    }

    synchronized public void updateMoveResourceAvailability(ScheduleResource moveResource, ScheduleTimeSlot reservedSlot) throws Exception {
        List<ScheduleTimeSlot> unAvailability = findMoveResourcesUnAvailability(moveResource);
        for (ScheduleTimeSlot slot : unAvailability) {
            if (slot.overlapsWith(reservedSlot)) {
                if (!areExclusive(slot, reservedSlot)) {
                    throw new Exception("Slot alreday reserved !!!");
                }
            }
        }
        unAvailability.add(reservedSlot);
    }

    /**
     * True only when both slots carry a task and the second slot's task lists the first slot's
     * task id. Callers pass the existing slot first and the new one second, so the new task's list
     * decides. Default slots without a task always block.
     */
    private static boolean areExclusive(ScheduleTimeSlot reservedSlot, ScheduleTimeSlot slot) {
        return (reservedSlot.task != null) && (slot.task != null) && slot.task.exclusiveTaskIds.contains(reservedSlot.task.id);
    }

    /**
     * Tests the exact interval from start to start plus duration seconds against the actor's,
     * fixed and move resources' busy slots. Business hours are not applied here, and no slot is
     * reserved.
     */
    public boolean allResourcesOfTheTaskAreAvailable(ScheduleTask task, LocalDateTime start) {
        LocalDateTime end = start.plusSeconds(task.duration);
        ScheduleTimeSlot availabilitySLot = new ScheduleTimeSlot(start, end, task);
        List<ScheduleTimeSlot> unavailabilityRscs = new ArrayList<>();
        unavailabilityRscs.addAll(findActorAvailability(task.actor));
        for (ScheduleResource fixedResource : task.fixedResources) {
            unavailabilityRscs.addAll(findFixedResourcesUnAvailability(fixedResource));
        }
        for (ScheduleResource moveResource : task.moveResources) {
            unavailabilityRscs.addAll(findMoveResourcesUnAvailability(moveResource));
        }
        for (ScheduleTimeSlot unavailabilitySlot : unavailabilityRscs) {
            if (unavailabilitySlot.overlapsWith(availabilitySLot)) {
                if (!areExclusive(unavailabilitySlot, availabilitySLot)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Finds the earliest slot at or after start where the task fits. For example, with hours
     * 08:00–17:00, duration 3600 and a start of 09:00, a busy slot from 08:30 to 10:00 moves the
     * task to 10:00–11:00. The slot is re-clamped to business hours after each move. Nothing is
     * reserved.
     */
    public ScheduleTimeSlot findTimeSlotWhereAllResourcesOfAreAvailable(ScheduleTask task, LocalDateTime start) throws Exception {
        LocalDateTime end = start.plusSeconds(task.duration);
        ScheduleTimeSlot currentSLot = new ScheduleTimeSlot(start, end, task);
        currentSLot = adjustWithBusinessHours(task, currentSLot);

        List<ScheduleTimeSlot> unavailabilityRscs = new ArrayList<>();
        unavailabilityRscs.addAll(findActorAvailability(task.actor));
        for (ScheduleResource fixedResource : task.fixedResources) {
            unavailabilityRscs.addAll(findFixedResourcesUnAvailability(fixedResource));
        }
        for (ScheduleResource moveResource : task.moveResources) {
            unavailabilityRscs.addAll(findMoveResourcesUnAvailability(moveResource));
        }
        boolean found = false;
        boolean change = false;
        while (!found) {
            change = false;
            // After each move the scan restarts from the first busy slot, because the new position
            // may now overlap one already passed. The loop ends after a full pass with no
            // conflict.
            for (ScheduleTimeSlot unavailabilitySlot : unavailabilityRscs) {
                if (unavailabilitySlot.overlapsWith(currentSLot)) {
                    if (!areExclusive(unavailabilitySlot, currentSLot)) {
                        currentSLot.start = unavailabilitySlot.end;
                        currentSLot.end = currentSLot.start.plusSeconds(task.duration);
                        currentSLot = adjustWithBusinessHours(task, currentSLot);
                        change = true;
                        break;
                    }
                }
            }

            if (!change) {
                found = true;
            }
        }

        return currentSLot;
    }

    /**
     * Clamps the slot to the office hours and changes the passed slot in place. With hours
     * 08:00–17:00 and a 2 h task, a 06:00 start becomes 08:00–10:00 the same day. A 16:00 start
     * would end at 18:00, so it moves to 08:00–10:00 on the next working day. Without office hours
     * the slot is returned as is.
     */
    private ScheduleTimeSlot adjustWithBusinessHours(ScheduleTask task, ScheduleTimeSlot currentSLot) throws Exception {
        LocalTimeSlot officeBusinessHours = findOfficeBusinessHours(task);

        // Selon ce créneau horaire acceptable est-il dans le créneau professionnel autorisé pour l'acteur
        if (officeBusinessHours != null) {
            LocalTime workStartTime = officeBusinessHours.getStart();
            LocalTime workEndTime = officeBusinessHours.getEnd();
            if ((currentSLot.start.toLocalTime()).isBefore(workStartTime)) {
                // Si la tache commence avant les horaires de travail, elle est repoussée au début des horaires du jour
                currentSLot.start = currentSLot.start.with(workStartTime);
                currentSLot.end = currentSLot.start.plusSeconds(task.duration);
            }
            // The end is compared with the work end on the start's date, so a slot running past
            // midnight is also pushed.
            if (currentSLot.end.isAfter(currentSLot.start.with(workEndTime))) {
                // Si la tache se termine apres la fin des horaires de travail du jour, le travail sera repoussée au lendemain
                currentSLot.start = getNextWorkingDayAt8AM(currentSLot.start, workStartTime);
                currentSLot.end = currentSLot.start.plusSeconds(task.duration);
            }
        }
        return currentSLot;
    }

    /**
     * The actor's own hours win; otherwise a Group assigned through the task's objectives supplies
     * its work start and end. A null result means no hours constraint.
     */
    private LocalTimeSlot findOfficeBusinessHours(ScheduleTask task) throws Exception {
        LocalTimeSlot officeBusinessHours = null;
        if (task.getActor() != null) {
            officeBusinessHours = task.getActor().getOfficeBusinessHours();
        }
        if (officeBusinessHours == null && task.plans != null) {
            Assigned_To assign = task.plans.getObjectivesManager().getAssignedTo();
            if (assign != null) {
                Resource<?> rsc = assign.getTarget();
                if ((rsc != null) && rsc instanceof Group group) {
                    officeBusinessHours = new LocalTimeSlot(group.getWorkStartTime(), group.getWorkEndTime());
                }
            }
        }
        return officeBusinessHours;
    }

    /**
     * Moves to the next day at newStartTime and skips only Saturday and Sunday. For example,
     * Friday 16:00 with 08:00 gives Saturday 08:00, then Monday 08:00.
     */
    public static LocalDateTime getNextWorkingDayAt8AM(LocalDateTime dateTime, LocalTime newStartTime) {
        // Increment the date by one day
        dateTime = dateTime.plus(1, ChronoUnit.DAYS).with(newStartTime);

        // Check if the new date falls on Saturday or Sunday
        if (dateTime.getDayOfWeek() == DayOfWeek.SATURDAY) {
            // If it's Saturday, add two days to get to Monday
            dateTime = dateTime.plus(2, ChronoUnit.DAYS);
        } else if (dateTime.getDayOfWeek() == DayOfWeek.SUNDAY) {
            // If it's Sunday, add one day to get to Monday
            dateTime = dateTime.plus(1, ChronoUnit.DAYS);
        }

        // Return the new date
        return dateTime;
    }

    /**
     * Renders the schedule as an ASCII graph through the shared printer instance.
     */
    public String toString() {
        return ScheduleProcessConsoleGraphPrinter.getInstance().generateAscii(this);
    }

}
