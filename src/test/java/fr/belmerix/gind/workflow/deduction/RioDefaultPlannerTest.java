/*
 * Tests RioDefaultPlanner on small TestModel fixtures. workshop builds two people, their team's
 * working hours, the roles and a fixed oven; bakery adds four functions linked by Needs, Implies
 * and Supports, plus the objective bread. The tests check actor, resource and time assignment, two
 * objectives sharing one function, deadline reports, the failure messages when a role has no
 * player, the combination estimate and its cap, findActors, a custom actor ranker, selection modes
 * and unavailability, actors kept off concurrent tasks, and resource quantities. Durations are
 * given in seconds, as the 3600 s check on bake shows.
 */
package fr.belmerix.gind.workflow.deduction;

import static fr.belmerix.gind.workflow.deduction.TestModel.roleRow;
import static fr.belmerix.gind.workflow.deduction.TestModel.table;
import static fr.belmerix.gind.workflow.deduction.TestModel.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.workflow.deduction.campaign.ErrorResult;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.deduction.resources.ActorCandidate;
import fr.belmerix.gind.workflow.deduction.resources.ResourceAssignmentException;
import fr.belmerix.gind.workflow.deduction.resources.SimpleResource;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class RioDefaultPlannerTest {

    /** Alice (expert) and Bob (beginner) bake in a team working 08:00-17:00, with a fixed oven. */
    static TestModel workshop() {
        return workshop("BEGINNER");
    }

    /**
     * bobLevel sets bob's baker level, so a test can make both people experts. bob is also the
     * only watcher, and the oven is the only heater.
     */
    static TestModel workshop(String bobLevel) {
        return new TestModel()
                .node("Person", "alice").node("Person", "bob")
                .node("Group", "team", "work start time", "08:00", "work end time", "17:00")
                .node("Role", "baker").node("Role", "watcher").node("Role", "heater").node("Good", "oven", "fixed", "true")
                .edge("Plays", "alice", "baker", "experience level", "EXPERT")
                .edge("Plays", "bob", "baker", "experience level", bobLevel)
                .edge("Plays", "bob", "watcher", "experience level", "EXPERT")
                .edge("Plays", "oven", "heater", "experience level", "EXPERT")
                .edge("Member_Of", "alice", "team").edge("Member_Of", "bob", "team");
    }

    /** Bake needs prepare, implies clean, and is supported by watch. */
    static TestModel bakery() {
        // bake requires a confirmed baker and one heater, which the tests expect to resolve to
        // alice with the oven. prepare and clean accept either baker, and watch goes to the only
        // watcher, bob.
        return workshop()
                .function("prepare", 1800, "baker", "BEGINNER")
                .function("bake", 3600, "baker", "CONFIRMED", "consumes", table(roleRow("heater", 1)))
                .function("clean", 600, "baker", "BEGINNER")
                .function("watch", 600, "watcher", "BEGINNER")
                .edge("Needs", "bake", "prepare").edge("Implies", "bake", "clean").edge("Supports", "watch", "bake")
                .objective("bread", 1);
    }

    @Test
    void solvePlansTheTasksOfAnObjectiveWithActorsResourcesAndTimes() throws Exception {
        Process process = bakery().solve(null, "bread", "bake");

        Task prepare = task(process, "prepare");
        Task bake = task(process, "bake");
        Task clean = task(process, "clean");
        Task watch = task(process, "watch");
        assertEquals("alice", bake.getAssignedActor().getId());
        assertEquals("oven", bake.getConsumes().getResources().stream().map(Resource::getId).reduce("", String::concat));
        assertFalse(prepare.getExpectedEnd().isAfter(bake.getExpectedStart()));
        assertFalse(clean.getExpectedStart().isBefore(bake.getExpectedEnd()));
        assertEquals("bob", watch.getAssignedActor().getId());
        assertTrue(watch.getExpectedStart().isBefore(bake.getExpectedEnd()) && bake.getExpectedStart().isBefore(watch.getExpectedEnd()));
        for (Task t : process.getTasks()) {
            assertFalse(t.getExpectedStart().isBefore(LocalDateTime.parse(TestModel.START)));
            assertFalse(t.getExpectedStart().toLocalTime().isBefore(LocalTime.of(8, 0)));
        }
        assertEquals(3600, java.time.Duration.between(bake.getExpectedStart(), bake.getExpectedEnd()).getSeconds());
        // walked from the start event to the end event through the sequence flows
        assertEquals(process.getStartEvent().getModel(), process.getSequenceFlows().stream().filter(f -> f.getModel().getTarget() == prepare.getModel()).findFirst().orElseThrow().getModel().getSource());
        JSONArray schedule = new JSONArray(TestModel.property(process, "objective schedule"));
        assertEquals("bread", schedule.getJSONObject(0).getString("objectiveId"));
        assertEquals(clean.getExpectedEnd().toString(), schedule.getJSONObject(0).getString("end"));
        assertNull(TestModel.property(process, "deadline overruns"));
    }

    @Test
    void solvePlansTwoObjectivesReachedThroughTheSameFunction() throws Exception {
        // rolls are planned without dates
        TestModel m = bakery().node("Objective", "rolls").edge("Plans", "manager", "rolls", "priority", "2");
        // Both objectives are reached through bake, so two distinct bake tasks are expected, one
        // per objective.
        Process process = m.solve(null, "bread", "bake", "rolls", "bake");

        List<Task> bakes = TestModel.allTasks(process).stream().filter(t -> t.getName().equals("bake")).toList();
        assertEquals(2, bakes.size());
        assertEquals(Set.of("bread", "rolls"), bakes.stream().map(t -> t.getObjectivePlans().getObjective().getId()).collect(Collectors.toSet()));
        assertNotEquals(bakes.get(0).getId(), bakes.get(1).getId());
        // one oven: the two bakes do not overlap
        assertFalse(bakes.get(0).getExpectedStart().isBefore(bakes.get(1).getExpectedEnd()) && bakes.get(1).getExpectedStart().isBefore(bakes.get(0).getExpectedEnd()));
    }

    @Test
    void aDeadlineNotMetIsReported() throws Exception {
        TestModel m = bakery();
        // The latest end date of bread is moved to 09:00. prepare, bake and clean take at least
        // 1800 + 3600 + 600 s from the 08:00 work start, so exactly one overrun must be reported.
        m.model.getEdge().stream().filter(e -> e.getId().equals("Plans_manager_bread")).findFirst().orElseThrow().getProperty()
                .stream().filter(p -> p.getName().equals("expected latest end date")).findFirst().orElseThrow().setValue("2027-01-04T09:00:00");
        Process process = m.solve(null, "bread", "bake");

        JSONArray overruns = new JSONArray(TestModel.property(process, "deadline overruns"));
        assertEquals(1, overruns.length());
        assertTrue(overruns.getString(0).startsWith("Objective 'bread' finishes"));
    }

    @Test
    void noActorOrNoResourceForARoleFailsWithItsReason() throws Exception {
        // No one plays pilot. The planner must throw ResourceAssignmentException naming the task
        // and also record an ErrorResult mentioning it among the model's results.
        TestModel noActor = workshop().node("Role", "pilot").function("fly", 600, "pilot", "BEGINNER").objective("trip", 1);
        Exception e = assertThrows(ResourceAssignmentException.class, () -> noActor.solve(null, "trip", "fly"));
        assertTrue(e.getMessage().contains("Impossible to find actors for this task: fly"), e.getMessage());
        assertTrue(noActor.results.stream().anyMatch(r -> r instanceof ErrorResult error
                && error.getReport().getError().getErrorMessage().contains("fly")));

        // The actor exists here (a baker), but nothing plays crane, so the failure names the
        // resource type instead.
        TestModel noResource = workshop().node("Role", "crane").function("lift", 600, "baker", "BEGINNER", "consumes", table(roleRow("crane", 1))).objective("move", 1);
        e = assertThrows(ResourceAssignmentException.class, () -> noResource.solve(null, "move", "lift"));
        assertTrue(e.getMessage().contains("Impossible to find resource of type 'crane' for this task: lift"), e.getMessage());
    }

    @Test
    void estimateMaxCombinationsIsCappedByTheNumberOfCombinations() throws Exception {
        TestModel m = bakery();
        Plans plans = m.plans("bread");
        // prepare: alice or bob, bake: alice with the oven, clean: alice or bob, watch: bob
        assertEquals(4, m.planner().estimateMaxCombinationsForMainFunction(m.function("bake"), plans, new Priority(1), null));
        m.combinations = 3;
        assertEquals(3, m.planner().estimateMaxCombinationsForMainFunction(m.function("bake"), plans, new Priority(1), null));
    }

    @Test
    void findActorsGivesTheActorsOfTheTasksOfABloc() throws Exception {
        Process process = bakery().solve(null, "bread", "bake");
        GJaxbGenericModel bloc = new GJaxbGenericModel();
        bloc.getNode().add(task(process, "bake").getModel());
        bloc.getNode().add(task(process, "watch").getModel());
        bloc.getNode().add(process.getStartEvent().getModel());

        // The start event in the bloc contributes no actor. The actors come back in the order of
        // the bloc's tasks.
        assertEquals(List.of("alice", "bob"), RioDefaultPlanner.findActors(bloc).stream().map(GJaxbNode::getId).toList());
    }

    @Test
    void anActorCandidateRankerOrdersTheActorsTriedFirst() throws Exception {
        // two experts: the first combination found is kept
        TestModel m = workshop("EXPERT").function("prepare", 600, "baker", "BEGINNER").objective("dough", 1);
        // With two expert bakers, alice is kept by default.
        assertEquals("alice", task(m.solve(null, "dough", "prepare"), "prepare").getAssignedActor().getId());

        RioDefaultPlanner planner = m.planner();
        // This ranker sorts the candidates by name in reverse, so bob is tried first and kept.
        planner.setActorCandidateRanker((function, objective, candidates, configuration) -> candidates.stream()
                .map(ActorCandidate::getActor).sorted(Comparator.comparing(SimpleResource::getName).reversed()).toList());
        assertEquals("bob", task(m.solve(planner, null, "dough", "prepare"), "prepare").getAssignedActor().getId());
    }

    @Test
    void actorsSelectionModesAndAvailabilityChooseTheActors() throws Exception {
        TestModel m = workshop().edge("Plays", "team", "baker", "experience level", "EXPERT")
                .function("prepare", 600, "baker", "BEGINNER").objective("dough", 1);
        m.mode = AbstractDeductionStrategy.ACTORS_SELECTION_MODE.ONLY_GROUP;
        // In ONLY_GROUP mode the team itself, which plays baker, is assigned instead of a person.
        assertEquals("team", task(m.solve(null, "dough", "prepare"), "prepare").getAssignedActor().getId());

        m = workshop().function("prepare", 600, "baker", "BEGINNER").objective("dough", 1);
        m.model.getNode().stream().filter(n -> n.getId().equals("alice")).findFirst().orElseThrow().getProperty()
                .add(property("unavailability", "[{\"start\":\"2027-01-04T00:00:00\",\"end\":\"2027-01-05T00:00:00\",\"name\":\"leave\"}]"));
        // alice is unavailable for the whole day of the plan, so prepare goes to bob.
        assertEquals("bob", task(m.solve(null, "dough", "prepare"), "prepare").getAssignedActor().getId());
    }

    @Test
    void anActorIsNotGivenATaskBesideOneItAlreadyRuns() throws Exception {
        // sniff runs beside smell, which runs with mix beside supervise, which runs beside bake: sniff is assigned before supervise
        TestModel m = workshop().node("Person", "carol").edge("Plays", "carol", "watcher", "experience level", "EXPERT")
                .function("bake", 3600, "baker", "CONFIRMED").function("supervise", 600, "watcher", "BEGINNER")
                .function("smell", 600, "baker", "BEGINNER").function("mix", 600, "baker", "BEGINNER").function("sniff", 600, "watcher", "BEGINNER")
                .edge("Supports", "supervise", "bake").edge("Supports", "smell", "supervise").edge("Supports", "mix", "supervise")
                .edge("Supports", "sniff", "smell").objective("bread", 1);
        Process process = m.solve(null, "bread", "bake");
        assertNotEquals(task(process, "sniff").getAssignedActor().getId(), task(process, "supervise").getAssignedActor().getId());
    }

    @Test
    void resourceSlotsFollowTheQuantityAndThePredefinedInstances() throws Exception {
        // A quantity of 2 heaters must take both fixed ovens.
        TestModel m = workshop().node("Good", "oven2", "fixed", "true").edge("Plays", "oven2", "heater", "experience level", "EXPERT")
                .function("bake", 600, "baker", "BEGINNER", "consumes", table(roleRow("heater", 2))).objective("bread", 1);
        Task bake = task(m.solve(null, "bread", "bake"), "bake");
        assertEquals(Set.of("oven", "oven2"), bake.getConsumes().getResources().stream().map(Resource::getId).collect(Collectors.toSet()));

        // the problem of the objective names the helper to take: bob, although alice comes first
        m = workshop().node("Role", "helper").edge("Plays", "alice", "helper", "experience level", "EXPERT")
                .edge("Plays", "bob", "helper", "experience level", "EXPERT")
                .function("prepare", 600, "baker", "BEGINNER", "consumes", table(roleRow("helper", 1)))
                .objective("dough", 1).node("Actuality", "order", "consumes",
                        table("{\"type\":\"FROM_INSTANCE\",\"fromInstance\":{\"instance\":{\"id\":\"bob\"}}}"))
                .edge("Concerns", "dough", "order");
        Task prepare = task(m.solve(null, "dough", "prepare"), "prepare");
        assertEquals(List.of("bob"), prepare.getConsumes().getResources().stream().map(Resource::getId).toList());
    }

    /**
     * Builds a named property; ReplanningTest also uses it to add unavailability to an actor.
     */
    static GJaxbProperty property(String name, String value) {
        GJaxbProperty p = new GJaxbProperty();
        p.setName(name);
        p.setValue(value);
        return p;
    }
}
