package fr.belmerix.gind.workflow.deduction.resources;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProductReference;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO.Resource;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO.Resource.FromStock;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.stock.StockLevels;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.ResourcesManagementArray;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.StockChain;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Problem;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.ProcessStock;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a process runs, and how many times, once the stocks are on the map.
 *
 * <h3>How many times a task runs</h3>
 *
 * <p>A main task runs as many times as needed to take from its stocks the quantity its objective
 * asks for, directly or through a task converting the asked item into the one taken.</p>
 *
 * <p>A task which fills stocks runs as many times as needed to cover what the other tasks take
 * from them, minus the level the stocks already hold.</p>
 *
 * <p>The number of runs is written in a {@code iterations} property on the task, and the duration
 * of the task is scaled to it.</p>
 */
public final class StockIterations {

    private static final Logger LOG = LoggerFactory.getLogger(StockIterations.class);

    /**
     * The name of the property carrying the number of runs of a task.
     */
    public static final String ITERATIONS = "iterations";


    private StockIterations() {
        // Nothing to instantiate
    }


    /**
     * Sets the number of runs to every task of a flow.
     *
     * <p>The tasks with a function are grouped by the objective they serve, and each group is
     * counted apart.</p>
     *
     * @param tasks the tasks of the flow
     * @throws Exception if a transformation fails
     */
    public static void apply(List<Task> tasks) throws Exception {
        Map<String, List<Task>> byObjective = new LinkedHashMap<>();
        for (Task task : tasks) {
            if (task.getFunction() == null) {
                // Tasks without function do not move any stock
                continue;
            }
            // Tasks with no objective plans or no objective all share one group, keyed by an empty
            // id.
            String key = task.getObjectivePlans() != null && task.getObjectivePlans().getObjective() != null
                    ? task.getObjectivePlans().getObjective().getId() : "";
            byObjective.computeIfAbsent(key, k -> new ArrayList<>()).add(task);
        }
        for (List<Task> group : byObjective.values()) {
            // Each objective group is counted on its own, so stock demand never crosses groups.
            for (Map.Entry<Task, Integer> entry : iterations(group).entrySet()) {
                // Runs of 1 are not written, so such a task keeps its current property and
                // duration.
                if (entry.getValue() > 1) {
                    setIterations(entry.getKey(), entry.getValue());
                }
            }
        }
    }


    /**
     * Works out the number of runs of each task, so that every stock covers the runs to come.
     *
     * <p>Main tasks get the runs their objective asks for. Tasks filling stocks then get, once all
     * the tasks taking from their stocks have their runs, the runs needed to cover what is taken.
     * Tasks left over run once.</p>
     *
     * @param tasks the tasks, with their functions
     * @return the number of runs of each task
     * @throws Exception if a transformation fails
     */
    static Map<Task, Integer> iterations(List<Task> tasks) throws Exception {
        Map<Task, Map<String, Double>> taken = new HashMap<>();
        Map<Task, Map<String, Double>> put = new HashMap<>();
        for (Task task : tasks) {
            // Per-run amounts keyed by stock id, read once here and reused by every pass below.
            taken.put(task, StockChain.quantities(task.getFunction().getConsumes()));
            put.put(task, StockChain.quantities(task.getFunction().getProduces()));
        }

        Map<Task, Integer> iterations = new LinkedHashMap<>();
        // Main tasks run as many times as their objective asks for
        for (Task task : tasks) {
            if (task.isMainTask()) {
                // Main tasks are settled first. Their runs are the demand that the filling tasks
                // are sized against.
                iterations.put(task, demandedRuns(task, taken.get(task), tasks));
            }
        }
        // Tasks filling stocks run as many times as the demand on those stocks requires
        Map<String, Double> levels = new HashMap<>();
        boolean progress = true;
        // Each pass settles any filler whose consumers all have runs. The loop stops on the first
        // pass that settles nothing, after at most one pass per task.
        while (progress) {
            progress = false;
            for (Task task : tasks) {
                // Tasks already settled, and tasks that fill nothing, are never sized here.
                if (iterations.containsKey(task) || put.get(task).isEmpty()) {
                    continue;
                }
                Integer runs = runsToCover(task, tasks, taken, put.get(task), iterations, levels);
                if (runs != null) {
                    iterations.put(task, runs);
                    progress = true;
                }
            }
        }
        // Anything still unset gets one run: fillers waiting on each other, and tasks that neither
        // lead nor fill.
        for (Task task : tasks) {
            iterations.putIfAbsent(task, 1);
        }
        return iterations;
    }

    /**
     * Indicates how many times a main task runs.
     *
     * <p>For the first stock item the task takes which its objective asks for, the task runs the
     * quantity asked divided by the quantity taken at a run, rounded up. When no such item is found,
     * one run is kept.</p>
     *
     * @param task the main task
     * @param takenPerRun the amounts of the stocks the task takes during a run
     * @param tasks the tasks of the flow, to follow the conversions through a stock
     * @return the number of runs of the task
     * @throws Exception if a transformation fails
     */
    private static int demandedRuns(Task task, Map<String, Double> takenPerRun, List<Task> tasks) throws Exception {
        Objective objective = task.getObjectivePlans() != null ? task.getObjectivePlans().getObjective() : null;
        if (objective == null || takenPerRun.isEmpty()) {
            return 1;
        }
        // The first withdrawn item with both a positive amount and a positive ask decides; later
        // rows are not looked at.
        for (Resource taken : task.getFunction().getConsumes().getResourcesArray().getResource()) {
            if (!taken.isSetFromStock() || taken.getFromStock().getStockItem() == null) {
                continue;
            }
            // Missing amounts read as 0, which makes the row skipped below rather than dividing by
            // zero.
            double amount = takenPerRun.getOrDefault(Neo4JId.cleanId(taken.getFromStock().getStock().getStockId()), 0.0);
            FromStock.StockItem item = taken.getFromStock().getStockItem();

            double asked = asked(objective, item);
            if (asked <= 0) {
                // The objective may ask for an item that a task of the flow converts into this one
                asked = askedThroughConversion(objective, item, tasks);
            }
            if (amount <= 0 || asked <= 0) {
                continue;
            }
            // For example, 10 asked and 3 taken per run gives ceil(3.33) = 4 runs.
            int needed = (int) Math.ceil(asked / amount);
            LOG.info("[STOCK] {} : {} asked, {} per run -> {} runs",
                    task.getName(), StockLevels.format(asked), StockLevels.format(amount), needed);
            return needed;
        }
        return 1;
    }

    /**
     * Indicates how much is asked for an item the objective does not ask for directly, when a task of
     * the flow builds it out of an item the objective asks for.
     *
     * @param objective the objective the task serves
     * @param item the item the run withdraws
     * @param tasks the tasks of the flow
     * @return the quantity asked through the conversion, in the unit of {@code item}
     * @throws Exception if a transformation fails
     */
    private static double askedThroughConversion(Objective objective, FromStock.StockItem item,
                                                 List<Task> tasks) throws Exception {
        // The first feeding task that has an asked input decides the result.
        for (Task feed : tasks) {
            Double made = perRunOf(feed.getFunction().getProduces(), item);
            if (made == null || made <= 0) {
                continue;
            }
            for (Resource taken : feed.getFunction().getConsumes().getResourcesArray().getResource()) {
                if (!taken.isSetFromStock() || taken.getFromStock().getStockItem() == null) {
                    continue;
                }
                FromStock.StockItem from = taken.getFromStock().getStockItem();
                double asked = asked(objective, from);
                Double used = perRunOf(feed.getFunction().getConsumes(), from);
                if (asked > 0 && used != null && used > 0) {
                    LOG.info("[STOCK] {} asked as {} through {}: {} x {} / {}",
                            label(from), label(item), feed.getName(),
                            StockLevels.format(asked), StockLevels.format(made), StockLevels.format(used));
                    // Scales the ask by the feed's ratio. For example, 4 asked of A, with the feed
                    // using 2 A to make 6 of this item per run, gives 4 × 6 / 2 = 12.
                    return asked * made / used;
                }
            }
        }
        return 0;
    }

    /**
     * Indicates how much of an item a resources table of a function holds for one run.
     *
     * @param table the resources of the function
     * @param item the item followed
     * @return the quantity for a run, {@code null} when the item is not in the table
     */
    private static Double perRunOf(ResourcesManagementArray table, FromStock.StockItem item) {
        Double total = null;
        for (Resource row : table.getResourcesArray().getResource()) {
            if (row.isSetFromStock() && row.getFromStock().getStockItem() != null
                    && sameItem(item, row.getFromStock().getStockItem(), false)) {
                // A row without a precise quantity counts as 1 per run.
                double q = row.getFromStock().getQuantity() != null
                        && row.getFromStock().getQuantity().isSetTheoricValue()
                        && row.getFromStock().getQuantity().getTheoricValue().isSetPrecise()
                        ? row.getFromStock().getQuantity().getTheoricValue().getPrecise().floatValue() : 1.0;
                // Matching rows add up, and null is kept only when no row matched.
                total = (total == null ? 0.0 : total) + q;
            }
        }
        return total;
    }

    /**
     * Compares two kinds of matter given the same way as a stock item, exactly or through the
     * hierarchy of the model.
     */
    static boolean sameItem(FromStock.StockItem a, FromStock.StockItem b, boolean inheritance) {
        // When both items name a product, the products decide
        String productA = productId(a);
        String productB = productId(b);
        // Product ids override concept types, and the concept is compared only when at least one
        // side has no product.
        if (productA != null && productB != null) {
            return productA.equals(productB);
        }
        return sameConcept(a.getConceptType(), b.getConceptType(), inheritance);
    }

    private static boolean sameConcept(QName a, QName b, boolean inheritance) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        try {
            // Either direction of inheritance matches. Any failure of the meta-model lookup counts
            // as no match.
            return inheritance
                    && (EffectiveMetaModelPluginManager.getInstance().inherit(a, b)
                    || EffectiveMetaModelPluginManager.getInstance().inherit(b, a));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Indicates whether a product reference, as a problem gives it, designates the kind of matter a
     * stock item is built with.
     */
    static boolean sameProduct(GJaxbProductReference product, FromStock.StockItem item) {
        String itemProduct = productId(item);
        if (itemProduct != null && product.getId() != null) {
            // The problem's id is cleaned the same way as the item's before comparing.
            return itemProduct.equals(Neo4JId.cleanId(product.getId()));
        }
        return sameConcept(product.getType(), item.getConceptType(), true);
    }

    private static String productId(FromStock.StockItem item) {
        return item != null && item.getProduct() != null && item.getProduct().getId() != null
                ? Neo4JId.cleanId(item.getProduct().getId()) : null;
    }

    private static String label(FromStock.StockItem item) {
        return item.getProduct() != null && item.getProduct().getName() != null
                ? item.getProduct().getName() : String.valueOf(item.getConceptType());
    }

    /**
     * Adds up the quantities of one item asked by the problems of an objective.
     *
     * @param objective the objective
     * @param item the item followed
     * @return the total asked
     * @throws Exception if a transformation fails
     */
    private static double asked(Objective objective, FromStock.StockItem item) throws Exception {
        double asked = 0;
        for (Problem<?> problem : objective.getProblemConcerned()) {
            if (problem.getConsumes() == null || problem.getConsumes().getResourcesArray() == null) {
                continue;
            }
            for (Resource row : problem.getConsumes().getResourcesArray().getResource()) {
                boolean same = false;
                GJaxbIndicatorValueType quantity = null;
                if (row.isSetFromConcept()) {
                    // Concept rows always match through inheritance, both ways.
                    same = sameConcept(row.getFromConcept().getConceptType(), item.getConceptType(), true);
                    quantity = row.getFromConcept().getQuantity();
                } else if (row.isSetFromStock() && row.getFromStock().getStockItem() != null) {
                    same = sameItem(row.getFromStock().getStockItem(), item, true);
                    quantity = row.getFromStock().getQuantity();
                } else if (row.isSetFromProduct() && row.getFromProduct().getProduct() != null) {
                    same = sameProduct(row.getFromProduct().getProduct(), item);
                    quantity = row.getFromProduct().getQuantity();
                }
                // Rows without a precise theoric value add nothing, even when they match.
                if (same && quantity != null && quantity.isSetTheoricValue()
                        && quantity.getTheoricValue().isSetPrecise()) {
                    asked += quantity.getTheoricValue().getPrecise();
                }
            }
        }
        return asked;
    }

    /**
     * Indicates how many times a task has to run so that the stocks it fills can cover what the
     * other tasks take from them.
     *
     * @param task the task which fills stocks
     * @param tasks the tasks of the process
     * @param taken the amounts of the stocks taken by each task, in a run
     * @param puts the amounts of the stocks filled in a run
     * @param iterations the runs already set to the tasks
     * @param levels the levels of the stocks, updated along the way
     * @return the number of runs required, {@code null} when a consuming task did not receive its
     *     runs yet
     * @throws Exception if a transformation fails
     */
    private static Integer runsToCover(Task task, List<Task> tasks, Map<Task, Map<String, Double>> taken,
                                       Map<String, Double> puts, Map<Task, Integer> iterations,
                                       Map<String, Double> levels) throws Exception {
        // Starting at 1 keeps at least one run, even when the stock already covers the demand.
        int needed = 1;
        for (Map.Entry<String, Double> put : puts.entrySet()) {
            double demand = 0;
            for (Task other : tasks) {
                Double amount = taken.get(other).get(put.getKey());
                // A task's own withdrawals from the stock it fills do not count as demand on it.
                if (other == task || amount == null) {
                    continue;
                }
                Integer runs = iterations.get(other);
                // Giving up here lets the outer loop retry this task on a later pass, once the
                // consumer is settled.
                if (runs == null) {
                    // A task which takes from this stock did not receive its runs yet
                    return null;
                }
                demand += runs * amount;
            }
            // For example, 3 runs taking 5 each gives demand 15; with level 4 and 2 put per run,
            // 11 are missing, which needs ceil(5.5) = 6 runs.
            double missing = Math.max(0, demand - level(task, put.getKey(), levels));
            // A filler that puts nothing or less into this stock does not raise the count for it.
            if (put.getValue() > 0) {
                needed = Math.max(needed, (int) Math.ceil(missing / put.getValue()));
            }
            LOG.info("[STOCK] {} : {} taken from {}, {} missing, {} per run",
                    task.getName(), StockLevels.format(demand), put.getKey(),
                    StockLevels.format(missing), StockLevels.format(put.getValue()));
        }
        return needed;
    }

    /**
     * Reads the level of a stock through the use case of a task, cached so the stock is not read
     * again for every task.
     *
     * @param task the task whose use case holds the stock
     * @param stockId the id of the stock
     * @param levels the levels already read
     * @return the level of the stock
     * @throws Exception if the stock cannot be read
     */
    private static double level(Task task, String stockId, Map<String, Double> levels) throws Exception {
        // The cache lives for one iterations call, so each stock is read at most once. A stock not
        // found reads as level 0.
        Double known = levels.get(stockId);
        if (known == null) {
            AbstractNodeModel<?> stock = task.getFunction().getUcManager().findNodeInstanceById(stockId);
            known = stock != null && stock.getModel() != null ? StockLevels.level(stock.getModel()) : 0.0;
            levels.put(stockId, known);
        }
        return known;
    }

    /**
     * Writes the number of runs of a task, and scales its duration from the former number of runs
     * to the new one.
     *
     * @param task the task
     * @param iterations the number of runs
     * @throws Exception if the task cannot be updated
     */
    static void setIterations(Task task, int iterations) throws Exception {
        // Read before the property is overwritten, since the stored duration is taken to cover
        // that many runs.
        int former = iterationsOf(task);
        GenericModelHelper
                .findProperty(ITERATIONS, task.getModel().getProperty(), true)
                .setValue(String.valueOf(iterations));
        GJaxbTheoricValue duration = task.getDuration();
        if (duration != null && duration.isSetPrecise()) {
            GJaxbTheoricValue total = new GJaxbTheoricValue();
            // Per-run duration times new runs. For example, 6 over 2 runs scaled to 5 runs gives
            // 15.
            total.setPrecise(duration.getPrecise() / former * iterations);
            task.setDuration(total);
        }
        LOG.info("[STOCK] {} runs {} times", task.getName(), iterations);
    }

    /**
     * Reads the number of runs of a task.
     *
     * @param task the task
     * @return the number of runs, 1 when unset or unreadable
     */
    public static int iterationsOf(Task task) {
        GJaxbProperty p = GenericModelHelper.findProperty(ITERATIONS, task.getModel().getProperty());
        if (p == null || p.getValue() == null) {
            return 1;
        }
        try {
            // Surrounding spaces are allowed; any non-integer text reads as 1.
            return Integer.parseInt(p.getValue().trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }


    /**
     * Inserts a stock node on the sequence flows going from a task which fills a stock to the next
     * task with a function which takes from that stock.
     *
     * <p>Tasks without function in between are skipped to find the taking task. Sub-processes which
     * are not a single-task loop are handled first.</p>
     *
     * @param process the process to change
     * @throws Exception if a node cannot be built or a flow changed
     */
    public static void insertStocks(Process process) throws Exception {
        // Sub-processes are handled before their parent
        for (Task task : process.getTasks()) {
            // A sub-process counts as a task when it wraps a single task with a function. All
            // other sub-processes are recursed into first.
            if (task instanceof SubProcess_Task sub && sub.getSubProcess() != null && functionOf(sub) == null) {
                insertStocks(sub.getSubProcess());
            }
        }
        Map<String, ProcessStock> nodes = new LinkedHashMap<>();
        Map<String, Task> tasks = new LinkedHashMap<>();
        for (Task task : process.getTasks()) {
            tasks.put(task.getId(), task);
        }

        // Iterates over a copy because stock flows are appended to the list inside the loop; those
        // new flows are not visited.
        for (Sequence_Flow flow : new ArrayList<>(process.getSequenceFlows())) {
            Task from = flow.getModel().getSource() != null ? tasks.get(flow.getModel().getSource().getId()) : null;
            Task next = flow.getModel().getTarget() != null ? tasks.get(flow.getModel().getTarget().getId()) : null;
            if (from == null || next == null) {
                continue;
            }

            // Follow a single-successor chain of tasks without function up to the task taking the stock
            Task to = next;
            // The walk stops at a sub-process, a task with a function, a branch or join, or a
            // target missing from this process.
            while (to != null && !(to instanceof SubProcess_Task) && to.getFunction() == null && to.getDirectSuccessors().length == 1 && to.getDirectSuccessors()[0].getModel().getTarget() != null) {
                to = tasks.get(to.getDirectSuccessors()[0].getModel().getTarget().getId());
            }
            if (to == null) {
                continue;
            }

            Function filler = functionOf(from);
            Function taker = functionOf(to);
            if (filler == null || taker == null) {
                LOG.debug("[STOCK] no function on {} -> {}", from.getName(), to.getName());
                continue;
            }
            Map<String, String> taken = StockChain.stocksTaken(taker);
            Map<String, String> filled = StockChain.stocksFilled(filler);
            // Only the first filled stock that the taker also withdraws from gets a node.
            Map.Entry<String, String> stock = filled.entrySet().stream().filter(e -> taken.containsKey(e.getKey())).findFirst().orElse(null);
            if (stock == null) {
                LOG.debug("[STOCK] no stock between {} (fills {}) and {} (takes {})",
                        from.getName(), filled.values(), to.getName(), taken.values());
                continue;
            }

            // One stock node per stock and taking task
            String key = stock.getKey() + "->" + to.getId();
            ProcessStock node = nodes.get(key);
            if (node == null) {
                node = new ProcessStock(stock.getValue(), stock.getKey(), to.getUcManager());
                nodes.put(key, node);
                process.addCrossedNode(node);

                // The node feeds the direct target, not the taker, so tasks without function on
                // the way stay in the chain.
                Sequence_Flow out = new Sequence_Flow("SequenceFlow", to.getUcManager(), node, next);
                process.getSequenceFlows().add(out);
                next.addDirectPredecessors(out);
            }

            // The original flow is kept and retargeted onto the stock node, so its source side
            // stays as it was.
            next.removeDirectPredecessors(flow);
            flow.setTarget(node);
            LOG.info("[STOCK] {} -> {} -> {}", from.getName(), stock.getValue(), to.getName());
        }
    }

    private static Function functionOf(Task task) {
        // A single-task sub-process is treated as its inner task.
        if (task instanceof SubProcess_Task loop && loop.getTasks().length == 1) {
            return loop.getTasks()[0].getFunction();
        }
        // Other sub-processes never have a function of their own.
        return task instanceof SubProcess_Task ? null : task.getFunction();
    }


    /**
     * Replaces a task repeated N times by a sub-process containing the task and carrying the
     * number of runs.
     *
     * @param process the process to change
     * @throws Exception if a node cannot be built or a flow changed
     */
    public static void wrapLoops(Process process) throws Exception {
        for (Task task : process.getTasks()) {
            if (task instanceof SubProcess_Task sub) {
                // Existing sub-processes are not wrapped themselves; only their inner tasks are.
                wrapLoops(sub.getSubProcess());
                continue;
            }
            int iterations = iterationsOf(task);
            if (iterations <= 1) {
                continue;
            }

            SubProcess_Task loop = new SubProcess_Task(task.getName() + " × " + iterations, task.getUcManager());
            GenericModelHelper.findProperty(ITERATIONS, loop.getModel().getProperty(), true).setValue(String.valueOf(iterations));
            loop.setObjectivePlans(task.getObjectivePlans());
            loop.setPriority(task.getPriority());
            loop.setExpectedStart(task.getExpectedStart());
            loop.setExpectedEnd(task.getExpectedEnd());
            // Properties with a prefixed name are copied to the loop
            for (GJaxbProperty p : task.getModel().getProperty()) {
                // Only names with exactly one colon between letters or underscores are copied.
                if (p.getName() != null && p.getName().matches("[A-Za-z_]+:[A-Za-z_]+")) {
                    GenericModelHelper.findProperty(p.getName(), loop.getModel().getProperty(), true).setValue(p.getValue());
                }
            }

            // The flows of the task are moved to the loop
            for (Sequence_Flow flow : process.getSequenceFlows()) {
                if (flow.getModel().getTarget() != null && task.getId().equals(flow.getModel().getTarget().getId())) {
                    flow.setTarget(loop);
                    loop.addDirectPredecessors(flow);
                }
                if (flow.getModel().getSource() != null && task.getId().equals(flow.getModel().getSource().getId())) {
                    flow.setSource(loop);
                    loop.addDirectSuccessors(flow);
                }
            }
            // The task's old links are dropped so that, inside the loop, it is joined only to the
            // start and end events.
            task.clearAllDirectPredecessors();
            task.clearAllDirectSuccessors();

            // The loop takes the task's place in the parent before the task is added inside it.
            process.replaceTask(task, loop);
            loop.addTask(task);
            Sequence_Flow in = new Sequence_Flow("SequenceFlow", task.getUcManager(), loop.getStartEvent(), task);
            loop.getSequenceFlows().add(in);
            loop.getStartEvent().addDirectSuccessors(in);
            task.addDirectPredecessors(in);

            Sequence_Flow out = new Sequence_Flow("SequenceFlow", task.getUcManager(), task, loop.getEndEvent());
            loop.getSequenceFlows().add(out);
            loop.getEndEvent().addDirectPredecessors(out);
            task.addDirectSuccessors(out);
        }
    }
}
