/*
 * Checks that planning a bread objective met by "bake" also plans enough "knead" runs to fill the
 * dough stock that bake draws from. The number of runs follows the objective's demand minus the
 * starting stock level. Each model is built with the TestModel builder on top of the workshop base
 * from RioDefaultPlannerTest, then solved with no campaign configuration. The first test also
 * checks that the process puts a stock node between the filling task and the taking task. The
 * second test checks that one filling task serving two objectives becomes a single task whose runs
 * cover both.
 */
package fr.belmerix.gind.workflow.deduction;

import static fr.belmerix.gind.workflow.deduction.TestModel.conceptRow;
import static fr.belmerix.gind.workflow.deduction.TestModel.stockRow;
import static fr.belmerix.gind.workflow.deduction.TestModel.table;
import static fr.belmerix.gind.workflow.deduction.TestModel.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.ProcessStock;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.deduction.resources.StockIterations;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Stock chains: a function fills a stock that another takes.
 */
class StockChainTest {

    /** Knead fills the dough stock (2 a run), bake needs knead and takes one dough a run; bread asks for 4 dough. */
    static TestModel model(String level) {
        // The level argument becomes the dough stock's "level" property. Knead adds 2 Dough per
        // run and bake removes 1 Dough per run. The Needs edge ties bake to knead, and the order,
        // linked to bread by Concerns, asks for 4 Dough.
        return RioDefaultPlannerTest.workshop()
                .node("Stock", "dough", "level", level)
                .function("knead", 600, "baker", "BEGINNER", "produces", table(stockRow("dough", "Dough", 2)))
                .function("bake", 900, "baker", "BEGINNER", "consumes", table(stockRow("dough", "Dough", 1)))
                .edge("Needs", "bake", "knead")
                .objective("bread", 1).node("Actuality", "order", "consumes", table(conceptRow("Dough", 4))).edge("Concerns", "bread", "order");
    }

    @Test
    void runsFollowWhatTheObjectiveAsksAndTheStockLevel() throws Exception {
        // With level "0" the stock starts empty, so all 4 dough must be kneaded.
        Process process = model("0").solve(null, "bread", "bake");

        // 4 Dough asked at 1 per bake run gives 4 runs, grouped into one SubProcess_Task named
        // after the function and its run count.
        SubProcess_Task bakes = (SubProcess_Task) task(process, "bake × 4");
        assertEquals("4", bakes.getProperty(StockIterations.ITERATIONS));
        // 4 runs of 900 s each add up to 3600 s, so the runs are expected to follow one another
        // with no gap.
        assertEquals(3600, java.time.Duration.between(bakes.getExpectedStart(), bakes.getExpectedEnd()).getSeconds());
        // 4 Dough at 2 per knead run gives 2 runs; the group's first inner task is the knead
        // function itself.
        assertEquals("knead", ((SubProcess_Task) task(process, "knead × 2")).getTasks()[0].getName());
        // a stock node between the filler and the taker
        ProcessStock stock = process.getCrossedNodes().get(0);
        assertEquals("dough", stock.getName());
        // Flows are matched by identity of their model nodes, so this finds the knead group →
        // stock flow and the next line finds stock → bake group.
        assertTrue(process.getSequenceFlows().stream().anyMatch(f -> f.getModel().getSource() == task(process, "knead × 2").getModel() && f.getModel().getTarget() == stock.getModel()));
        assertTrue(process.getSequenceFlows().stream().anyMatch(f -> f.getModel().getSource() == stock.getModel() && f.getModel().getTarget() == bakes.getModel()));

        // two dough already in stock: one knead is enough
        Process stocked = model("2").solve(null, "bread", "bake");
        // With 2 already stocked only 4 − 2 = 2 dough remain, which one run of 2 covers; the task
        // then keeps its plain name with no "×".
        assertEquals("1", String.valueOf(StockIterations.iterationsOf(task(stocked, "knead"))));
    }

    @Test
    void aStockTaskSharedByTwoObjectivesIsMergedIntoOneAllocation() throws Exception {
        // Knead fills both stocks by 1 per run. Bread (priority 1) asks for 2 Dough and rolls
        // (priority 2) asks for 3 Pastry.
        TestModel m = RioDefaultPlannerTest.workshop()
                .node("Stock", "dough").node("Stock", "pastry")
                .function("knead", 600, "baker", "BEGINNER", "produces", table(stockRow("dough", "Dough", 1), stockRow("pastry", "Pastry", 1)))
                .function("bake", 600, "baker", "BEGINNER", "consumes", table(stockRow("dough", "Dough", 1)))
                .function("roll", 600, "baker", "BEGINNER", "consumes", table(stockRow("pastry", "Pastry", 1)))
                .objective("bread", 1).node("Actuality", "breadOrder", "consumes", table(conceptRow("Dough", 2))).edge("Concerns", "bread", "breadOrder")
                .objective("rolls", 2).node("Actuality", "rollsOrder", "consumes", table(conceptRow("Pastry", 3))).edge("Concerns", "rolls", "rollsOrder");

        Process process = m.solve(null, "bread", "bake", "rolls", "roll");

        List<Task> kneads = TestModel.allTasks(process).stream().filter(t -> "knead".equals(t.getName())).toList();
        // Both objectives need knead, yet only one knead task may appear, searched at every depth.
        assertEquals(1, kneads.size());
        // 2 runs for dough plus 3 for pastry gives 5.
        assertEquals(5, StockIterations.iterationsOf(kneads.get(0)));
        // The "allocation" property holds JSON whose "targets" array gives the runs per stock,
        // expected in the order dough, then pastry.
        JSONArray targets = new JSONObject(kneads.get(0).getProperty("allocation")).getJSONArray("targets");
        assertEquals("dough:2 pastry:3", targets.getJSONObject(0).getString("stockName") + ":" + targets.getJSONObject(0).getInt("runs")
                + " " + targets.getJSONObject(1).getString("stockName") + ":" + targets.getJSONObject(1).getInt("runs"));
    }
}
