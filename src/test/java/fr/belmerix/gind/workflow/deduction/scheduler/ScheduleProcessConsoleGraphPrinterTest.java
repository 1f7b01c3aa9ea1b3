/*
 * Checks the console graph printer on one small solved schedule. solution() builds three tasks,
 * Knead first and Bake and Clean each requiring it, runs the Scheduler for at most one solution
 * and returns that solution. Each test passes it to one printing method: the JGraphT conversion,
 * the DOT text, or one of two ASCII layouts. Each then compares the result with the expected
 * vertices and edges or with an exact string.
 */
package fr.belmerix.gind.workflow.deduction.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.workflow.deduction.resources.utils.LocalTimeSlot;
import fr.belmerix.gind.workflow.deduction.scheduler.io.ScheduleProcessConsoleGraphPrinter;
import fr.belmerix.gind.workflow.utils.io.SimpleNode;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultEdge;
import org.junit.jupiter.api.Test;

class ScheduleProcessConsoleGraphPrinterTest {

    /** Office hours are set: without them ScheduleProcess reads task.plans (see SchedulerTest). */
    static ScheduleTask task(String name, int seconds, String actorId) {
        ScheduleResource actor = new ScheduleResource(actorId, actorId, null);
        actor.setOfficeBusinessHours(new LocalTimeSlot(LocalTime.of(8, 0), LocalTime.of(17, 0)));
        // The first argument gets a lowercased copy of the name and the second keeps its case. The
        // vertices expected below are capitalised, so the printer labels nodes with the second
        // argument.
        return new ScheduleTask(name.toLowerCase(), name, seconds, 1, actor);
    }

    /** Knead (9:00-10:00) then Bake and Clean, both after Knead, by three actors. */
    static ScheduleProcess solution(String firstName) throws Exception {
        ScheduleTask knead = task(firstName, 3600, "alice");
        // Only Knead gets an earliest start. Bake and Clean have none and take their start from
        // Knead's end, so Bake starts at 10:00.
        knead.setEarliestStartTime(LocalDateTime.of(2025, 1, 6, 9, 0));
        ScheduleTask bake = task("Bake", 1800, "bob");
        ScheduleTask clean = task("Clean", 3600, "carol");
        bake.prerequisites.add(knead);
        clean.prerequisites.add(knead);
        Scheduler scheduler = new Scheduler(new ArrayList<>(List.of(knead, bake, clean)), 1);
        scheduler.scheduleTasks();
        return scheduler.getSolutions().get(0);
    }

    @Test
    void convertToJGraphTLinksTheTasksBetweenStartAndEnd() throws Exception {
        // Start and End are added around the tasks. Knead is the only task without a prerequisite,
        // so Start links to it alone, and End gets both Bake and Clean because neither has a
        // successor.
        Graph<SimpleNode, DefaultEdge> g = ScheduleProcessConsoleGraphPrinter.getInstance().convertToJGraphT(solution("Knead"));
        assertEquals(Set.of("\"Start\"", "\"End\"", "\"Knead\"", "\"Bake\"", "\"Clean\""),
                g.vertexSet().stream().map(SimpleNode::toString).collect(Collectors.toSet()));
        // Vertices print with quotes, so the quotes are stripped from the source->target pairs
        // before comparing.
        assertEquals(Set.of("Start->Knead", "Knead->Bake", "Knead->Clean", "Bake->End", "Clean->End"),
                g.edgeSet().stream().map(e -> g.getEdgeSource(e) + "->" + g.getEdgeTarget(e)).map(e -> e.replace("\"", "")).collect(Collectors.toSet()));
    }

    @Test
    void generateAsciiExportsTheGraphInDot() throws Exception {
        // A two-word name checks that DOT quotes names. Each edge must sit on its own line,
        // indented two spaces and ending with a semicolon.
        String dot = ScheduleProcessConsoleGraphPrinter.getInstance().generateAscii(solution("Knead dough"));
        for (String edge : List.of("\"Start\" -> \"Knead dough\";", "\"Knead dough\" -> \"Bake\";", "\"Knead dough\" -> \"Clean\";", "\"Bake\" -> \"End\";", "\"Clean\" -> \"End\";")) {
            assertTrue(dot.contains("  " + edge + "\n"), edge);
        }
    }

    @Test
    void generateGraphAsciiPutsTheSuccessorsOnTheNextLevel() throws Exception {
        // Each name is padded to ten columns ("Knead" plus five spaces). Bake and Clean, the two
        // successors of Knead, share the second level.
        assertEquals("Knead     \n│││││↓  \nBake      Clean     \n",
                ScheduleProcessConsoleGraphPrinter.generateGraphAscii(solution("Knead")));
    }

    @Test
    void printGraphAlignedJoinsEachLevelWithArrows() throws Exception {
        assertEquals("Knead     \n│  └──→\nBake       → Clean     \n",
                ScheduleProcessConsoleGraphPrinter.printGraphAligned(solution("Knead")));
    }
}
