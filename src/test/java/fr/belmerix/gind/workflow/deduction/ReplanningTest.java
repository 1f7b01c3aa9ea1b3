/*
 * Checks replanning. FromWhatWasDone supplies past tasks, and the planner must keep their times
 * and leave out failed actors. The WaitTasks forecaster stretches a wait task until its condition
 * is forecast true, and ProjectedWaits.project is checked directly. Moves and waits get inserted,
 * and duration indicators are set. Both FromWhatWasDone and the forecaster are static settings
 * shared by every solve, so forget clears them after each test to keep one test's history or
 * forecaster out of the next.
 */
package fr.belmerix.gind.workflow.deduction;

import static fr.belmerix.gind.workflow.deduction.TestModel.roleRow;
import static fr.belmerix.gind.workflow.deduction.TestModel.table;
import static fr.belmerix.gind.workflow.deduction.TestModel.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.WaitTasks;
import fr.belmerix.gind.workflow.deduction.scheduler.ProjectedWaits;
import fr.belmerix.gind.workflow.deduction.scheduler.ScheduleProcess;
import fr.belmerix.gind.workflow.deduction.scheduler.ScheduleTask;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Planning again from what was done, projected waits, inserted moves and waits, and indicators.
 */
class ReplanningTest {

    @AfterEach
    void forget() {
        // Without this reset, a history or forecaster set by one test would still apply to later
        // solves in the same JVM.
        FromWhatWasDone.setCurrent(null);
        WaitTasks.setConditionForecaster(null);
    }

    @Test
    void aDoneTaskKeepsItsPastAndAnActorWhoFailedIsLeftOut() throws Exception {
        TestModel m = RioDefaultPlannerTest.workshop()
                .function("fetch", 1800, "baker", "BEGINNER").function("prepare", 600, "baker", "BEGINNER")
                .edge("Needs", "prepare", "fetch").objective("dough", 1);
        assertEquals("alice", task(m.solve(null, "dough", "prepare"), "prepare").getAssignedActor().getId());

        FromWhatWasDone.setCurrent(List.of(
                new FromWhatWasDone.PastTask("fetch", "fetch_1", true, "2027-01-04T07:00:00", "2027-01-04T07:30:00", List.of("bob"), List.of()),
                new FromWhatWasDone.PastTask("prepare", "prepare_1", false, null, null, List.of("alice"), List.of("alice"))));
        Process process = m.solve(null, "dough", "prepare");

        Task fetch = task(process, "fetch");
        assertEquals(LocalDateTime.parse("2027-01-04T07:00:00"), fetch.getExpectedStart());
        assertEquals(LocalDateTime.parse("2027-01-04T07:30:00"), fetch.getExpectedEnd());
        assertEquals("true", fetch.getProperty("done"));
        assertEquals(0f, fetch.getDuration().getPrecise());
        assertEquals("bob", task(process, "prepare").getAssignedActor().getId());
    }

    @Test
    void aWaitLastsUntilTheForecastOfItsConditionBecomesTrue() throws Exception {
        TestModel m = RioDefaultPlannerTest.workshop()
                .function("rise", 600, null, null, "Wait Condition", "dough risen").function("bake", 900, "baker", "BEGINNER")
                .edge("Needs", "bake", "rise").objective("bread", 1);
        List<String> asked = new ArrayList<>();
        WaitTasks.setConditionForecaster((collaboration, knowledgeSpace, condition, wait, next) -> {
            asked.add(condition + " before " + name(next));
            return new WaitTasks.ConditionForecast(new TreeMap<>(java.util.Map.of(LocalDateTime.parse("2027-01-04T10:00:00"), true)), null);
        });

        Process process = m.solve(null, "bread", "bake");

        Task rise = task(process, "rise");
        assertEquals(LocalDateTime.parse("2027-01-04T08:00:00"), rise.getExpectedStart());
        assertEquals(LocalDateTime.parse("2027-01-04T10:00:00"), rise.getExpectedEnd());
        assertFalse(task(process, "bake").getExpectedStart().isBefore(rise.getExpectedEnd()));
        assertEquals("dough risen before bake", asked.get(0));
    }

    @Test
    void aWaitProjectedAgainReturnsToItsBoundsWhenTheForecastNoLongerLengthensIt() throws Exception {
        TestModel m = new TestModel().function("rise", 600, null, null, "Wait Condition", "dough risen");
        Task rise = new Task("rise", 1, m.function("rise"), null, false, null);
        ScheduleProcess solution = new ScheduleProcess();
        solution.getPlacedTasks().add(new ScheduleTask(rise.getId(), "rise", 600, 1, null));
        LocalDateTime start = LocalDateTime.parse(TestModel.START);
        // The forecast dates are offsets from this start, placed on the scheduled rise so that
        // project can measure the wait from it.
        solution.getPlacedTasks().get(0).setStartTime(start);
        // true from the given date, or false up to the given horizon
        for (boolean trueFrom : List.of(true, false)) {
            for (int minutes : List.of(120, 5)) {
                LocalDateTime date = start.plusMinutes(minutes);
                WaitTasks.setConditionForecaster((collaboration, knowledgeSpace, condition, wait, next) -> trueFrom
                        ? new WaitTasks.ConditionForecast(new TreeMap<>(java.util.Map.of(date, true)), null)
                        : new WaitTasks.ConditionForecast(new TreeMap<>(java.util.Map.of(start, false)), date));
                // project must report true on each of the four runs.
                assertTrue(ProjectedWaits.project(List.of(rise), solution, "test", "test"));
                assertEquals(minutes == 120 ? 7200f : 600f, trueFrom ? rise.getDuration().getPrecise() : rise.getDuration().getRanges().get(0).getMin());
            }
        }
    }

    @Test
    void movesAndWaitsAreInsertedWhenActivatedAndIndicatorsSet() throws Exception {
        TestModel m = RioDefaultPlannerTest.workshop()
                .node("Role", "worktop").node("Good", "table", "fixed", "true").edge("Plays", "table", "worktop", "experience level", "EXPERT")
                .function("Move", 600, "baker", "BEGINNER")
                .function("prepare", 1800, "baker", "BEGINNER", "consumes", table(roleRow("worktop", 1)))
                .function("bake", 3600, "baker", "CONFIRMED", "consumes", table(roleRow("heater", 1)))
                .edge("Needs", "bake", "prepare").objective("bread", 1);
        m.model.getNode().stream().filter(n -> n.getId().equals("alice")).findFirst().orElseThrow().getProperty()
                .add(RioDefaultPlannerTest.property("unavailability", "[{\"start\":\"2027-01-04T08:30:00\",\"end\":\"2027-01-04T10:00:00\",\"name\":\"meeting\"}]"));
        m.moves = true;
        m.waits = true;

        Process process = m.solve(null, "bread", "bake");

        Task prepare = task(process, "prepare");
        Task move = next(process, prepare);
        Task wait = next(process, move);
        assertEquals("Move", move.getName());
        assertEquals("alice", move.getAssignedActor().getId());
        assertEquals(prepare.getExpectedEnd(), move.getExpectedStart());
        assertEquals(move.getExpectedEnd(), wait.getExpectedStart());
        assertEquals(task(process, "bake"), next(process, wait));
        assertEquals(LocalDateTime.parse("2027-01-04T10:00:00"), wait.getExpectedEnd());
        // the duration of the process: from the start of prepare to the end of bake
        assertEquals(String.valueOf(Duration.between(prepare.getExpectedStart(), task(process, "bake").getExpectedEnd()).getSeconds()),
                TestModel.property(process, "durationIndicator"));
        assertEquals("3600", task(process, "bake").getProperty("durationIndicator"));
    }

    /**
     * Follows the first sequence flow whose source is the task's node, comparing nodes by
     * identity. The target is looked up among all tasks, nested ones included, and an
     * AssertionError is thrown when no flow leaves the task.
     */
    private static Task next(Process process, Task task) {
        for (Sequence_Flow flow : process.getSequenceFlows()) {
            if (flow.getModel().getSource() == task.getModel()) {
                return TestModel.allTasks(process).stream().filter(t -> t.getModel() == flow.getModel().getTarget()).findFirst().orElseThrow();
            }
        }
        throw new AssertionError("nothing after " + task.getName());
    }

    /**
     * Returns null for a missing node, so a wait with no next task records "null". A node without
     * a "name" property throws.
     */
    private static String name(GJaxbNode node) {
        return node == null ? null : node.getProperty().stream().filter(p -> p.getName().equals("name")).findFirst().orElseThrow().getValue();
    }
}
