/*
 * Runs the Scheduler on small hand-built tasks and checks where it places them. Helpers build
 * actors with 8:00-17:00 office hours and optional unavailable slots, and tasks with a duration in
 * seconds and an earliest start. schedule() asks for one solution and indexes its placed tasks by
 * name. The tests cover prerequisites, shared actors and fixed resources, exclusive and parallel
 * tasks, office hours, unavailability, end slack, and the solution count without a limit. The last
 * tests cover conversion from domain tasks and the generated Java declarations.
 */
package fr.belmerix.gind.workflow.deduction.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.workflow.deduction.TestModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.deduction.resources.utils.LocalTimeSlot;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SchedulerTest {

    /** 2025-01-06 is a Monday. */
    static LocalDateTime at(int day, int hour, int minute) {
        // The day is the day of the month in January 2025: day 6 is a Monday, day 10 a Friday and
        // day 13 the next Monday.
        return LocalDateTime.of(2025, 1, day, hour, minute);
    }

    /** Office hours are set: without them ScheduleProcess reads task.plans, which only the planner sets. */
    static ScheduleResource actor(String id, ScheduleTimeSlot... unavailable) {
        // The varargs are copied into an ArrayList so the resource holds a modifiable list rather
        // than the immutable List.of result.
        ScheduleResource actor = new ScheduleResource(id, id, new ArrayList<>(List.of(unavailable)));
        actor.setOfficeBusinessHours(new LocalTimeSlot(LocalTime.of(8, 0), LocalTime.of(17, 0)));
        return actor;
    }

    static ScheduleTask task(String name, int seconds, ScheduleResource actor, LocalDateTime earliest) {
        ScheduleTask task = new ScheduleTask(name, name, seconds, 1, actor);
        // Tasks that follow a prerequisite or a parent are given null here. In the tests below
        // their start comes from the task they depend on.
        task.setEarliestStartTime(earliest);
        return task;
    }

    static Map<String, ScheduleTask> schedule(ScheduleTask... tasks) throws Exception {
        Scheduler scheduler = new Scheduler(new ArrayList<>(List.of(tasks)), 1);
        scheduler.scheduleTasks();
        // Collectors.toMap throws on a duplicate key, so task names must be distinct within one
        // call.
        return scheduler.getSolutions().get(0).getPlacedTasks().stream()
                .collect(Collectors.toMap(t -> t.name, t -> t));
    }

    static List<String> names(List<ScheduleTask> tasks) {
        return tasks.stream().map(t -> t.name).toList();
    }

    @Test
    void prerequisiteStartsWhenItsPredecessorEnds() throws Exception {
        // Knead runs 3600 s from 9:00 to 10:00, so Bake (1800 s) runs 10:00-10:30. Knead has no
        // predecessor and Bake no successor, which makes them the start and end events.
        ScheduleTask knead = task("Knead", 3600, actor("alice"), at(6, 9, 0));
        ScheduleTask bake = task("Bake", 1800, actor("bob"), null);
        bake.prerequisites.add(knead);
        Map<String, ScheduleTask> placed = schedule(knead, bake);
        assertEquals(at(6, 10, 0), placed.get("Bake").startTime);
        assertEquals(at(6, 10, 30), placed.get("Bake").endTime);
        assertEquals(List.of("Knead"), names(placed.get("Bake").getDirectPredecessors()));
        assertTrue(placed.get("Knead").isStartEvent());
        assertTrue(placed.get("Bake").isEndEvent());
    }

    @Test
    void oneActorOrFixedResourceRunsOneTaskAtATime() throws Exception {
        ScheduleResource alice = actor("alice");
        ScheduleTask knead = task("Knead", 3600, alice, at(6, 9, 0));
        // With priority 2, Knead is placed after Shape even though it is listed first. Shape takes
        // alice from 9:00 to 9:30 and Knead starts at 9:30.
        knead.priority = 2;
        Map<String, ScheduleTask> placed = schedule(knead, task("Shape", 1800, alice, at(6, 9, 0)));
        assertEquals(at(6, 9, 0), placed.get("Shape").startTime);
        assertEquals(at(6, 9, 30), placed.get("Knead").startTime);

        ScheduleResource oven = new ScheduleResource("oven", "Oven", null);
        ScheduleTask bake = task("Bake", 3600, actor("bob"), at(6, 9, 0));
        ScheduleTask roast = task("Roast", 1800, actor("carol"), at(6, 9, 0));
        // Different actors and no shared resource, so both tasks start at 9:00.
        assertEquals(at(6, 9, 0), schedule(bake, roast).get("Roast").startTime);
        bake.fixedResources.add(oven);
        roast.fixedResources.add(oven);
        // Once both tasks use the oven, Roast waits for Bake to release it at 10:00.
        assertEquals(at(6, 10, 0), schedule(bake, roast).get("Roast").startTime);
    }

    @Test
    void exclusiveTaskIsNeitherABusySlotNorAnInsertionPoint() throws Exception {
        // Alice is busy 9:00-9:30. Knead, done by bob, runs 8:00-9:00, so Fry could start at 9:00
        // but must wait for alice.
        ScheduleResource alice = actor("alice", new ScheduleTimeSlot(at(6, 9, 0), at(6, 9, 30), "call"));
        ScheduleTask knead = task("Knead", 3600, actor("bob"), at(6, 8, 0));
        ScheduleTask fry = task("Fry", 3600, alice, null);
        fry.prerequisites.add(knead);
        ScheduleTask bake = task("Bake", 1800, alice, at(6, 9, 0));
        bake.exclusiveTaskIds.add("Fry");
        Map<String, ScheduleTask> placed = schedule(knead, fry, bake);
        assertEquals(at(6, 9, 30), placed.get("Fry").startTime);
        // Fry and Bake both start at 9:30 on alice. Fry, named as exclusive in Bake, does not
        // block alice's time for Bake.
        assertEquals(at(6, 9, 30), placed.get("Bake").startTime);
        // not set beside Fry (which would give it Fry's predecessor Knead): a start of its own
        assertTrue(placed.get("Bake").isStartEvent());
        assertTrue(placed.get("Bake").getDirectPredecessors().isEmpty());
    }

    @Test
    void parallelTaskStartsWithItsParentUnlessItsActorIsBusy() throws Exception {
        ScheduleResource alice = actor("alice");
        ScheduleTask knead = task("Knead", 3600, alice, at(6, 9, 0));
        ScheduleTask heat = task("Heat", 1800, actor("bob"), null);
        ScheduleTask sweep = task("Sweep", 1800, alice, null);
        for (ScheduleTask parallel : List.of(heat, sweep)) {
            // Both tasks are parallel to Knead and non-blocking.
            parallel.setParallelTask(true, ScheduleTask.Mode.NON_BLOCKING);
            knead.parallelTasks.add(parallel);
        }
        Map<String, ScheduleTask> placed = schedule(knead, heat, sweep);
        // Heat, done by bob, starts with Knead at 9:00.
        assertEquals(at(6, 9, 0), placed.get("Heat").startTime);
        // Sweep's actor alice runs Knead until 10:00, so Sweep waits until then.
        assertEquals(at(6, 10, 0), placed.get("Sweep").startTime);
    }

    @Test
    void taskEndingAfterOfficeHoursMovesToTheNextWorkingDay() throws Exception {
        ScheduleTask wednesday = schedule(task("Bake", 3600, actor("alice"), at(8, 16, 30))).get("Bake");
        // Wednesday 16:30 plus one hour would end at 17:30, past 17:00, so the task moves to
        // Thursday 8:00-9:00.
        assertEquals(at(9, 8, 0), wednesday.startTime);
        assertEquals(at(9, 9, 0), wednesday.endTime);
        // From Friday 16:30 the next working day is Monday the 13th; the weekend is skipped.
        assertEquals(at(13, 8, 0), schedule(task("Bake", 3600, actor("alice"), at(10, 16, 30))).get("Bake").startTime);
        // carried past midnight, or asked before the office opens
        assertEquals(at(7, 8, 0), schedule(task("Bake", 8 * 3600, actor("alice"), at(6, 16, 30))).get("Bake").startTime);
        assertEquals(at(6, 8, 0), schedule(task("Bake", 3600, actor("alice"), at(6, 6, 0))).get("Bake").startTime);
    }

    @Test
    void aTaskWithoutObjectivePlansIsConvertedScheduledAndDeclared() throws Exception {
        // The only group, team, sets 08:00-17:00 hours, and only alice belongs to it.
        TestModel m = new TestModel().node("Person", "alice").node("Person", "bob").node("Group", "team", "work start time", "08:00", "work end time", "17:00")
                .edge("Member_Of", "alice", "team").function("prepare", 600, null, null);
        Task prepare = new Task("prepare", 1, m.function("prepare"), null, false, null);
        prepare.setAssignedActor(m.uc().findInstanceByIdAndType("alice", Person.class));
        // bob is in no group: no office hours
        Task sweep = new Task("sweep", 1, m.function("prepare"), null, false, null);
        sweep.setAssignedActor(m.uc().findInstanceByIdAndType("bob", Person.class));
        // The converted list keeps the input order, so get(0) is prepare. Alice's office hours
        // come from her group.
        List<ScheduleTask> converted = Scheduler.convertAssignedTaskToScheduleTask(List.of(prepare, sweep));
        assertEquals(LocalTime.of(8, 0), converted.get(0).actor.getOfficeBusinessHours().getStart());
        converted.forEach(t -> t.setEarliestStartTime(at(6, 6, 0)));
        // Asked for 6:00, prepare is moved to 8:00, the opening of alice's group hours.
        assertEquals(at(6, 8, 0), schedule(converted.toArray(new ScheduleTask[0])).get("prepare").startTime);
        // The declaration names its variable "t" plus var_index and ends by adding it to a list
        // named tasks.
        assertTrue(converted.get(0).codeDeclaration().endsWith("tasks.add(t" + converted.get(0).var_index + ");\n"));
    }

    @Test
    void defaultUnavailabilityOfTheActorDelaysTheTask() throws Exception {
        // the later slot first: once moved after the meeting, the slots are all checked again
        ScheduleResource alice = actor("alice", new ScheduleTimeSlot(at(6, 10, 15), at(6, 11, 0), "training"),
                new ScheduleTimeSlot(at(6, 9, 0), at(6, 10, 0), "meeting"));
        // The meeting pushes the start to 10:00. The 10:00-10:30 run then overlaps the training
        // (10:15-11:00), and the recheck moves it to 11:00.
        assertEquals(at(6, 11, 0), schedule(task("Bake", 1800, alice, at(6, 9, 0))).get("Bake").startTime);
        ScheduleResource bob = actor("bob", new ScheduleTimeSlot(at(6, 12, 0), at(6, 16, 45), "delivery"));
        // After the delivery ends at 16:45, only 15 minutes remain before 17:00, too few for one
        // hour, so the task goes to Tuesday 8:00.
        assertEquals(at(7, 8, 0), schedule(task("Bake", 3600, bob, at(6, 12, 0))).get("Bake").startTime);
    }

    @Test
    void latestEndShiftAddsTheSlackOfTheLongestPrerequisiteChain() throws Exception {
        ScheduleTask knead = task("Knead", 600, actor("alice"), at(6, 9, 0));
        knead.durationSlack = 600;
        ScheduleTask shape = task("Shape", 600, actor("alice"), null);
        shape.durationSlack = 300;
        shape.prerequisites.add(knead);
        ScheduleTask heat = task("Heat", 600, actor("bob"), at(6, 9, 0));
        heat.durationSlack = 700;
        ScheduleTask bake = task("Bake", 600, actor("carol"), null);
        bake.durationSlack = 60;
        bake.prerequisites.addAll(List.of(shape, heat));
        Map<String, ScheduleTask> placed = schedule(knead, shape, heat, bake);
        // 900 is Knead's slack of 600 plus Shape's own 300.
        assertEquals(900, placed.get("Shape").latestEndShiftSeconds());
        // 960 is the longer chain's 900 (Heat's chain gives only 700) plus Bake's own 60.
        assertEquals(960, placed.get("Bake").latestEndShiftSeconds());
    }

    @Test
    void withoutLimitEachOrderOfEqualPriorityTasksGivesASolution() throws Exception {
        ScheduleResource alice = actor("alice");
        List<ScheduleTask> tasks = List.of(task("Knead", 3600, alice, at(6, 9, 0)), task("Shape", 1800, alice, at(6, 9, 0)));
        // With a null limit, each order of the two equal-priority tasks on alice yields its own
        // solution. The placed order differs between the two solutions.
        Scheduler scheduler = new Scheduler(tasks, null);
        scheduler.scheduleTasks();
        assertEquals(List.of(List.of("Knead", "Shape"), List.of("Shape", "Knead")),
                scheduler.getSolutions().stream().map(s -> names(s.getPlacedTasks())).toList());
    }

    @Test
    void codeDeclarationWritesTheTaskAndItsDependencies() throws Exception {
        ScheduleTask knead = task("Knead", 600, actor("alice"), null);
        ScheduleTask heat = task("Heat", 600, actor("bob"), null);
        // Unlike the helper, this task has an id ("b1") distinct from its name. Its third and
        // fourth arguments (1800 and 2) are written back verbatim into the declaration.
        ScheduleTask bake = new ScheduleTask("b1", "Bake", 1800, 2, new ScheduleResource("carol", "Carol", null));
        bake.prerequisites.add(knead);
        bake.parallelTasks.add(heat);
        bake.fixedResources.add(new ScheduleResource("oven", "Oven", null));
        String t = "t" + bake.var_index;
        // The declaration holds the constructor, the fixed resources and the tasks.add call.
        // Prerequisites and parallel tasks go into codeDependencyDeclaration instead.
        assertEquals("ScheduleTask " + t + " = new ScheduleTask(\"b1\", \"Bake\", 1800, 2, "
                + "new ScheduleResource(\"carol\", \"Carol\", null));\n"
                + t + ".fixedResources.add(new ScheduleResource(\"oven\", \"Oven\", null));\ntasks.add(" + t + ");\n", bake.codeDeclaration());
        // A parallel link is written in both directions: Bake to Heat, then Heat to Bake.
        assertEquals(t + ".prerequisites.add(t" + knead.var_index + ");\n"
                + t + ".parallelTasks.add(t" + heat.var_index + ");\n"
                + "t" + heat.var_index + ".parallelTasks.add(" + t + ");\n", bake.codeDependencyDeclaration());
    }

}
