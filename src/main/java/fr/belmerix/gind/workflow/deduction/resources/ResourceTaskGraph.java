/*
 * Builds a dependency graph of resource tasks around one main function, then turns it into a
 * partial solution made of process tasks. createResourceTaskGraphFromMainFunction drives the
 * build. generateResourceTaskGraphFromMainFunction recursively merges the sub-graphs of needed,
 * implied, supporting and stock-upstream functions, adds preventive graphs as prerequisites and
 * attaches corrective recovery graphs to the main task; the create step then wires prerequisite,
 * postrequisite and parallel links from the function links. Tasks are keyed by name, so merge
 * collapses same-named tasks into one instance. Three per-thread states guard the recursion: the
 * stock-chain set, the being-corrected set and the creation depth. Each is set before a nested
 * expansion and restored in a finally block, so every change to them must stay balanced.
 */
package fr.belmerix.gind.workflow.deduction.resources;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpactedInstance;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourceOriginType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbResourcesManagementArrayTO;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.EventFlowCorrection;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialReduceSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.PartnerFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.StockChain;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Actuality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Potentiality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Exception_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.FunctionLinkConditions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.report.GJaxbMessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds the tasks of one level; recovery graphs hang off individual tasks through
 * recoveryByPotentialityNames and are walked recursively by copy, findTaskById,
 * getAllTasksIncludingRecoveries and the conversion.
 */
public class ResourceTaskGraph {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceTaskGraph.class);

    /**
     * Keyed by ResourceTask name: addTask keeps the first instance registered under a name and
     * hands it back for any later task with the same name.
     */
    Map<String, ResourceTask> tasks = new HashMap<>();

    // La tâche correspond à la function principale du graphe (objectif)
    ResourceTask mainTask = null;
    /**
     * Used by addTask and copyNodesOnly to spot the main task by function id, and by the
     * conversion to flag the main Task; plans and priority are passed to sub-graphs and to every
     * converted Task.
     */
    Function mainFunction = null;
    Plans plans = null;
    Priority priority = null;

    /**
     * Only stored and handed on by copy; nothing in this class reads it otherwise.
     */
    GJaxbMessageType functionCombinatoryResourcesDetails = null;

    public ResourceTaskGraph(Function mainFunction, Plans plans, Priority priority) {
        this.mainFunction = mainFunction;
        this.plans = plans;
        this.priority = priority;
    }

    /**
     * When a task with the same name is already in the graph, the freshly built one is dropped and
     * the existing instance is returned.
     */
    public ResourceTask addTask(Function function, Plans plans) throws Exception {
        ResourceTask task = new ResourceTask(function, plans);
        return addTask(task);
    }

    /**
     * mainTask is set only when the task is actually inserted and its function has the main
     * function's id, so a same-named duplicate never replaces it.
     */
    private ResourceTask addTask(ResourceTask task) {
        if (!tasks.containsKey(task.name)) {
            this.tasks.put(task.name, task);
            if (task.function.getId().equals(this.mainFunction.getId())) {
                this.mainTask = task;
            }
        }
        return tasks.get(task.name);
    }

    /**
     * Matches functions by id rather than by instance and excludes `but` by identity; every task
     * of this level whose function has that id is returned, and nested recovery graphs are not
     * searched.
     */
    List<ResourceTask> tasksOf(Function function, ResourceTask but) {
        List<ResourceTask> found = new ArrayList<>();
        for (ResourceTask task : tasks.values()) {
            if (task != but && task.function != null && task.function.getId().equals(function.getId())) {
                found.add(task);
            }
        }
        return found;
    }

    /**
     * Ajout une dépendance entre deux tâches
     *
     * @param from
     * @param to
     * @param type
     */
    public void addDependency(ResourceTask from, ResourceTask to, String type) {
        // An unknown type string adds nothing; every case checks by name and by identity first, so
        // calling it twice with the same pair leaves a single link.
        switch (type) {
            // from must run before to: from joins to.prerequisites and to joins
            // from.postrequisites; nothing is added when a prerequisite of `to` already has from's
            // name.
            case "prerequisite" -> {
                if (to.prerequisites.stream().filter(t -> t.name.equals(from.name)).count() == 0) {
                    if (!to.prerequisites.contains(from)) {
                        to.prerequisites.add(from);
                    }
                    if (!from.postrequisites.contains(to)) {
                        from.postrequisites.add(to);
                    }
                }
            }
            // Adds the same two links as the prerequisite case, but is skipped when `to` already
            // appears by name among from's prerequisites, which keeps a direct two-task loop from
            // being created.
            case "postrequisite" -> {
                if (from.prerequisites.stream().filter(t -> t.name.equals(to.name)).count() == 0) {
                    if (!from.postrequisites.contains(to)) {
                        from.postrequisites.add(to);
                    }
                    if (!to.prerequisites.contains(from)) {
                        to.prerequisites.add(from);
                    }
                }
            }
            // One-sided: only from.parallelTasks gains `to`, while `to` is marked through
            // setParallelTask as supporting `from`; `to`'s own parallel list is left as it is.
            case "parallel" -> {
                if (from.parallelTasks.stream().filter(t -> t.name.equals(to.name)).count() == 0 && !from.parallelTasks.contains(to)) {
                    to.setParallelTask(from);
                    from.parallelTasks.add(to);
                }
            }
        }
    }

    /**
     * Copie complète du graphe (tasks, prerequisites, postrequisites, parallelTasks, recoveries)
     */
    public ResourceTaskGraph copy() {
        // One mapping is shared by the main graph and all nested recovery graphs, so links that
        // cross levels, such as eventFlowProtectedTask pointing at an enclosing main task, resolve
        // to copies; links are set in a second pass because a link can target a task that has not
        // been copied yet.
        Map<ResourceTask, ResourceTask> taskMapping = new HashMap<>();
        ResourceTaskGraph newGraph = copyNodesOnly(taskMapping);
        relinkCopiedNodes(taskMapping);
        return newGraph;
    }

    private ResourceTaskGraph copyNodesOnly(Map<ResourceTask, ResourceTask> taskMapping) {
        // The copy shares the same Function, Plans and Priority references; only the ResourceTask
        // objects are new.
        ResourceTaskGraph newGraph = new ResourceTaskGraph(mainFunction, plans, priority);
        for (ResourceTask task : tasks.values()) {
            // The links of the new task are filled in afterwards by relinkCopiedNodes, from
            // taskMapping.
            ResourceTask newTask = task.copy();
            taskMapping.put(task, newTask);
            newGraph.tasks.put(newTask.name, newTask);
            if (task.function.getId().equals(mainFunction.getId())) {
                newGraph.mainTask = newTask;
            }
            // Recovery graphs are copied recursively with the same mapping, so their tasks are
            // registered before any relinking starts.
            for (Map.Entry<String, ResourceTaskGraph> recoveryEntry : task.recoveryByPotentialityNames.entrySet()) {
                newTask.recoveryByPotentialityNames.put(recoveryEntry.getKey(), recoveryEntry.getValue().copyNodesOnly(taskMapping));
            }
        }
        // The combinatory details object is shared with the copy, not duplicated.
        newGraph.setResourcesCombinatoryDetails(getResourcesCombinatoryDetails());
        return newGraph;
    }

    /**
     * Walks the same tree as copyNodesOnly and replaces every original link by its copy through
     * taskMapping, so it must run after the whole tree has been copied.
     */
    private void relinkCopiedNodes(Map<ResourceTask, ResourceTask> taskMapping) {
        for (ResourceTask task : tasks.values()) {
            ResourceTask newTask = taskMapping.get(task);
            for (ResourceTask pre : task.prerequisites) {
                newTask.prerequisites.add(taskMapping.get(pre));
            }
            for (ResourceTask post : task.postrequisites) {
                newTask.postrequisites.add(taskMapping.get(post));
            }
            for (ResourceTask par : task.parallelTasks) {
                newTask.parallelTasks.add(taskMapping.get(par));
            }
            // The supported-task side of a parallel link is rebuilt through setParallelTask, just
            // as addDependency does.
            if (task.isParallelTask) {
                newTask.setParallelTask(taskMapping.get(task.supportedTask));
            }
            // In a recovery graph this field points at the main task of the enclosing graph, which
            // is in the shared mapping because the copy starts from the top.
            if (task.eventFlowProtectedTask != null) {
                newTask.eventFlowProtectedTask = taskMapping.get(task.eventFlowProtectedTask);
            }
            // Recursion keeps the relinking in step with the nested copies made in copyNodesOnly.
            for (Map.Entry<String, ResourceTaskGraph> recoveryEntry : task.recoveryByPotentialityNames.entrySet()) {
                recoveryEntry.getValue().relinkCopiedNodes(taskMapping);
            }
        }
    }

    /**
     * Depth-first search: each task of this level is checked, then the recovery graphs it carries,
     * before the next task; the first match is returned, and null when no task at any level has
     * that id.
     */
    ResourceTask findTaskById(String id) {
        for (ResourceTask t : tasks.values()) {
            if (t.id.equals(id)) {
                return t;
            }
            for (ResourceTaskGraph recovery : t.recoveryByPotentialityNames.values()) {
                ResourceTask found = recovery.findTaskById(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns this level's tasks followed by all nested recovery tasks, flattened at every depth.
     */
    List<ResourceTask> getAllTasksIncludingRecoveries() {
        List<ResourceTask> all = new ArrayList<>(tasks.values());
        for (ResourceTask t : tasks.values()) {
            for (ResourceTaskGraph recovery : t.recoveryByPotentialityNames.values()) {
                all.addAll(recovery.getAllTasksIncludingRecoveries());
            }
        }
        return all;
    }

    @Override
    public String toString() {
        // Order follows HashMap iteration, so the text is not stable between runs; each task is
        // followed by ";" and a newline.
        String res = "";
        for (ResourceTask t : tasks.values()) {
            res += t + ";\n";
        }
        return res;
    }

    // ========== Génération du graphe ==========

    public static ResourceTaskGraph createResourceTaskGraphFromMainFunction(Function mainFunction, Plans plans, Priority priority, GJaxbCampaignConfiguration potentialitiesManagementForOneSolution) throws Exception {
        // Per-thread depth: it is raised before generation and restored in finally even when
        // generation throws, so nested calls made through supports, stock chains, preventives or
        // correctives all see a depth of 1 or more.
        int depth = GRAPH_CREATION_DEPTH.get();
        GRAPH_CREATION_DEPTH.set(depth + 1);
        ResourceTaskGraph graph;
        try {
            graph = generateResourceTaskGraphFromMainFunction(mainFunction, plans, priority, potentialitiesManagementForOneSolution);
            // Only the outermost call (depth 0) adds the correctives without preventive, so they
            // are attached once, to the top-level main task.
            if (depth == 0) {
                // Les correctifs sans préventif ne s'attachent qu'au graphe de plus haut niveau.
                graph.addCorrectivesWithoutPreventiveToGraph(mainFunction, potentialitiesManagementForOneSolution);
            }
        } finally {
            GRAPH_CREATION_DEPTH.set(depth);
        }

        // Wiring runs over every task of the merged graph, including those brought in by
        // sub-graphs; it also runs in each nested create call, and addDependency's checks keep the
        // repeated passes from duplicating links.
        for (ResourceTask rt : graph.tasks.values()) {
            if (rt.function.getNeedsFunctions() != null) {
                for (Function preFunction : rt.function.getNeedsFunctions().values()) {
                    // Example: if rt's function needs F, each other task whose function has F's id
                    // becomes a prerequisite of rt.
                    for (ResourceTask m : graph.tasksOf(preFunction, rt)) {
                        graph.addDependency(m, rt, "prerequisite");
                    }
                }
            }
            if (rt.function.getImpliesFunctions() != null) {
                for (Function postFunction : rt.function.getImpliesFunctions().values()) {
                    // Implies works the other way round: rt runs before each task of the implied
                    // function.
                    for (ResourceTask m : graph.tasksOf(postFunction, rt)) {
                        graph.addDependency(rt, m, "postrequisite");
                    }
                }
            }
            if (rt.function.getSupportsFunctions() != null) {
                for (Function supportFunction : rt.function.getSupportsFunctions().values()) {
                    // Supports: each task of the supported function is added to rt's parallel list
                    // and marked as supporting rt.
                    for (ResourceTask m : graph.tasksOf(supportFunction, rt)) {
                        graph.addDependency(rt, m, "parallel");
                    }
                }
            }
        }
// Paires de fonctions exclusives ou inclusives : reportées sur les ResourceTask correspondantes.
        List<Function> functions = graph.tasks.values().stream().map(rt -> rt.function).toList();
        Map<String, Set<String>> exclusiveFunctions = FunctionLinkConditions.exclusiveFunctions(functions);
        Map<String, Set<String>> inclusiveFunctions = FunctionLinkConditions.inclusiveFunctions(functions);
        for (ResourceTask rt : graph.tasks.values()) {
            if (rt.function != null) {
                rt.exclusiveFunctionIds.addAll(exclusiveFunctions.getOrDefault(rt.function.getId(), Set.of()));
                rt.inclusiveFunctionIds.addAll(inclusiveFunctions.getOrDefault(rt.function.getId(), Set.of()));
            }
        }

        return graph;
    }

    /**
     * Unlike createResourceTaskGraphFromMainFunction, this adds no dependency links, exclusivity
     * sets or top-level correctives. Needed and implied sub-graphs are built through it, so their
     * links are wired by the enclosing create call, whereas supports, stock producers, preventives
     * and correctives go through create.
     */
    public static ResourceTaskGraph generateResourceTaskGraphFromMainFunction(Function mainFunction, Plans plans, Priority priority, GJaxbCampaignConfiguration potentialitiesManagementForOneSolution) throws Exception {

// partner functions: the function of the objective when one differs from the main function,
// otherwise the partners found from the consumers. A single partner equal to the main function
// means the graph is built from the main function itself; otherwise the partners' graphs are merged.
        Function objectiveFunction = PartnerFunctions.forObjective(mainFunction, plans != null ? plans.getObjective() : null);
        // The comparison is by identity: a distinct objective function instance becomes the single
        // partner.
        List<Function> partnerFunctions = objectiveFunction != mainFunction
                ? List.of(objectiveFunction)
                : PartnerFunctions.forConsumers(mainFunction);
        if (partnerFunctions.size() == 1 && partnerFunctions.get(0) == mainFunction) {

            ResourceTaskGraph graph = new ResourceTaskGraph(mainFunction, plans, priority);
            // This task becomes graph.mainTask because its function is the graph's main function.
            ResourceTask mainTask = graph.addTask(mainFunction, plans);

            if (mainFunction.getNeedsFunctions() != null) {
                for (Function preFunction : mainFunction.getNeedsFunctions().values()) {
                    // Recurses through generate rather than create, so the needed function's links
                    // are wired by the enclosing create call, and its correctives without
                    // preventive are not added.
                    ResourceTaskGraph subPreGraph = generateResourceTaskGraphFromMainFunction(preFunction, plans, priority, potentialitiesManagementForOneSolution);
// fusionne le sous-graphe de la fonction requise.
                    graph.merge(subPreGraph);
                }
            }

            if (mainFunction.getImpliesFunctions() != null) {
                for (Function postFunction : mainFunction.getImpliesFunctions().values()) {
// a downstream function is expanded only when followsImplies allows it.
                    if (!followsImplies(postFunction)) {
                        continue;
                    }
                    ResourceTaskGraph subPostGraph = generateResourceTaskGraphFromMainFunction(postFunction, plans, priority, potentialitiesManagementForOneSolution);
                    graph.merge(subPostGraph);
                }
            }

            if (mainFunction.getSupportsFunctions() != null) {
                for (Function supportFunction : mainFunction.getSupportsFunctions().values()) {
                    // Goes through create, so the support sub-graph arrives already wired, with
                    // its exclusive and inclusive sets filled and the depth counter raised.
                    ResourceTaskGraph subSupportGraph = createResourceTaskGraphFromMainFunction(supportFunction, plans, priority, potentialitiesManagementForOneSolution);
                    graph.merge(subSupportGraph);
                }
            }

// stock chain: the functions producing a stock the function consumes are merged and, when not
// directly linked to it, attached as parallel tasks.
            graph.addStockUpstreamFunctions(mainTask, plans, priority, potentialitiesManagementForOneSolution);

// zoom on preventive potentialities carried by the function (preventing proactive)
            graph.addPreventivesStrategyToGraph(mainFunction, potentialitiesManagementForOneSolution);

// zoom on corrective potentialities carried by the function (correcting retroactive)
            graph.addCorrectivesStrategyToGraph(mainFunction, potentialitiesManagementForOneSolution);

            return graph;

        } else {

            // The first partner graph becomes the base and keeps its own mainFunction and
            // mainTask; later partner graphs are merged into it.
            ResourceTaskGraph partnersGraph = null;

            for (Function partnerFunction : partnerFunctions) {
                ResourceTaskGraph partnerGraph = generateResourceTaskGraphFromMainFunction(partnerFunction, plans, priority, potentialitiesManagementForOneSolution);

                if (partnersGraph == null) {
                    partnersGraph = partnerGraph;
                } else {
                    partnersGraph.merge(partnerGraph);
                }
            }

            return partnersGraph;
        }
    }

    /**
     * Per-thread set of function ids whose stock chain is being expanded; entries are added and
     * removed by addStockUpstreamFunctions and read by followsImplies.
     */
    private static final ThreadLocal<Set<String>> FUNCTIONS_IN_STOCK_CHAIN = ThreadLocal.withInitial(HashSet::new);

    /**
     * Follows the stock chain upstream: each consumed stock is fed by the functions producing it,
     * whose graphs are merged; those producers not directly linked to the main function are
     * attached to it as parallel tasks. The recursion is bounded by the functions already in the
     * stock chain being expanded: those are skipped.
     */
    private void addStockUpstreamFunctions(ResourceTask mainTask, Plans plans, Priority priority,
                                           GJaxbCampaignConfiguration campaignConfiguration) throws Exception {
        Function mainFunction = mainTask.function;

        Set<String> inChain = FUNCTIONS_IN_STOCK_CHAIN.get();
        // add returns false when the function is already in the chain from an outer call; in that
        // case the finally block leaves it in place for that outer call to remove.
        boolean addedMain = inChain.add(mainFunction.getId());
        try {
            for (Function upstream : StockChain.upstreamFunctions(mainFunction)) {
                // Example: A consumes a stock produced by B and B consumes one produced by A;
                // expanding A puts A in the chain, then B's expansion skips A, which ends the
                // recursion.
                if (inChain.contains(upstream.getId())) {
                    continue;
                }
                // The upstream function's graph is built through create, so it arrives already
                // wired, and is merged into this one.
                merge(createResourceTaskGraphFromMainFunction(upstream, plans, priority, campaignConfiguration));
                // After the merge, looks up every task in this graph whose function has the
                // upstream function's id, other than the main task itself.
                for (ResourceTask upstreamTask : tasksOf(upstream, mainTask)) {
                    // A direct needs/implies link is left to the prerequisite and postrequisite
                    // wiring of createResourceTaskGraphFromMainFunction; only unlinked producers
                    // become parallel tasks of the main task.
                    if (!linked(upstream, mainFunction)) {
                        addDependency(mainTask, upstreamTask, "parallel");
                    }
                }
            }
        } finally {
            if (addedMain) {
                inChain.remove(mainFunction.getId());
            }
        }
    }

    /**
     * True when {@code postFunction} may be expanded from the main function through its
     * implies link: outside a stock chain always; inside one, only functions not yet in the
     * chain that neither consume nor produce any quantity.
     */
    private static boolean followsImplies(Function postFunction) {
        // An empty set means no stock chain is being expanded on this thread.
        Set<String> inChain = FUNCTIONS_IN_STOCK_CHAIN.get();
        if (inChain.isEmpty()) {
            return true; // no stock chain being expanded: always follow
        }
        if (inChain.contains(postFunction.getId())) {
            return false; // already part of the stock chains being expanded
        }
        // A function that consumes or produces any quantity is not followed through implies while
        // a chain is open, so stock-related functions enter only through
        // StockChain.upstreamFunctions.
        return StockChain.quantities(postFunction.getConsumes()).isEmpty()
                && StockChain.quantities(postFunction.getProduces()).isEmpty();
    }

    /**
     * Checks only one direction, a upstream of b: true when b needs a function with a's id or a
     * implies one with b's id; b needing nothing and a implying nothing gives false.
     */
    private static boolean linked(Function a, Function b) throws Exception {
        Map<GJaxbEdge, Function> needs = b.getNeedsFunctions();
        if (needs != null && needs.values().stream().anyMatch(f -> f.getId().equals(a.getId()))) {
            return true;
        }
        Map<GJaxbEdge, Function> implies = a.getImpliesFunctions();
        return implies != null && implies.values().stream().anyMatch(f -> f.getId().equals(b.getId()));
    }

    /**
     * Fonctions en cours d'expansion préventive ou corrective (évite de les expanser à nouveau).
     */
    private static final ThreadLocal<Set<String>> FUNCTIONS_BEING_CORRECTED = ThreadLocal.withInitial(HashSet::new);

    /** Profondeur courante de création de graphe : les correctifs sans préventif ne s'attachent
     * qu'au niveau 0 (objectif principal). */
    private static final ThreadLocal<Integer> GRAPH_CREATION_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * These prefixes open the recovery keys; isCorrectiveCarried and the conversion test them to
     * tell implementation recoveries from event flow corrections, and the conversion also cuts the
     * potentiality name out after the prefix.
     */
    private static final String IMPLEMENTATION_RECOVERY_PREFIX = "Implementation#";
    private static final String EMERGING_OR_INTRINSIC_RECOVERY_PREFIX = "EmergingOrIntrinsic#";

    /**
     * The corrective campaign data selects potentialities by id, NOT by instance.
     * For implementation potentialities, a function carrying a near-identical clone of the
     * selected potentiality is matched too.
     */
    private boolean appliesToFunction(Function mainFunction, String potentialityId, boolean isEmergingOrIntrinsic) throws Exception {
        // The exact instance selected by the campaign data
        Potentiality selectedPotentialityInstance = mainFunction.getUcManager()
                .findInstanceByIdAndType(potentialityId, Potentiality.class);
        // An id that the use case model does not know as a Potentiality never matches.
        if (selectedPotentialityInstance == null) {
            return false;
        }
        // No clone matching here: only the selected instance's own test against this function
        // counts.
        if (isEmergingOrIntrinsic) {
            // Strict: prevented or enabled by the function
            return selectedPotentialityInstance.isPreventedOrEnabledByFunction(mainFunction);
        }
        // Beyond the exact instance, also apply to a function carrying a near identical clone
        // (same or near)
        for (Potentiality inducedPotentiality : mainFunction.getImplementationPotentialities().keySet()) {
            // The first implementation potentiality of the function that has the same id or is
            // same-or-near the selected instance gives true; a function with none gives false.
            boolean sameId = inducedPotentiality.getId().equals(potentialityId);
            boolean sameOrNear = inducedPotentiality.isSameOrNear(selectedPotentialityInstance);
            if (sameId || sameOrNear) {
                return true;
            }
        }
        return false;
    }

    private void addCorrectivesStrategyToGraph(Function mainFunction, GJaxbCampaignConfiguration campaignConfiguration) throws Exception {
        // Without campaign data no corrective is added.
        if (campaignConfiguration == null) {
            return;
        }
        // La function principale n'est retirée en fin de traitement que si elle a été ajoutée ici.
        Set<String> functionsBeingCorrected = FUNCTIONS_BEING_CORRECTED.get();
        // While the main function's id is in the set, a nested graph built for the same function
        // skips its preventive step, and addCorrectiveTask refuses a corrective function with that
        // id.
        boolean addedMain = functionsBeingCorrected.add(mainFunction.getId());
        try {
            for (GJaxbCampaignConfiguration.ImplementationPotentiality selectedPotentiality : campaignConfiguration.getImplementationPotentiality()) {
                // La comparaison se fait par id (ou par clone proche), pas par instance.
                if (!appliesToFunction(mainFunction, selectedPotentiality.getPotentialityId(), false)) {
                    continue;
                }
                for (GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality correction : selectedPotentiality.getObjectiveThatTreatsActualityGeneratedByPotentiality()) {
                    // Only the first selected corrective function of each treating objective is
                    // used; an objective with none selected is skipped.
                    if (correction.getCorrectiveFunctionsSelected().isEmpty()) {
                        continue;
                    }
                    // Passing false files the recovery under the Implementation# prefix and marks
                    // its main task as a recovery task.
                    addCorrectiveTask(mainFunction, functionsBeingCorrected, selectedPotentiality.getPotentialityId(), selectedPotentiality.getPotentialityName(), correction.getCorrectiveObjectiveId(), correction.getCorrectiveFunctionsSelected().get(0).getFunctionId(), campaignConfiguration, false);
                }
            }
            for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality selectedPotentiality : campaignConfiguration.getEmergingOrIntrinsicPotentiality()) {
                // Strict match: the potentiality must itself report being prevented or enabled by
                // this function.
                if (!appliesToFunction(mainFunction, selectedPotentiality.getPotentialityId(), true)) {
                    continue;
                }
                for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality correction : selectedPotentiality.getObjectiveThatTreatsActualityGeneratedByPotentiality()) {
                    if (correction.getCorrectiveFunctionsSelected().isEmpty()) {
                        continue;
                    }
                    addCorrectiveTask(mainFunction, functionsBeingCorrected, selectedPotentiality.getPotentialityId(), selectedPotentiality.getPotentialityName(), correction.getCorrectiveObjectiveId(), correction.getCorrectiveFunctionsSelected().get(0).getFunctionId(), campaignConfiguration, true);
                }
            }
        } finally {
            if (addedMain) {
                functionsBeingCorrected.remove(mainFunction.getId());
            }
        }
    }

    /**
     * Corrective objectives of emerging/intrinsic potentialities WITHOUT any preventive or
     * enabling function selected. Expanded only at the top level.
     */
    private void addCorrectivesWithoutPreventiveToGraph(Function mainFunction,
                                                        GJaxbCampaignConfiguration campaignConfiguration) throws Exception {
        // Called only at depth 0 from createResourceTaskGraphFromMainFunction, so these
        // correctives always hang on the top-level main task.
        if (campaignConfiguration == null) {
            return;
        }
        Set<String> functionsBeingCorrected = FUNCTIONS_BEING_CORRECTED.get();
        boolean added = functionsBeingCorrected.add(mainFunction.getId());
        try {
            for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality selectedPotentiality : campaignConfiguration.getEmergingOrIntrinsicPotentiality()) {
                // A potentiality counts as covered when at least one preventing objective has a
                // preventive function selected, or one enabling objective has an enabling function
                // selected; only uncovered potentialities go on.
                boolean preventiveSelected = selectedPotentiality.getObjectiveThatPreventsPotentiality().stream().anyMatch(preventive -> !preventive.getPreventiveFunctionsSelected().isEmpty())
                        || selectedPotentiality.getObjectiveThatEnablesPotentiality().stream().anyMatch(enabling -> !enabling.getEnablingFunctionsSelected().isEmpty());
                if (preventiveSelected) {
                    continue;
                }
                for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality.ObjectiveThatTreatsActualityGeneratedByPotentiality correction : selectedPotentiality.getObjectiveThatTreatsActualityGeneratedByPotentiality()) {
                    // isCorrectiveCarried keeps a second recovery for the same corrective
                    // objective out when a top-level task already carries one under the
                    // emerging/intrinsic prefix.
                    if (correction.getCorrectiveFunctionsSelected().isEmpty()
                            || isCorrectiveCarried(correction.getCorrectiveObjectiveId())) {
                        continue;
                    }
                    // No appliesToFunction check here: the correction is attached to this graph's
                    // main task whatever function the potentiality concerns.
                    addCorrectiveTask(mainFunction, functionsBeingCorrected, selectedPotentiality.getPotentialityId(), selectedPotentiality.getPotentialityName(), correction.getCorrectiveObjectiveId(), correction.getCorrectiveFunctionsSelected().get(0).getFunctionId(), campaignConfiguration, true);
                }
            }
        } finally {
            if (added) {
                functionsBeingCorrected.remove(mainFunction.getId());
            }
        }
    }

    /**
     * True when the corrective objective is the objective of this graph's plans
     * (ids compared without their "_c__" suffix).
     */
    private boolean isOwnObjective(String correctiveObjectiveId) throws Exception {
        // Missing plans, a plans object without objective, or a null id all give false.
        if (this.plans != null && this.plans.getObjective() != null && correctiveObjectiveId != null) {
            // Cuts from the first "_c__" to the end; for example "O1_c__2" becomes "O1", which
            // then matches an objective id "O1".
            java.util.function.Function<String, String> clean = id -> id.contains("_c__")
                    ? id.substring(0, id.indexOf("_c__")) : id;
            return clean.apply(correctiveObjectiveId).equals(clean.apply(this.plans.getObjective().getId()));
        }
        return false;
    }

    /**
     * True when a task of this graph already carries an emerging/intrinsic recovery
     * for that corrective objective.
     */
    private boolean isCorrectiveCarried(String correctiveObjectiveId) {
        // Looks only at the recovery keys of this level's tasks, not inside recovery graphs; for
        // example, key "EmergingOrIntrinsic#Leak#O7" matches objective "O7".
        for (ResourceTask task : this.tasks.values()) {
            for (String key : task.recoveryByPotentialityNames.keySet()) {
                if (key.startsWith(EMERGING_OR_INTRINSIC_RECOVERY_PREFIX)
                        && key.endsWith("#" + correctiveObjectiveId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the recovery graph of the corrective function under its own plans, files it on this
     * graph's main task under a prefixed key, links it as a parallel task and marks it as a
     * recovery or an event flow correction; this.mainTask must already be set.
     */
    private void addCorrectiveTask(Function mainFunction, Set<String> functionsBeingCorrected, String potentialityId,
                                   String potentialityName, String correctiveObjectiveId,
                                   String correctiveFunctionId, GJaxbCampaignConfiguration campaignConfiguration,
                                   boolean isEmergingOrIntrinsic) throws Exception {

// Safety net: the own objective of the graph is never treated as a corrective objective of
// itself (the graph would include its own sub-process).
        if (isOwnObjective(correctiveObjectiveId)) {
            LOG.info("Corrective objective {} is the objective of the graph of '{}': not its own recovery",
                    correctiveObjectiveId, mainFunction.getName());
            return;
        }

        // Both ids are resolved in the use case model; if either is unknown, nothing is added.
        Objective correctiveObjective = mainFunction.getUcManager().findInstanceByIdAndType(correctiveObjectiveId, Objective.class);
        Function correctiveFunction = mainFunction.getUcManager().findInstanceByIdAndType(correctiveFunctionId, Function.class);

        if (correctiveFunction == null || correctiveObjective == null) {
            return;
        }

        // a corrective under expansion is marked apart, so that its own preventive step still runs
        String correctiveMark = "corrective#" + correctiveFunction.getId();
        // A function still being expanded under its plain id or its corrective mark is refused,
        // which stops a corrective from recovering itself while its own graph is built.
        if (functionsBeingCorrected.contains(correctiveFunction.getId()) || functionsBeingCorrected.contains(correctiveMark)) {
            return;
        }

// Plans minimal du correctif : fonction corrective et objectif correctif.
        Plans correctivePlans = new Plans("Plans", mainFunction.getUcManager(), correctiveFunction, correctiveObjective);
        correctivePlans.setObjective(correctiveObjective);

        // La fonction corrective est marquée en cours de correction pendant son expansion.
        boolean added = functionsBeingCorrected.add(correctiveMark);
        ResourceTaskGraph recoveryGraph;
        try {
            // We pass the management to the sub-graph to have for instance the preventive sub-graphs of the corrective objective
            recoveryGraph = createResourceTaskGraphFromMainFunction(correctiveFunction, correctivePlans, priority, campaignConfiguration);
        } finally {
            if (added) {
                functionsBeingCorrected.remove(correctiveMark);
            }
        }

// Récupère le nom réel de la potentialité, sinon celui donné par la campagne
        Potentiality selectedPotentiality = mainFunction.getUcManager().findInstanceByIdAndType(potentialityId, Potentiality.class);
        // The model's own potentiality name wins; the campaign's name is used only when the
        // instance or its name is missing.
        String effectivePotentialityName = (selectedPotentiality != null) && (selectedPotentiality.getName() != null) ? selectedPotentiality.getName() : potentialityName;

// key: prefix + potentiality name + "#" + corrective objective id
        String key = (isEmergingOrIntrinsic ? EMERGING_OR_INTRINSIC_RECOVERY_PREFIX : IMPLEMENTATION_RECOVERY_PREFIX) + effectivePotentialityName + "#" + correctiveObjectiveId;
        this.mainTask.recoveryByPotentialityNames.put(key, recoveryGraph);

        // The recovery main task is held in the recovery graph, not in this.tasks, so the
        // conversion leaves this parallel link out and renders the recovery as a sub-process
        // instead.
        addDependency(this.mainTask, recoveryGraph.mainTask, "parallel");
// An implementation correction marks the recovery main task as a recovery task.
// A corrective emerging/intrinsic one is rather an event flow CORRECTION.
        if (!isEmergingOrIntrinsic) {
            // Only the recovery main task is flagged here; its other tasks are left as they are.
            recoveryGraph.mainTask.isRecoveryTask = true;
        } else {
// Every task of the event flow correction is protected by the main task.
            for (ResourceTask correctiveTask : recoveryGraph.tasks.values()) {
                correctiveTask.eventFlowProtectedTask = this.mainTask;
            }
        }
    }

    /**
     * The early return stops the recursion when a preventive graph leads back to a function
     * already under preventive or corrective expansion; since the id is absent on entry, the
     * finally block can remove it without checking.
     */
    private void addPreventivesStrategyToGraph(Function mainFunction, GJaxbCampaignConfiguration campaignConfiguration) throws Exception {
        if (campaignConfiguration == null) {
            return;
        }
        Set<String> functionsBeingCorrected = FUNCTIONS_BEING_CORRECTED.get();
        if (functionsBeingCorrected.contains(mainFunction.getId())) {
            return;
        }
        functionsBeingCorrected.add(mainFunction.getId());
        try {
            // Potentialities are matched by exact id against the function's implementation
            // potentialities, with no near-clone matching, for both kinds of campaign entries.
            for (Potentiality inducedPotentiality : mainFunction.getImplementationPotentialities().keySet()) {
                for (GJaxbCampaignConfiguration.ImplementationPotentiality selectedPotentiality : campaignConfiguration.getImplementationPotentiality()) {
                    if (!inducedPotentiality.getId().equals(selectedPotentiality.getPotentialityId())) {
                        continue;
                    }
                    for (GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatPreventsPotentiality preventiveProcedure : selectedPotentiality.getObjectiveThatPreventsPotentiality()) {
                        if (preventiveProcedure.getPreventiveFunctionsSelected().isEmpty()) {
                            continue;
                        }
                        // Only the first selected preventive function of each objective is
                        // expanded.
                        addPreventiveTask(mainFunction, functionsBeingCorrected, preventiveProcedure.getPreventiveFunctionsSelected().get(0).getFunctionId(), campaignConfiguration);
                    }
                    for (GJaxbCampaignConfiguration.ImplementationPotentiality.ObjectiveThatEnablesPotentiality enablingProcedure : selectedPotentiality.getObjectiveThatEnablesPotentiality()) {
                        if (enablingProcedure.getEnablingFunctionsSelected().isEmpty()) {
                            continue;
                        }
                        // Enabling functions are treated exactly like preventive ones: their graph
                        // becomes a prerequisite of the main task.
                        addPreventiveTask(mainFunction, functionsBeingCorrected, enablingProcedure.getEnablingFunctionsSelected().get(0).getFunctionId(), campaignConfiguration);
                    }
                }
                // Emerging/intrinsic entries are matched against the same implementation
                // potentialities map by id.
                for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality selectedPotentiality : campaignConfiguration.getEmergingOrIntrinsicPotentiality()) {
                    if (!inducedPotentiality.getId().equals(selectedPotentiality.getPotentialityId())) {
                        continue;
                    }
                    for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality.ObjectiveThatPreventsPotentiality preventiveProcedure : selectedPotentiality.getObjectiveThatPreventsPotentiality()) {
                        if (preventiveProcedure.getPreventiveFunctionsSelected().isEmpty()) {
                            continue;
                        }
                        addPreventiveTask(mainFunction, functionsBeingCorrected, preventiveProcedure.getPreventiveFunctionsSelected().get(0).getFunctionId(), campaignConfiguration);
                    }
                    for (GJaxbCampaignConfiguration.EmergingOrIntrinsicPotentiality.ObjectiveThatEnablesPotentiality enablingProcedure : selectedPotentiality.getObjectiveThatEnablesPotentiality()) {
                        if (enablingProcedure.getEnablingFunctionsSelected().isEmpty()) {
                            continue;
                        }
                        addPreventiveTask(mainFunction, functionsBeingCorrected, enablingProcedure.getEnablingFunctionsSelected().get(0).getFunctionId(), campaignConfiguration);
                    }
                }
            }
        } finally {
            functionsBeingCorrected.remove(mainFunction.getId());
        }
    }

    /**
     * An unknown id or a function already under expansion adds nothing.
     */
    private void addPreventiveTask(Function mainFunction, Set<String> functionsBeingCorrected, String preventiveFunctionId, GJaxbCampaignConfiguration campaignConfiguration) throws Exception {
        Function preventiveFunction = mainFunction.getUcManager().findNodeInstanceById(preventiveFunctionId);
        if ((preventiveFunction != null)
                && !functionsBeingCorrected.contains(preventiveFunction.getId())) {
            // Unlike a corrective, the preventive graph reuses this graph's plans and priority.
            ResourceTaskGraph preventiveGraph = createResourceTaskGraphFromMainFunction(preventiveFunction, this.plans, this.priority, campaignConfiguration);
            // merge returns the instance now held for the preventive main task, which may be an
            // already existing task with the same name.
            ResourceTask preventiveMain = merge(preventiveGraph);
            // When the preventive main task is this main task (same name), no self-dependency is
            // added.
            if (preventiveMain != this.mainTask) {
                addDependency(preventiveMain, this.mainTask, "prerequisite");
            }
        }
    }

    /**
     * Injecte les tâches d'un graphe imbriqué dans ce graphe : une tâche déjà portée (même
     * nom) ne se duplique pas, ses liens des deux côtés convergent sous sa tâche portée.
     * Retourne la tâche principale de l'imbriqué dans le graphe fusionné.
     */
    private ResourceTask merge(ResourceTaskGraph nested) {
        // Keyed by instance identity, so each nested task maps separately to the task that now
        // stands for it, whatever equals would say.
        Map<ResourceTask, ResourceTask> kept = new IdentityHashMap<>();
        for (ResourceTask task : nested.tasks.values()) {
            // addTask returns either the nested task itself, if newly inserted, or the task
            // already held under its name.
            kept.put(task, addTask(task));
        }
        // Convergence des liens : ceux d'une tâche déjà portée s'ajoutent à la tâche conservée
        for (Map.Entry<ResourceTask, ResourceTask> e : kept.entrySet()) {
            ResourceTask merged = e.getKey();
            ResourceTask keptTask = e.getValue();
            // A nested duplicate hands its links to the kept task; the duplicates and self-links
            // this can produce are removed by redirect.
            if (merged != keptTask) {
                keptTask.prerequisites.addAll(merged.prerequisites);
                keptTask.postrequisites.addAll(merged.postrequisites);
                keptTask.parallelTasks.addAll(merged.parallelTasks);
            }
        }
        // Each kept task is visited once, even when several nested tasks collapsed into it.
        for (ResourceTask task : new HashSet<>(kept.values())) {
            // Links still pointing at discarded nested duplicates are turned to their kept
            // counterparts.
            redirect(task.prerequisites, kept, task);
            redirect(task.postrequisites, kept, task);
            redirect(task.parallelTasks, kept, task);
            // Single-task references are turned the same way; targets outside the nested graph
            // stay as they are.
            if (task.supportedTask != null) {
                task.supportedTask = kept.getOrDefault(task.supportedTask, task.supportedTask);
            }
            if (task.eventFlowProtectedTask != null) {
                task.eventFlowProtectedTask = kept.getOrDefault(task.eventFlowProtectedTask, task.eventFlowProtectedTask);
            }
        }
        // Gives the caller the instance that now stands for the nested main task, which can be a
        // pre-existing task of this graph.
        return kept.getOrDefault(nested.mainTask, nested.mainTask);
    }

    /**
     * Repointe une liste de liens vers les tâches conservées, sans doublon, jamais
     * sur elle-même (un lien entre deux instances d'une même tâche fusionnée)
     */
    private static void redirect(List<ResourceTask> links, Map<ResourceTask, ResourceTask> kept, ResourceTask owner) {
        // Example: owner A with links [B2, A2, B], where B2 maps to B and A2 maps to A, ends with
        // [B].
        List<ResourceTask> redirected = new ArrayList<>();
        for (ResourceTask link : links) {
            ResourceTask target = kept.getOrDefault(link, link);
            if (target != owner && !redirected.contains(target)) {
                redirected.add(target);
            }
        }
        // Rewrites the list in place, so every holder of the list sees the redirected links.
        links.clear();
        links.addAll(redirected);
    }

    /**
     * Convertit le graphe de resourceTasks en un PartialSolutionWithTasksAndAssignedActors.
     * Les tâches sont construites depuis les assignations déjà acquises par ResourceTask.
     */
    public PartialSolutionWithTasksAndAssignedActors createPartialSolutionWithTasksAndAssignedActors(
            PartialReduceSolutionWithFunctions sol, GJaxbCampaignConfiguration potentialitiesManagementForOneSolution) throws Exception {
        // The result starts from the reduced solution and receives one Task per top-level
        // ResourceTask.
        PartialSolutionWithTasksAndAssignedActors res = new PartialSolutionWithTasksAndAssignedActors(sol);
        UsecaseModelManager uc = this.mainFunction.getUcManager();

        for (ResourceTask rTask : this.tasks.values()) {
            // Each task is converted with this graph's priority, main function and plans.
            Task t = convertResourceTaskToTask(rTask, this.priority, this.mainFunction, this.plans, potentialitiesManagementForOneSolution);
            res.getGraphAssignedTasks().add(t);
            // Each recovery graph is converted recursively into its own partial solution, and its
            // tasks are wrapped in a Process inside a SubProcess_Task.
            for (Map.Entry<String, ResourceTaskGraph> recoveryEntry : rTask.recoveryByPotentialityNames.entrySet()) {
                ResourceTaskGraph recoveryGraph = recoveryEntry.getValue();
                PartialReduceSolutionWithFunctions recoveryReducedSolution = new PartialReduceSolutionWithFunctions(
                        recoveryGraph.mainFunction, recoveryGraph.plans);
                List<Task> recoveryTasks = recoveryGraph.createPartialSolutionWithTasksAndAssignedActors(
                        recoveryReducedSolution, potentialitiesManagementForOneSolution).getGraphAssignedTasks();
                Process recoveryProcess = buildProcessFromAssignedTasks(recoveryGraph.mainFunction.getName() + " [sub-process]", uc, recoveryTasks);
                SubProcess_Task correction = new SubProcess_Task(recoveryGraph.mainFunction.getName(), uc);
                correction.setFunction(recoveryGraph.mainFunction);
                correction.setSubProcess(recoveryProcess);
                Objective correctiveObjective = recoveryGraph.plans.getObjective();
                // getFirst throws on an empty list, so each corrective objective must concern at
                // least one actuality.
                Actuality actualityError = correctiveObjective.getActualitiesConcerned().getFirst();
                // Emerging/intrinsic recoveries become event flow corrections of the solution;
                // implementation recoveries become exception flows on task t.
                if (recoveryEntry.getKey().startsWith(EMERGING_OR_INTRINSIC_RECOVERY_PREFIX)) {
// Corrective emerging/intrinsic : enregistré comme event flow CORRECTION de l'actualité en erreur
                    String triggerPotentialityName = null;
                    String suffix = "#" + correctiveObjective.getId();
                    if (recoveryEntry.getKey().endsWith(suffix)) {
                        // Example: key "EmergingOrIntrinsic#Leak#O7" with suffix "#O7" yields
                        // "Leak"; a key that does not end with the suffix leaves the name null.
                        triggerPotentialityName = recoveryEntry.getKey().substring(
                                EMERGING_OR_INTRINSIC_RECOVERY_PREFIX.length(),
                                recoveryEntry.getKey().length() - suffix.length());
                    }
                    res.getEventFlowCorrections().add(
                            new EventFlowCorrection(correctiveObjective.getId(), correction, actualityError, triggerPotentialityName));
                    // No exception flow is attached to t for an event flow correction.
                    continue;
                }
                Exception_Flow exceptionFlow = new Exception_Flow("Exception_Flow", uc, t, correction);
                exceptionFlow.setActualityError(actualityError);
                // Backslashes are escaped before quotes, so a name a"b becomes a\"b inside the
                // string literal of the expression; a null name gives an empty literal.
                String actualityErrorName = actualityError.getName() == null ? "" : actualityError.getName().replace("\\", "\\\\").replace("\"", "\\\"");
                GenericModelHelper.findProperty("Condition Evaluation", exceptionFlow.getModel().getProperty(), true)
                        .setValue("findNodeInstance(\"Actuality\", \"" + actualityErrorName + "\").isActive()");
                t.addTryCatchCorrection(exceptionFlow, correction);
            }
        }
// Liaison des tâches
        for (ResourceTask rTask : this.tasks.values()) {
            // Found by rTask.id, which convertResourceTaskToTask set as the model id.
            Task currentTask = res.findAssignedTaskById(rTask.id);
            for (ResourceTask prerequisitesRTask : rTask.prerequisites) {
                currentTask.getPrerequisites().add(res.findAssignedTaskById(prerequisitesRTask.id));
            }
            for (ResourceTask postrequisitesRTask : rTask.postrequisites) {
                currentTask.getPostrequisites().add(res.findAssignedTaskById(postrequisitesRTask.id));
            }
            // Seules les parallelTasks portées par ce graphe sont reliées
            for (ResourceTask parallelTasksRTask : rTask.parallelTasks) {
                // Keeps only the instance stored in this graph under that name, which leaves out
                // recovery main tasks linked by addCorrectiveTask.
                if (this.tasks.get(parallelTasksRTask.name) == parallelTasksRTask) {
                    currentTask.getParallelTasks().add(res.findAssignedTaskById(parallelTasksRTask.id));
                }
            }
        }
        return res;
    }

    // Construit un Process a partir d'une liste de Task (prealablement creees).
    private static Process buildProcessFromAssignedTasks(String name, UsecaseModelManager ucm, List<Task> tasks) throws Exception {
        // The process is created active, and the tasks are added before any flow is drawn.
        Process process = new Process(name, GJaxbStatusType.ACTIVE, ucm);
        for (Task task : tasks) {
            process.addTask(task);
        }
        Map<String, Sequence_Flow> seqFlowCache = new HashMap<>();
        // Edges come only from prerequisites; postrequisites decide only whether a task is linked
        // to the end event. Example: with A a prerequisite of B, the flows are start→A, A→B and
        // B→end, plus A→end if A has no postrequisites.
        for (Task task : tasks) {
            if (task.getPrerequisites().isEmpty()) {
                Sequence_Flow sf = new Sequence_Flow("SequenceFlow", ucm, process.getStartEvent(), task);
                process.getSequenceFlows().add(sf);
                process.getStartEvent().addDirectSuccessors(sf);
                task.addDirectPredecessors(sf);
            }
            for (Task predecessor : task.getPrerequisites()) {
                // The cache keyed by "predecessorId__taskId" keeps the same predecessor pair from
                // getting two sequence flows.
                String key = predecessor.getId() + "__" + task.getId();
                if (!seqFlowCache.containsKey(key)) {
                    Sequence_Flow sf = new Sequence_Flow("SequenceFlow", ucm, predecessor, task);
                    seqFlowCache.put(key, sf);
                    process.getSequenceFlows().add(sf);
                    predecessor.addDirectSuccessors(sf);
                    task.addDirectPredecessors(sf);
                }
            }
            if (task.getPostrequisites().isEmpty()) {
                Sequence_Flow sf = new Sequence_Flow("SequenceFlow", ucm, task, process.getEndEvent());
                process.getSequenceFlows().add(sf);
                process.getEndEvent().addDirectPredecessors(sf);
                task.addDirectSuccessors(sf);
            }
        }
        return process;
    }

    // Convertis une resourceTask en task
    private static Task convertResourceTaskToTask(ResourceTask rTask, Priority priority, Function mainFunction, Plans plans, GJaxbCampaignConfiguration potentialitiesManagementForOneSolution) throws Exception {
        UsecaseModelManager uc = mainFunction.getUcManager();
        // The main-task flag compares function instances by identity, not by id.
        Task t = new Task(rTask.name, priority.getValue(), rTask.function, rTask.plans, rTask.function == mainFunction, potentialitiesManagementForOneSolution);
        // The model id is set to the ResourceTask id, which findAssignedTaskById relies on during
        // linking.
        t.getModel().setId(rTask.id);
        if (rTask.assignedActor != null) {
            // The actor and the resources are resolved by id in the use case model, so the Task
            // holds model instances rather than the simplified ones.
            t.setAssignedActor(uc.findNodeInstanceById(rTask.assignedActor.id));
        }
        for (SimpleResource srsc : rTask.assignedResources.values()) {
            t.getConsumes().getResources().add(uc.findNodeInstanceById(srsc.id));
        }
        // Must run after the resources are added, since it reads them from the task's consumes.
        rewriteTaskConsumesProperty(t);
        return t;
    }

    /**
     * Rewrites the task's model property 'consumes' so that it describes the resource instances
     * assigned to the task: role-level entries are dropped and each assigned instance not yet
     * listed is added as a from-instance entry.
     */
    private static void rewriteTaskConsumesProperty(Task t) throws Exception {
        // A missing, null or blank property starts from an empty array.
        GJaxbProperty consumesProp = GenericModelHelper.findProperty("consumes", t.getModel().getProperty());
        GJaxbResourcesManagementArrayTO rscArray = null;
        if (consumesProp != null && consumesProp.getValue() != null && !consumesProp.getValue().isBlank()) {
            // The stored value is the content held under "resourcesManagementArrayTO", so it is
            // wrapped in that key to unmarshal it as a GJaxbResourcesManagementArrayTO.
            rscArray = JSONJAXBContext.getInstance().unmarshall(
                    "{ \"resourcesManagementArrayTO\" : " + consumesProp.getValue() + " }", GJaxbResourcesManagementArrayTO.class);
        }
        if (rscArray == null) {
            rscArray = new GJaxbResourcesManagementArrayTO();
        }
// The role-level entries do not describe the assigned instances: they are replaced
rscArray.getResource().removeIf(rsc -> rsc.getType() == GJaxbResourceOriginType.FROM_ROLE);
        // Instance entries already present are matched by instance id, so assigned resources that
        // are already listed are not added twice.
        for (Resource<?> assignedRsc : t.getConsumes().getResources()) {
            boolean alreadyPresent = false;
            for (GJaxbResourcesManagementArrayTO.Resource existing : rscArray.getResource()) {
                if (existing.isSetFromInstance()
                        && existing.getFromInstance().getInstance() != null
                        && assignedRsc.getId().equals(existing.getFromInstance().getInstance().getId())) {
                    alreadyPresent = true;
                    break;
                }
            }
            if (!alreadyPresent) {
                GJaxbResourcesManagementArrayTO.Resource entry = new GJaxbResourcesManagementArrayTO.Resource();
                entry.setType(GJaxbResourceOriginType.FROM_INSTANCE);
                entry.setFromInstance(new GJaxbImpactedInstance());
                entry.getFromInstance().setInstance(new GJaxbImpactedInstance.Instance());
                entry.getFromInstance().getInstance().setId(assignedRsc.getId());
                entry.getFromInstance().getInstance().setType(assignedRsc.getType());
                entry.getFromInstance().getInstance().setName(assignedRsc.getName());
                rscArray.getResource().add(entry);
            }
        }
        // Marshalling yields the wrapped object; only the content under the key is stored, in the
        // same shape the property is read in.
        String json = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(rscArray))
                .get("resourcesManagementArrayTO").toString();
        GenericModelHelper.findProperty("consumes", t.getModel().getProperty(), true).setValue(json);
    }

    /**
     * Plain setter; copyNodesOnly uses it to carry the details over to the copied graph.
     */
    public void setResourcesCombinatoryDetails(GJaxbMessageType functionCombinatoryRsc) {
        this.functionCombinatoryResourcesDetails = functionCombinatoryRsc;
    }

    public GJaxbMessageType getResourcesCombinatoryDetails() {
        return this.functionCombinatoryResourcesDetails;
    }
}
