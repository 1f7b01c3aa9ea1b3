package fr.belmerix.gind.workflow.deduction.resources;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.PartnerFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.StockChain;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Problem;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SharedTasks {

    private static final Logger LOG = LoggerFactory.getLogger(SharedTasks.class);

    public static final String ALLOCATION = "allocation";

    private SharedTasks() {
    }

    /**
     * Stock tasks with the same function and name, planned by several objectives, are merged
     * into a single task, run as many times as required. The links of the removed tasks are
     * redirected to the kept one.
     */
    public static void merge(List<Task> tasks) throws Exception {
        // Tasks are grouped by function id and name, in list order.
        Map<String, List<Task>> groups = new LinkedHashMap<>();
        for (Task task : tasks) {
            if (task.getFunction() == null || task.getObjectivePlans() == null || task.getObjectivePlans().getObjective() == null) {
                continue;
            }
            // Only tasks that put into, take from or fill stocks are merged.
            if (!isOfStocks(task)) {
                continue;
            }
            groups.computeIfAbsent(task.getFunction().getId() + "|" + task.getName(), k -> new ArrayList<>()).add(task);
        }
        Map<Task, Task> replaced = new LinkedHashMap<>();
        for (List<Task> group : groups.values()) {
            Set<String> objectives = new HashSet<>();
            for (Task t : group) {
                objectives.add(t.getObjectivePlans().getObjective().getId());
            }
            // A group planned by a single objective is left alone, even when it holds several
            // tasks.
            if (group.size() < 2 || objectives.size() < 2) {
                continue;
            }
            // The first task of the group in list order is kept, and the others are mapped to it.
            Task kept = group.get(0);
            for (Task other : group.subList(1, group.size())) {
                replaced.put(other, kept);
            }
            mergeInto(kept, group);
        }
        if (replaced.isEmpty()) {
            return;
        }
        // The links point to the removed tasks: redirect them towards the one which
        // remains, then add the links of the removed tasks to it.
        for (Task task : tasks) {
            // Redirecting first means the links later copied from a removed task already point at
            // the kept task. Self-links and duplicates are dropped here.
            redirect(task.getPrerequisites(), replaced, task);
            redirect(task.getPostrequisites(), replaced, task);
            redirect(task.getParallelTasks(), replaced, task);
        }
        for (Map.Entry<Task, Task> e : replaced.entrySet()) {
            // Links of removed tasks are appended to the kept task, skipping the task itself and
            // links already present.
            addAll(e.getValue().getPrerequisites(), e.getKey().getPrerequisites(), e.getValue());
            addAll(e.getValue().getPostrequisites(), e.getKey().getPostrequisites(), e.getValue());
            addAll(e.getValue().getParallelTasks(), e.getKey().getParallelTasks(), e.getValue());
        }
        // Removal comes last, after every link has been redirected away from the removed tasks.
        tasks.removeAll(replaced.keySet());
    }

    private static boolean isOfStocks(Task task) {
        return putsOrTakes(task.getFunction()) || !StockChain.stocksFilled(task.getFunction()).isEmpty();
    }

    private static boolean putsOrTakes(Function function) {
        return !StockChain.quantities(function.getProduces()).isEmpty() || !StockChain.quantities(function.getConsumes()).isEmpty();
    }

    private static void mergeInto(Task kept, List<Task> group) throws Exception {
        // First task producing into each stock.
        Map<String, Task> byStock = new LinkedHashMap<>();
        for (Task task : group) {
            for (String stockId : StockChain.quantities(task.getFunction().getProduces()).keySet()) {
                byStock.putIfAbsent(stockId, task);
            }
        }
        // Several tasks of the group produce into different stocks: the merged task is an
        // allocation over these stocks.
        boolean allocation = byStock.size() > 1 && group.stream().map(t -> StockChain.quantities(t.getFunction().getProduces()).keySet()).distinct().count() > 1;
        int runs;
        // Checked on the kept task's function before it is replaced below. Tasks that put or take
        // add their runs (2 and 3 give 5); tasks that only fill stocks run the maximum (3).
        if (putsOrTakes(kept.getFunction())) {
            runs = group.stream().mapToInt(StockIterations::iterationsOf).sum();
        } else {
            runs = group.stream().mapToInt(StockIterations::iterationsOf).max().orElse(1);
        }
        if (allocation) {
            // The kept task carries a function covering all partners of the group.
            Function generic = kept.getFunction();
            // Collected before setFunction, so index i matches group.get(i) and perPartner.get(0)
            // is the kept task's original function.
            List<Function> perPartner = group.stream().map(Task::getFunction).toList();
            Function all = PartnerFunctions.forAllPartners(generic, perPartner);
            kept.setFunction(all);
            GJaxbProperty produces = GenericModelHelper.findProperty("produces", all.getModel().getProperty());
            if (produces != null) {
                GenericModelHelper.findProperty("produces", kept.getModel().getProperty(), true).setValue(produces.getValue());
            }
            JSONObject json = new JSONObject();
            // Only the first machine of the generic function is recorded.
            List<GJaxbNode> machines = StockChain.machines(generic);
            if (!machines.isEmpty()) {
                json.put("machine", Neo4JId.cleanId(machines.get(0).getId()));
            }
            // Targets are sorted by activation date of their objective (oldest first),
            // then by objective name.
            List<JSONObject> targets = new ArrayList<>();
            for (int i = 0; i < group.size(); i++) {
                Task task = group.get(i);
                Map<String, String> stocks = StockChain.stocksFilled(perPartner.get(i));
                for (String stockId : StockChain.quantities(perPartner.get(i).getProduces()).keySet()) {
                    JSONObject target = new JSONObject();
                    target.put("stockId", stockId);
                    // The stock id is used when the stock has no name.
                    target.put("stockName", stocks.getOrDefault(stockId, stockId));
                    target.put("runs", StockIterations.iterationsOf(task));
                    target.put("since", activatedAt(task.getObjectivePlans().getObjective()));
                    target.put("objective", task.getObjectivePlans().getObjective().getName());
                    targets.add(target);
                }
            }
            // An objective without a creation date has since "", which sorts before any date.
            targets.sort(Comparator.comparing((JSONObject t) -> t.optString("since")).thenComparing(t -> t.optString("objective")));
            json.put("targets", new JSONArray(targets));
            GenericModelHelper.findProperty(ALLOCATION, kept.getModel().getProperty(), true).setValue(json.toString());
            LOG.info("[STOCK] {} allocates into {}", kept.getName(), targets.stream().map(t -> t.optString("stockName") + " × " + t.optInt("runs")).toList());
        }
        // Iterations are written only when the total differs.
        if (runs != StockIterations.iterationsOf(kept)) {
            StockIterations.setIterations(kept, runs);
        }
        LOG.info("[STOCK] {} shared by {} objectives: {} run(s)", kept.getName(), group.size(), runs);
    }

    /**
     * Activation date of an objective: the smallest non-blank "Created at" property value
     * among its concerned problems, compared as strings; empty if there is none.
     */
    private static String activatedAt(Objective objective) {
        String since = null;
        for (Problem<?> problem : objective.getProblemConcerned()) {
            GJaxbProperty createdAt = problem.getModel() != null ? GenericModelHelper.findProperty("Created at", problem.getModel().getProperty()) : null;
            // Values are compared as text, so the order is chronological only when all of them
            // share a sortable format.
            if (createdAt != null && createdAt.getValue() != null && !createdAt.getValue().isBlank() && (since == null || createdAt.getValue().compareTo(since) < 0)) {
                since = createdAt.getValue();
            }
        }
        return since == null ? "" : since;
    }

    private static void redirect(List<Task> links, Map<Task, Task> replaced, Task owner) {
        List<Task> redirected = new ArrayList<>();
        for (Task link : links) {
            // Links to removed tasks are rewritten to the kept task. Order is preserved, and
            // duplicates and links back to the owner are removed.
            Task target = replaced.getOrDefault(link, link);
            if (target != owner && !redirected.contains(target)) {
                redirected.add(target);
            }
        }
        links.clear();
        links.addAll(redirected);
    }

    private static void addAll(List<Task> into, List<Task> links, Task owner) {
        for (Task link : links) {
            if (link != owner && !into.contains(link)) {
                into.add(link);
            }
        }
    }
}
