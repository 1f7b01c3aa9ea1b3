/*
 * Builds a generic model in memory through chained calls, and plans it the way a library caller
 * does. Each node or edge call adds a node or edge whose type goes through
 * GenericModelHelper.collab, and keeps nodes by id so later edges can point at them. Static
 * helpers write resource tables as JSON strings for "produces" or "consumes" properties. uc()
 * creates the UsecaseModelManager from the model once and then reuses it. Build the whole model
 * first, then call uc(), plans(), function(String), planner() or solve(). solve() turns
 * objective/function id pairs into partial solutions, runs a RioDefaultPlanner and returns the
 * planned process.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.gov.core.client.CoreClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.campaign.CampaignResult;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialReduceSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PlanWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.report.GJaxbErrorReport;
import fr.belmerix.gind.workflow.report.GJaxbMessageType;
import fr.belmerix.gind.workflow.report.GJaxbProgressionReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A use-case model built for a test, planned as a caller of the library does.
 */
public class TestModel {

    /**
     * The window written on every Plans edge: one ten-hour day.
     */
    public static final String START = "2027-01-04T08:00:00";
    public static final String END = "2027-01-04T18:00:00";

    public final GJaxbGenericModel model = new GJaxbGenericModel();
    /**
     * Shared by every planner this model creates, so campaign results from successive solves all
     * land here.
     */
    public final LinkedBlockingQueue<CampaignResult> results = new LinkedBlockingQueue<>();
    /**
     * mode, moves, waits and combinations are read by planner() at each call; set them before
     * solve.
     */
    public AbstractDeductionStrategy.ACTORS_SELECTION_MODE mode = AbstractDeductionStrategy.ACTORS_SELECTION_MODE.PERSON_FIRST;
    public boolean moves;
    public boolean waits;
    public int combinations = 20;
    /**
     * Ids to nodes, used by edge() to resolve its ends. HashMap.get gives null for an unknown id,
     * so add nodes before the edges that name them. Reusing an id replaces the map entry, but both
     * nodes stay in the model.
     */
    private final Map<String, GJaxbNode> nodes = new HashMap<>();
    private UsecaseModelManager uc;

    /** A node of the given type and name (its id), with name/value property pairs. */
    public TestModel node(String type, String id, String... properties) {
        GJaxbNode node = new GJaxbNode();
        node.setId(id);
        node.setType(GenericModelHelper.collab(type));
        set(node.getProperty(), "name", id);
        // properties alternate name and value, so their count must be even.
        for (int i = 0; i < properties.length; i += 2) {
            set(node.getProperty(), properties[i], properties[i + 1]);
        }
        nodes.put(id, node);
        model.getNode().add(node);
        return this;
    }

    public TestModel edge(String type, String source, String target, String... properties) {
        GJaxbEdge edge = new GJaxbEdge();
        // The id joins type, source and target, so two edges of one type between the same nodes
        // share an id.
        edge.setId(type + "_" + source + "_" + target);
        edge.setType(GenericModelHelper.collab(type));
        edge.setSource(nodes.get(source));
        edge.setTarget(nodes.get(target));
        for (int i = 0; i < properties.length; i += 2) {
            set(edge.getProperty(), properties[i], properties[i + 1]);
        }
        model.getEdge().add(edge);
        return this;
    }

    /** A function lasting the given seconds, run by the role at the level, with its other properties. */
    public TestModel function(String id, int seconds, String role, String level, String... properties) {
        node("Function", id, properties);
        set(nodes.get(id).getProperty(), "duration", "{\"precise\":" + seconds + "}");
        // A null role adds no Requires edge, for functions that need no actor.
        return role == null ? this : edge("Requires", id, role, "experience level", level);
    }

    /** An objective planned by the manager "manager" in the test window, with its priority. */
    public TestModel objective(String id, int priority, String... properties) {
        // The "manager" node is created with the first objective only, and solve() looks it up by
        // that id.
        if (!nodes.containsKey("manager")) {
            node("ObjectivesManager", "manager");
        }
        node("Objective", id, properties);
        // Every objective is planned as DATED over START to END, with its priority written as
        // text.
        return edge("Plans", "manager", id, "expected earliest start date", START, "expected latest end date", END,
                "plans type", "DATED", "priority", String.valueOf(priority));
    }

    public static String table(String... rows) {
        // For example, table(a, b) gives {"resource":[a,b]} with the rows joined by commas.
        return "{\"resource\":[" + String.join(",", rows) + "]}";
    }

    public static String roleRow(String role, double quantity) {
        return "{\"type\":\"FROM_ROLE\",\"fromRole\":{\"roleId\":\"" + role + "\",\"quantity\":" + quantity(quantity) + "}}";
    }

    public static String stockRow(String stock, String item, double quantity) {
        // stockRow("dough", "Dough", 2) puts stock id "dough", concept "Dough" and quantity
        // precise 2.0 in a FROM_STOCK row; a double concatenates as "2.0".
        return "{\"type\":\"FROM_STOCK\",\"fromStock\":{\"stock\":{\"stockId\":\"" + stock + "\"},\"stockItem\":{\"conceptType\":\"" + item + "\"},\"quantity\":" + quantity(quantity) + "}}";
    }

    public static String conceptRow(String item, double quantity) {
        return "{\"type\":\"FROM_CONCEPT\",\"fromConcept\":{\"conceptType\":\"" + item + "\",\"quantity\":" + quantity(quantity) + "}}";
    }

    private static String quantity(double quantity) {
        return "{\"theoricValue\":{\"precise\":" + quantity + "}}";
    }

    public UsecaseModelManager uc() {
        if (uc == null) {
            uc = new UsecaseModelManager("test", "test", model, new CoreClient());
        }
        return uc;
    }

    public Plans plans(String objective) {
        // Takes the first Plans whose objective has that id; orElseThrow throws
        // NoSuchElementException when none does.
        return uc().findInstancesByClass(Plans.class).stream().filter(p -> p.getObjective().getId().equals(objective)).findFirst().orElseThrow();
    }

    public Function function(String id) {
        return uc().findInstanceByIdAndType(id, Function.class);
    }

    public RioDefaultPlanner planner() {
        // Fresh report objects on each call, but the same results queue every time.
        return new RioDefaultPlanner(uc(), null, mode, combinations, new GJaxbErrorReport(), new GJaxbMessageType(), results,
                new GJaxbProgressionReport(), moves, waits);
    }

    /** Plans the pairs objective id, function id and returns the planned process. */
    public Process solve(GJaxbCampaignConfiguration configuration, String... objectiveFunctionPairs) throws Exception {
        return solve(planner(), configuration, objectiveFunctionPairs);
    }

    public Process solve(RioDefaultPlanner planner, GJaxbCampaignConfiguration configuration, String... objectiveFunctionPairs) throws Exception {
        List<PartialReduceSolutionWithFunctions> solutions = new ArrayList<>();
        // Even slots hold objective ids and odd slots hold function ids, so ("bread", "bake")
        // plans bread through bake.
        for (int i = 0; i < objectiveFunctionPairs.length; i += 2) {
            solutions.add(new PartialReduceSolutionWithFunctions(function(objectiveFunctionPairs[i + 1]), plans(objectiveFunctionPairs[i])));
        }
        ObjectivesManager manager = uc().findInstanceByIdAndType("manager", ObjectivesManager.class);
        return planner.solve(new PlanWithFunctions(manager, solutions, configuration)).getSolution().getProcess();
    }

    /** The tasks of a process and of its sub-processes. */
    public static List<Task> allTasks(Process process) {
        // Depth-first, with each task listed before the tasks of its own sub-process.
        List<Task> all = new ArrayList<>();
        for (Task t : process.getTasks()) {
            all.add(t);
            if (t instanceof SubProcess_Task sub) {
                all.addAll(allTasks(sub.getSubProcess()));
            }
        }
        return all;
    }

    /** The task of that name, at any depth. */
    public static Task task(Process process, String name) {
        // Returns the first match in that order, and fails like an assertion when no task has the
        // name.
        return allTasks(process).stream().filter(t -> name.equals(t.getName())).findFirst().orElseThrow(() -> new AssertionError("no task " + name));
    }

    public static String property(Process process, String name) {
        GJaxbProperty p = GenericModelHelper.findProperty(name, process.getModel().getProperty());
        // Null when the process model has no property of that name.
        return p == null ? null : p.getValue();
    }

    private static void set(List<GJaxbProperty> properties, String name, String value) {
        // Shared by node() for names and pairs, and by function() for the duration.
        GenericModelHelper.findProperty(name, properties, true).setValue(value);
    }
}
