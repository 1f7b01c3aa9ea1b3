/*
 * Turns an ordered plan of per-objective reduced solutions into one scheduled process with actors
 * and resources assigned to its tasks. solve groups objectives by main function and computes each
 * function's resource/actor combinatory on a two-thread producer/consumer pair: an assigner fills
 * a queue ended by ResourceAssigner.POISON_KILL, and a classifier turns each graph into a partial
 * solution. The main thread polls the futures, then reuses or copies the combinatory for every
 * objective, bucketed by expertise. It then repeatedly picks one candidate per objective and calls
 * createProcess until a process builds, an objective runs out of candidates, or 1000 attempts
 * pass. Progress and error results go to the shared campaign results queue, and the progress
 * report is set to CRASHED on unexpected failures.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.commons.utils.ExceptionHelper;
import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.gov.process.mining.improver.ProcessImproversManager;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.campaign.CampaignResult;
import fr.belmerix.gind.workflow.deduction.campaign.ErrorResult;
import fr.belmerix.gind.workflow.deduction.campaign.ProgressResult;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.EventFlowCorrection;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialReduceSolutionWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PlanWithFunctions;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.TimeSlot;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Event_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Solution;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.deduction.resources.ActorCandidateRanker;
import fr.belmerix.gind.workflow.deduction.resources.ResourceActor;
import fr.belmerix.gind.workflow.deduction.resources.ResourceAssigner;
import fr.belmerix.gind.workflow.deduction.resources.ResourceAssignmentException;
import fr.belmerix.gind.workflow.deduction.resources.ResourceTaskGraph;
import fr.belmerix.gind.workflow.deduction.resources.SharedTasks;
import fr.belmerix.gind.workflow.deduction.resources.SimpleResource;
import fr.belmerix.gind.workflow.deduction.resources.StockIterations;
import fr.belmerix.gind.workflow.deduction.scheduler.ProjectedWaits;
import fr.belmerix.gind.workflow.deduction.scheduler.ScheduleProcess;
import fr.belmerix.gind.workflow.deduction.scheduler.ScheduleTask;
import fr.belmerix.gind.workflow.deduction.scheduler.Scheduler;
import fr.belmerix.gind.workflow.report.GJaxbDeductionCampaignStatusType;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;
import fr.belmerix.gind.workflow.report.GJaxbError;
import fr.belmerix.gind.workflow.report.GJaxbErrorReport;
import fr.belmerix.gind.workflow.report.GJaxbMessageType;
import fr.belmerix.gind.workflow.report.GJaxbProgressionReport;
import fr.belmerix.gind.workflow.utils.indicators.HLIndicatorManager;

import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RioDefaultPlanner extends AbstractPlanner {

    private static Logger LOG = LoggerFactory.getLogger(RioDefaultPlanner.class.getName());
    private GJaxbDeductionModeType solutionMode = null;
    private AbstractDeductionStrategy.ACTORS_SELECTION_MODE actorsSelectionMode = null;
    private GJaxbErrorReport errorReport = null;
    /**
     * Parent message of the campaign report; solve appends one sub-message per main function whose
     * combinatory it computes, holding the task graph size and a live combinatory counter.
     */
    private GJaxbMessageType functionsGraphDetails = null;
    /**
     * Passed unchanged as the combination count argument to ResourceAssigner, both when assigning
     * and when estimating.
     */
    private Integer numberOfResourceCombinations = null;
    /**
     * Output channel read outside this class: every ProgressResult and ErrorResult produced here,
     * including the one per received graph, is added to it.
     */
    private BlockingQueue<CampaignResult> campaignResultsQueue = null;
    /**
     * Shared progress report, resent inside a ProgressResult after each update; on an unexpected
     * failure its status is set to CRASHED and its error is filled in before the crash report is
     * queued.
     */
    private GJaxbProgressionReport currentProgressReport = null;
    private HLIndicatorManager indicatorManager = null;
    /**
     * Both flags are forwarded by solve to createProcess, which inserts moves and/or waits only
     * when at least one is true.
     */
    private boolean activateMoveImprover;
    private boolean activateWaitImprover;
    /**
     * Stays null until setActorCandidateRanker is called, and is passed as is to each
     * ResourceAssigner this planner builds.
     */
    private ActorCandidateRanker actorCandidateRanker;

    /**
     * Main functions already met by this planner. Lets their resources combinatory be
     * reset only once, even when a function is reachable from several objectives.
     */
    private final Set<Function> mainFunctionsSeenThisRun = ConcurrentHashMap.newKeySet();

    /**
     * Only stores its arguments; nothing is computed until solve or
     * estimateMaxCombinationsForMainFunction runs.
     */
    public RioDefaultPlanner(UsecaseModelManager uc, GJaxbDeductionModeType solutionMode, AbstractDeductionStrategy.ACTORS_SELECTION_MODE actorsSelectionMode, Integer numberOfResourceCombinations, GJaxbErrorReport errorReport, GJaxbMessageType functionsGraphDetails, BlockingQueue<CampaignResult> campaignResultsQueue, GJaxbProgressionReport currentProgressReport, boolean activateMoveImprover, boolean activateWaitImprover) {
        super(uc);
        this.solutionMode = solutionMode;
        this.actorsSelectionMode = actorsSelectionMode;
        this.errorReport = errorReport;
        this.functionsGraphDetails = functionsGraphDetails;
        this.numberOfResourceCombinations = numberOfResourceCombinations;
        this.campaignResultsQueue = campaignResultsQueue;
        this.currentProgressReport = currentProgressReport;
        this.activateMoveImprover = activateMoveImprover;
        this.activateWaitImprover = activateWaitImprover;
    }

    /**
     * Must be called before solve or the estimate if a ranker is to be used, since each
     * ResourceAssigner captures the value at construction.
     */
    public void setActorCandidateRanker(ActorCandidateRanker actorCandidateRanker) {
        this.actorCandidateRanker = actorCandidateRanker;
    }

    /**
     * Estimates the maximum number of resource/actor combinations of one main function
     * (see {@link ResourceTaskGraph#createResourceTaskGraphFromMainFunction}) with the
     * available resources and actors of the given plans edge.
     */
    public long estimateMaxCombinationsForMainFunction(Function mainFunction, Plans plansEdge,
                                                       Priority priority,
                                                       GJaxbCampaignConfiguration potentialitiesManagementForOneSolution) throws Exception {
        // Availability is rebuilt from the usecase manager and the plans edge on each call, so the
        // estimate reflects the current model and not the lists rotated inside solve.
        Map<String, List<SimpleResource>> availableResources = SimpleResource.createAllAvailableResources(uc, plansEdge);
        Map<String, List<ResourceActor>> availableActors = ResourceActor.createAllAvailableActors(uc, actorsSelectionMode, plansEdge);
        ResourceTaskGraph resourceTaskGraph = ResourceTaskGraph.createResourceTaskGraphFromMainFunction(mainFunction, plansEdge, priority, potentialitiesManagementForOneSolution);
        ResourceAssigner assigner = new ResourceAssigner(availableResources, availableActors, actorCandidateRanker, potentialitiesManagementForOneSolution);
        // Uses the same inputs as the assignment path of solve but no result queue, so nothing is
        // enumerated into a function's combinatory here.
        return assigner.estimateMaxCombinations(resourceTaskGraph, numberOfResourceCombinations);
    }

    /**
     * Returns the selected solution (null when the plan has no problem) together with one
     * candidate list per objective; throws when a function has no valid combination, when a worker
     * task failed, or when no process could be built.
     */
    public PlanWithResourcesResolverResult solve(PlanWithFunctions orderedPlan) throws Exception {

        // One list per objective of the plan, in plan order, filled in the second phase and
        // returned as is in the result.
        List<List<PartialSolutionWithTasksAndAssignedActors>> unorderedSubProblems = Collections.synchronizedList(new ArrayList<>());

        // One sorted map per objective, in plan order; each key is an expertise value and maps to
        // the objective and its candidates with that value, so lastKey is the best expertise.
        List<SortedMap<Double, Map.Entry<PartialReduceSolutionWithFunctions, List<PartialSolutionWithTasksAndAssignedActors>>>> solForAllObjectivesWithActorsOrderedByExpertise = Collections.synchronizedList(new ArrayList<>());

        Solution bestSolutionWithBestActors = null;

        // With no problem to solve, every phase is skipped and the result carries a null solution
        // and an empty list.
        if (orderedPlan.getOrderedAndReducedSolutionForEachProblems().size() > 0) {

            // Collaboration and knowledge space names are read from the first objective's main
            // function only and reused for the whole process.
            String collaborationName = orderedPlan.getOrderedAndReducedSolutionForEachProblems().get(0).getMainFunction().getUcManager().getCollaborationName();
            String knowledgeSpaceName = orderedPlan.getOrderedAndReducedSolutionForEachProblems().get(0).getMainFunction().getUcManager().getKnowledgeSpaceName();

            // Rotation of actors and resources is skipped for the first function whose combinatory
            // is computed here; functions that only wait do not clear this flag.
            boolean first = true;

            //permet de regrouper les fonction identique entre les differents solution par objectifs
            Map<Function, List<PartialReduceSolutionWithFunctions>> groupObjectivesByFunctions = groupObjectivesByFunctions(orderedPlan.getOrderedAndReducedSolutionForEachProblems());

            // Keyed by the representative objective solution: the value holds either the assign
            // and classify futures, or null, null and a wait future, and its size tells the poll
            // loop which case applies.
            Map<PartialReduceSolutionWithFunctions, List<Future<?>>> executorsTasks = Collections.synchronizedMap(new HashMap<>());

            // Groups come from a HashMap, so the order in which functions are computed, and thus
            // which one is rotated, is not the plan order.
            for (Map.Entry<Function, List<PartialReduceSolutionWithFunctions>> groupObjectivesByFunction : groupObjectivesByFunctions.entrySet()) {

                // On ne s'interesse qu'a une solution originale par main function
                PartialReduceSolutionWithFunctions solForOneObjective = groupObjectivesByFunction.getValue().getFirst();
                // Only the first objective of each group drives the computation; the other
                // objectives of the group get the result in the second phase.
                Function mainFunction = groupObjectivesByFunction.getKey();

                // Holding the Function's monitor makes the reset, the null check and the creation
                // of the combinatory one step for any thread that synchronizes on the same
                // Function.
                synchronized (mainFunction) {
                    // si la fonction repond a plusieurs objectifs, il ne faut la reset qu'une seule fois
                    if (mainFunctionsSeenThisRun.add(mainFunction)) {
                        // add returns true only the first time this planner meets the function, so
                        // the reset clears any combinatory left by an earlier solve exactly once.
                        mainFunction.resetResourcesTaskGraphCombinatory();
                    }

                    // Si on a pas déjà calculé la combinatoire pour une autre solution originale
                    if (mainFunction.getResourcesTaskGraphCombinatory() == null) {

                        //Creation du set de combinaison
                        mainFunction.createResourcesTaskGraphCombinatory();

                        Map<String, List<SimpleResource>> availableResources;
                        Map<String, List<ResourceActor>> availableActors;

                        ResourceTaskGraph resourceTaskGraph;
                        try {
                            //On recherche l'ensemble des acteurs et ressources disponibles pour les taches
                            availableResources = SimpleResource.createAllAvailableResources(uc, solForOneObjective.getPlansEdge());
                            availableActors = ResourceActor.createAllAvailableActors(uc, actorsSelectionMode, solForOneObjective.getPlansEdge());

                            // graph of task element for resouces and actors assignment and task compatibilty
                            resourceTaskGraph = ResourceTaskGraph.createResourceTaskGraphFromMainFunction(mainFunction, solForOneObjective.getPlansEdge(), solForOneObjective.getPriority(), orderedPlan.getCampaignConfiguration());
                        } catch (Exception e) {
                            // Setting the completion flag on failure releases any waiter polling
                            // it before the exception ends solve.
                            mainFunction.resourcesTaskGraphCombinatoryIsCompleted(true);
                            throw e;
                        }

                        //On lance deux etapes en parrallel
                        ExecutorService executor = Executors.newFixedThreadPool(2);

                        // Report tree for this function: its name, the number of functions in its
                        // recursive graph, and a combinatory counter that starts at 0 and is
                        // updated as graphs arrive.
                        GJaxbMessageType functionDetails = new GJaxbMessageType();
                        functionDetails.setContent(mainFunction.getName());
                        GJaxbMessageType graphTasks = new GJaxbMessageType();
                        functionDetails.getSubMessage().add(graphTasks);
                        graphTasks.setContent("Tasks graph (pre/post/support): " + mainFunction.getAllFunctionsRecursively().size());
                        GJaxbMessageType functionCombinatoryRsc = new GJaxbMessageType();
                        functionDetails.getSubMessage().add(functionCombinatoryRsc);
                        functionCombinatoryRsc.setContent("Resources combinatory: 0");
                        // The graph receives the counter message so it can be updated from inside
                        // the assignment.
                        resourceTaskGraph.setResourcesCombinatoryDetails(functionCombinatoryRsc);

                        functionsGraphDetails.getSubMessage().add(functionDetails);
                        // A progress result is queued right away so readers see the new function
                        // entry before any combination is found.
                        campaignResultsQueue.add(new ProgressResult(currentProgressReport));

                        //Si ce n'est pas la premiere fonction, on permute les acteurs et ressources afin d'aller vers d'autre combinaison possible
                        if (!first) {
                            for (Map.Entry<String, List<ResourceActor>> entry : availableActors.entrySet()) {
                                List<ResourceActor> actors = entry.getValue();
                                if (!actors.isEmpty()) {
                                    ResourceActor firstElement = actors.remove(0); // Retirer premier élément
                                    actors.add(firstElement); // Ajouter à la fin
                                }
                            }

                            for (Map.Entry<String, List<SimpleResource>> entry : availableResources.entrySet()) {
                                List<SimpleResource> resources = entry.getValue();
                                if (!resources.isEmpty()) {
                                    SimpleResource firstElement = resources.remove(0); // Retirer premier élément
                                    resources.add(firstElement); // Ajouter à la fin
                                }
                            }
                        }

                        first = false;

                        ResourceAssigner assigner = new ResourceAssigner(availableResources, availableActors, actorCandidateRanker, orderedPlan.getCampaignConfiguration());

                        // Hand-off queue between producer and consumer; the POISON_KILL sentinel,
                        // compared by identity, tells the consumer no more graphs will come.
                        LinkedBlockingQueue<ResourceTaskGraph> resultCombiQueue = new LinkedBlockingQueue<>();
                        // Producer: valid graphs go into the result queue; on failure the catch
                        // adds POISON_KILL itself so the consumer's take cannot block forever.
                        Future<?> tasksAssign = executor.submit(() -> {
                            try {
                                assigner.assignResourcesAndActors(resourceTaskGraph, numberOfResourceCombinations, resultCombiQueue);
                            } catch (Exception e1) {
                                // A resource/actor shortage is only logged as a warning and does not crash the campaign
                                boolean isResourceShortage = ResourceAssignmentException.isResourceAssignmentFailure(e1);
                                if (isResourceShortage) {
                                    LOG.warn(e1.getMessage());
                                } else {
                                    LOG.error(e1.getMessage(), e1);
                                }
                                // The message is kept on the function so the empty-combinatory
                                // check after the poll loop can report it as the cause.
                                mainFunction.setResourceAssignmentFailureReason(e1.getMessage());
                                resultCombiQueue.add(ResourceAssigner.POISON_KILL);
                                Thread.currentThread().interrupt();

                                GJaxbErrorReport errorT1Report = new GJaxbErrorReport();
                                errorT1Report.setError(new GJaxbError());
                                errorT1Report.getError().setErrorMessage(e1.getMessage());
                                errorT1Report.getError().setErrorStacktrace(ExceptionHelper.getStackTraceAsString(e1));

                                // An ErrorResult is queued in both cases, but a CRASHED progress
                                // report only for failures that are not a resource shortage.
                                campaignResultsQueue.add(new ErrorResult(errorT1Report));
                                if (!isResourceShortage) {
                                    // Unexpected failure: the campaign ends in CRASHED
                                    GJaxbProgressionReport crashReport = new GJaxbProgressionReport();
                                    crashReport.setError(errorT1Report.getError());
                                    crashReport.setDeductionCampaignStatus(GJaxbDeductionCampaignStatusType.CRASHED);
                                    currentProgressReport.setDeductionCampaignStatus(GJaxbDeductionCampaignStatusType.CRASHED);
                                    currentProgressReport.setError(crashReport.getError());
                                    campaignResultsQueue.add(new ProgressResult(crashReport));
                                }
                                // This future is never read with get; the poll loop only checks
                                // isDone and may cancel it, so this exception does not reach solve
                                // by that path.
                                throw new RuntimeException(e1);
                            }

                        });

                        // Consumer: turns each graph into a partial solution for the
                        // representative objective and returns the function with its counter
                        // message once the sentinel arrives.
                        Future<AbstractMap.SimpleEntry<Function, GJaxbMessageType>> tasksClassify = executor.submit(() -> {
                            try {
                                List<PartialSolutionWithTasksAndAssignedActors> unorderedSolsForOneObjective = new ArrayList<>();

                                // Counts graphs received so far, shown live in the combinatory
                                // counter message.
                                int cptRscs = 0;
                                while (true) {

                                    // take blocks until the producer adds a graph or the sentinel.
                                    ResourceTaskGraph validResourceTaskGraphForOneObjective = resultCombiQueue.take();

                                    if (validResourceTaskGraphForOneObjective == ResourceAssigner.POISON_KILL) {
                                        //Mise a jour de la combinatoire
                                        mainFunction.getResourcesTaskGraphCombinatory().addAll(unorderedSolsForOneObjective);

                                        return new AbstractMap.SimpleEntry<>(mainFunction, functionCombinatoryRsc);
                                    }

                                    cptRscs++;
                                    functionCombinatoryRsc.setContent("Resources combinatory: " + cptRscs);
                                    // One progress result is queued per graph, for example 40
                                    // graphs queue 40 results.
                                    campaignResultsQueue.add(new ProgressResult(currentProgressReport));

                                    // ordered solution with task, assigned actors and schedule TS
                                    PartialSolutionWithTasksAndAssignedActors partialAssignedTasksGraph = validResourceTaskGraphForOneObjective.createPartialSolutionWithTasksAndAssignedActors(solForOneObjective, orderedPlan.getCampaignConfiguration());
                                    unorderedSolsForOneObjective.add(partialAssignedTasksGraph);

                                    LOG.trace("task graphs for {} - {}: {}", solForOneObjective.getObjective().getName(), solForOneObjective.getMainFunction().getName(), unorderedSolsForOneObjective.size());

                                }
                            } catch (Exception e1) {
                                LOG.error(e1.getMessage(), e1);
                                Thread.currentThread().interrupt();

                                GJaxbErrorReport errorT1Report = new GJaxbErrorReport();
                                errorT1Report.setError(new GJaxbError());
                                errorT1Report.getError().setErrorMessage(e1.getMessage());
                                errorT1Report.getError().setErrorStacktrace(ExceptionHelper.getStackTraceAsString(e1));

                                campaignResultsQueue.add(new ErrorResult(errorT1Report));

                                // Unexpected failure downstream: the campaign ends in CRASHED
                                GJaxbProgressionReport crashReport = new GJaxbProgressionReport();
                                crashReport.setError(errorT1Report.getError());
                                crashReport.setDeductionCampaignStatus(GJaxbDeductionCampaignStatusType.CRASHED);
                                currentProgressReport.setDeductionCampaignStatus(GJaxbDeductionCampaignStatusType.CRASHED);
                                currentProgressReport.setError(crashReport.getError());
                                campaignResultsQueue.add(new ProgressResult(crashReport));

                                throw new RuntimeException(e1);
                            } finally {
                                // Shutdown runs on both exits but does not interrupt the producer;
                                // a still running assigner is cancelled later by the poll loop.
                                executor.shutdown();
                            }
                        });

                        executorsTasks.put(solForOneObjective, Arrays.asList(tasksAssign, tasksClassify));
                    } else {

                        // Another computation claimed this function, so this objective waits for
                        // its completion flag instead of computing.
                        LOG.trace("Wait Graph already calculated !!!");

                        // Single-thread pool whose task checks the completion flag every 500 ms
                        // and returns the function once it is set.
                        ExecutorService executor = Executors.newFixedThreadPool(1);

                        Future<Function> tasksWait = executor.submit(() -> {
                            try {
                                while (true) {
                                    if (mainFunction.isResourcesTaskGraphCombinatoryIsCompleted()) {
                                        return mainFunction;
                                    } else {
                                        Thread.sleep(500); // Attendre avant la prochaine vérification
                                        LOG.trace("wait end of resources graph calculation");
                                    }
                                }
                            } catch (Exception e1) {
                                LOG.error(e1.getMessage(), e1);
                                Thread.currentThread().interrupt();

                                GJaxbErrorReport errorT1Report = new GJaxbErrorReport();
                                errorT1Report.setError(new GJaxbError());
                                errorT1Report.getError().setErrorMessage(e1.getMessage());
                                errorT1Report.getError().setErrorStacktrace(ExceptionHelper.getStackTraceAsString(e1));

                                campaignResultsQueue.add(new ErrorResult(errorT1Report));

                                // Unexpected failure downstream: the campaign ends in CRASHED
                                GJaxbProgressionReport crashReport = new GJaxbProgressionReport();
                                crashReport.setError(errorT1Report.getError());
                                crashReport.setDeductionCampaignStatus(GJaxbDeductionCampaignStatusType.CRASHED);
                                currentProgressReport.setDeductionCampaignStatus(GJaxbDeductionCampaignStatusType.CRASHED);
                                currentProgressReport.setError(crashReport.getError());
                                campaignResultsQueue.add(new ProgressResult(crashReport));

                                throw new RuntimeException(e1);
                            } finally {
                                executor.shutdown();
                            }
                        });
                        // The two nulls keep the wait future at index 2 so the poll loop
                        // recognizes this case by a list size of 3.
                        executorsTasks.put(solForOneObjective, Arrays.asList(null, null, tasksWait));
                    }

                }
            }

            boolean executorsEnded = false;

            // Each pass sleeps 500 ms, then checks every entry, and ends only when a pass finds
            // every classify future done.
            while (!executorsEnded) {
                Thread.sleep(500); // Attendre avant la prochaine vérification
                executorsEnded = true;
                for (Map.Entry<PartialReduceSolutionWithFunctions, List<Future<?>>> entry : executorsTasks.entrySet()) {

                    Future<?> tasksAssign = entry.getValue().get(0);
                    Future<AbstractMap.SimpleEntry<Function, GJaxbMessageType>> tasksClassify = (Future<AbstractMap.SimpleEntry<Function, GJaxbMessageType>>) entry.getValue().get(1);

                    if (entry.getValue().size() == 3) {
                        Future<Function> tasksWait = (Future<Function>) entry.getValue().get(2);
                        // get blocks this pass until the other computation sets the completion
                        // flag, and rethrows if the waiting task failed.
                        Function mainFunction = tasksWait.get();
                        LOG.debug("all tasks combinatory with resources realized for objective {}: {} ({})", entry.getKey().getObjective(), entry.getKey().getMainFunction().getName(), mainFunction.getResourcesTaskGraphCombinatory().size());
                    } else {
                        if (tasksClassify.isDone()) {
                            // get on a finished classifier returns at once, or rethrows its
                            // failure, which ends solve.
                            Function mainFunction = tasksClassify.get().getKey();
                            GJaxbMessageType functionCombinatoryRsc = tasksClassify.get().getValue();

                            LOG.debug("all tasks combinatory with resources realized for objective {}: {} ({})", entry.getKey().getObjective(), entry.getKey().getMainFunction().getName(), mainFunction.getResourcesTaskGraphCombinatory().size());

                            // An empty combinatory after the classifier returned means no valid
                            // combination: solve fails with the cause kept by the producer, or a
                            // generic note when none was kept.
                            if (mainFunction.getResourcesTaskGraphCombinatory().isEmpty()) {
                                // No valid actor/resource combination found
                                String reason = mainFunction.getResourceAssignmentFailureReason();
                                throw new ResourceAssignmentException("Impossible to find any valid actor/resource combination for function: "
                                        + mainFunction.getName() + " (including its preventive/corrective requirements)"
                                        + (reason != null ? " - cause: " + reason : " - no specific cause was captured."));
                            }
                            functionCombinatoryRsc.setContent("Resources combinatory: " + mainFunction.getResourcesTaskGraphCombinatory().size());
                            campaignResultsQueue.add(new ProgressResult(currentProgressReport));
                            // Setting the flag here releases every waiter of this function;
                            // finished entries are handled again on each later pass while others
                            // run, so this block must stay repeatable.
                            mainFunction.resourcesTaskGraphCombinatoryIsCompleted(true);
                            if (tasksAssign != null && !tasksAssign.isDone()) {
                                // cancel(true) interrupts the producer if it is still running
                                // after the consumer returned.
                                tasksAssign.cancel(true); // Arrêter la tâche si elle n'est pas terminée
                            }
                        } else {
                            executorsEnded = false;
                        }
                    }
                }
            }

            // The map is reused for the resource switch futures of the second phase.
            executorsTasks.clear();

            // Second phase: every objective of the plan, including those sharing a main function,
            // gets its own candidates and its own expertise map.
            for (PartialReduceSolutionWithFunctions solForOneObjective : orderedPlan.getOrderedAndReducedSolutionForEachProblems()) {
                SortedMap<Double, Map.Entry<PartialReduceSolutionWithFunctions, List<PartialSolutionWithTasksAndAssignedActors>>> solForOneObjectiveWithActorsOrderedByExpertise = Collections.synchronizedSortedMap(new TreeMap<>());
                solForAllObjectivesWithActorsOrderedByExpertise.add(solForOneObjectiveWithActorsOrderedByExpertise);

                Function mainFunction = solForOneObjective.getMainFunction();

                List<PartialSolutionWithTasksAndAssignedActors> firstResourcesTaskGraphCombinatory = mainFunction.getResourcesTaskGraphCombinatory();

                // ordre aleatoire de candidat
                List<PartialSolutionWithTasksAndAssignedActors> unorderedSolsForOneObjective = new ArrayList<>();

                unorderedSubProblems.add(unorderedSolsForOneObjective);

                // combinatory computed for this same objective: reused as is, else switched to this objective
                if (solForOneObjective.getPlansEdge() == mainFunction.getResourcesTaskGraphCombinatory().getFirst().getSolutionWithFunctions().getPlansEdge()) {

                    unorderedSolsForOneObjective.addAll(firstResourcesTaskGraphCombinatory);
                    LOG.trace("Already calculated !!!!");

                    // Candidates are bucketed by expertise value, for example values 0.8, 0.5 and
                    // 0.8 give two keys with two and one candidates.
                    for (PartialSolutionWithTasksAndAssignedActors ps : firstResourcesTaskGraphCombinatory) {
                        if (solForOneObjectiveWithActorsOrderedByExpertise.get(ps.getExpertise().getValue()) == null) {
                            solForOneObjectiveWithActorsOrderedByExpertise.put(ps.getExpertise().getValue(), Map.entry(solForOneObjective, new ArrayList<>()));
                        }
                        solForOneObjectiveWithActorsOrderedByExpertise.get(ps.getExpertise().getValue()).getValue().add(ps);
                    }
                } else {
                    LOG.trace("find graph already calculated for obj: {}", solForOneObjective);

                    // The copy for another objective runs on a single-thread pool, which its own
                    // task shuts down when finished.
                    ExecutorService executor = Executors.newFixedThreadPool(1);
                    Future<Integer> tasksSwitcher = executor.submit(() -> {
                        try {
                            LOG.trace("switch resources...");

                            List<PartialSolutionWithTasksAndAssignedActors> newResourcesTaskGraphCombinatory = new ArrayList<>();
                            for (PartialSolutionWithTasksAndAssignedActors ps : firstResourcesTaskGraphCombinatory) {
                                // copyAndSwitchObjective rebinds the candidate to this objective's
                                // plans edge, so the shared combinatory is left for the objective
                                // it was built for.
                                PartialSolutionWithTasksAndAssignedActors newPs = ps.copyAndSwitchObjective(solForOneObjective.getPlansEdge());
                                newResourcesTaskGraphCombinatory.add(newPs);
                                if (solForOneObjectiveWithActorsOrderedByExpertise.get(newPs.getExpertise().getValue()) == null) {
                                    solForOneObjectiveWithActorsOrderedByExpertise.put(newPs.getExpertise().getValue(), Map.entry(solForOneObjective, new ArrayList<>()));
                                }
                                solForOneObjectiveWithActorsOrderedByExpertise.get(newPs.getExpertise().getValue()).getValue().add(newPs);
                            }
                            unorderedSolsForOneObjective.addAll(newResourcesTaskGraphCombinatory);

                            // The count is only used for the log line of the poll loop.
                            return unorderedSolsForOneObjective.size();
                        } catch (Exception e1) {
                            LOG.error(e1.getMessage(), e1);
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e1);
                        } finally {
                            executor.shutdown();
                        }
                    });

                    // Only switched objectives get a future; reused ones were filled synchronously
                    // above.
                    executorsTasks.put(solForOneObjective, Arrays.asList(tasksSwitcher));
                }

            }

            executorsEnded = false;

            // Waits for every switch task; get on a finished task returns its count or rethrows
            // its failure.
            while (!executorsEnded) {
                Thread.sleep(500); // Attendre avant la prochaine vérification
                executorsEnded = true;
                for (Map.Entry<PartialReduceSolutionWithFunctions, List<Future<?>>> entry : executorsTasks.entrySet()) {
                    Future<Integer> tasksSwitcher = (Future<Integer>) entry.getValue().getFirst();

                    if (tasksSwitcher.isDone()) {
                        LOG.debug("switch resources combinatories realized for objective {}: {} ({})", entry.getKey().getObjective(), entry.getKey().getMainFunction().getName(), tasksSwitcher.get());
                        campaignResultsQueue.add(new ProgressResult(currentProgressReport));
                    } else {
                        executorsEnded = false;
                    }
                }
            }

            // Third phase: each attempt takes one candidate per objective, consuming it, and tries
            // to build a process from them.
            boolean finish = false;
            int attempts = 0;
            while (!finish) {
                attempts++;

                // Candidates of this attempt in plan order; earlier entries are used below to
                // spread resources on overlapping objectives.
                List<PartialSolutionWithTasksAndAssignedActors> orderedSolutionForEachProblemsWithBestAssignedActors = new ArrayList<>();

                for (SortedMap<Double, Map.Entry<PartialReduceSolutionWithFunctions, List<PartialSolutionWithTasksAndAssignedActors>>> solForOneObjectiveWithActorsOrderedByExpertise : solForAllObjectivesWithActorsOrderedByExpertise) {

                    // An objective with no candidate left adds nothing to this attempt's list.
                    if (!solForOneObjectiveWithActorsOrderedByExpertise.isEmpty()) {
                        // TreeMap keys ascend, so lastKey is the highest expertise still available
                        // for this objective.
                        Double bestExpertise = solForOneObjectiveWithActorsOrderedByExpertise.lastKey();

                        List<PartialSolutionWithTasksAndAssignedActors> solutionsWithBestExpertiseForOneProblem = solForOneObjectiveWithActorsOrderedByExpertise.get(bestExpertise).getValue();

                        // Filtrage qui met en priorité des solutions avec un minimum d'indispo
                        List<PartialSolutionWithTasksAndAssignedActors> solutionsWithBestExpertiseForOneProblemWithMinusUnavaiblabilities = findSolutionsWithMinusUnavaiblabilities(solutionsWithBestExpertiseForOneProblem);

                        // Earlier picks of this attempt whose expected time window overlaps this
                        // objective's window.
                        List<PartialSolutionWithTasksAndAssignedActors> olderPartialSolutionsThatRecoverTheProblem = findOlderPartialSolutionsThatRecoverTheProblem(orderedSolutionForEachProblemsWithBestAssignedActors, solForOneObjectiveWithActorsOrderedByExpertise.get(bestExpertise).getKey().getPlansEdge());

                        PartialSolutionWithTasksAndAssignedActors firstPartialSolutionWithBestExpertiseSelected = null;
                        // Without an overlapping pick the first least-unavailability candidate is
                        // taken; otherwise the one using the most actors and resources different
                        // from the overlapping picks.
                        if (olderPartialSolutionsThatRecoverTheProblem.isEmpty()) {
                            firstPartialSolutionWithBestExpertiseSelected = solutionsWithBestExpertiseForOneProblemWithMinusUnavaiblabilities.get(0);
                        } else {
                            firstPartialSolutionWithBestExpertiseSelected = findSolutionsWithUsedMaximumDifferentResourcesThatPreceeding(solutionsWithBestExpertiseForOneProblemWithMinusUnavaiblabilities, olderPartialSolutionsThatRecoverTheProblem);
                        }

                        // enlever la premiere solution retenue de la liste
                        solutionsWithBestExpertiseForOneProblemWithMinusUnavaiblabilities.remove(firstPartialSolutionWithBestExpertiseSelected);
                        // Removing the pick from its bucket makes the next attempt choose another
                        // candidate; an emptied bucket drops its key so the next attempt falls to
                        // the next lower expertise.
                        solutionsWithBestExpertiseForOneProblem.remove(firstPartialSolutionWithBestExpertiseSelected);
                        if (solutionsWithBestExpertiseForOneProblem.isEmpty()) {
                            solForOneObjectiveWithActorsOrderedByExpertise.remove(bestExpertise);
                        }
                        orderedSolutionForEachProblemsWithBestAssignedActors.add(firstPartialSolutionWithBestExpertiseSelected);
                    }
                }

                try {
                    // Any exception, including an incomplete process, sends control to the catch,
                    // which decides whether to retry with the next candidates.
                    Process process = createProcess(orderedPlan.getObjectivesManager(), orderedSolutionForEachProblemsWithBestAssignedActors, collaborationName, knowledgeSpaceName, activateMoveImprover, activateWaitImprover);

                    bestSolutionWithBestActors = createSolution(process, collaborationName, knowledgeSpaceName, uc);
                    bestSolutionWithBestActors.setOrderedSolutionForEachProblems(orderedSolutionForEachProblemsWithBestAssignedActors);

                    bestSolutionWithBestActors.setPlanWithFunctions(orderedPlan);

                    // The loop ends at the first attempt whose process and solution build without
                    // an exception.
                    finish = true;
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);

                    // Checked after this attempt's removals, so an objective whose last candidate
                    // just failed stops the loop at once.
                    boolean exhausted = false;
                    for (SortedMap<Double, Map.Entry<PartialReduceSolutionWithFunctions, List<PartialSolutionWithTasksAndAssignedActors>>> solForOneObjectiveWithActorsOrderedByExpertise : solForAllObjectivesWithActorsOrderedByExpertise) {
                        if (solForOneObjectiveWithActorsOrderedByExpertise.isEmpty()) {

                            exhausted = true;
                            break;
                        }
                    }

                    // For example three objectives with two candidates each allow at most two
                    // attempts before exhaustion, well under the cap of 1000.
                    if (exhausted || attempts >= 1000) {
                        throw new Exception("Impossible to build a valid process after " + attempts + " attempt(s): " + e.getMessage(), e);
                    }
                }
            }

        }

        return new PlanWithResourcesResolverResult(this, bestSolutionWithBestActors, unorderedSubProblems);

    }

    /**
     * Groups solutions by main function, keeping plan order in each group: objectives O1 to F1, O2
     * to F2 and O3 to F1 give F1 with O1 and O3, and F2 with O2.
     */
    private Map<Function, List<PartialReduceSolutionWithFunctions>> groupObjectivesByFunctions(List<PartialReduceSolutionWithFunctions> orderedAndReducedSolutionForEachProblems) {
        Map<Function, List<PartialReduceSolutionWithFunctions>> groupByFunctions = new HashMap<>();
        for (PartialReduceSolutionWithFunctions prf : orderedAndReducedSolutionForEachProblems) {
            if (groupByFunctions.get(prf.getMainFunction()) == null) {
                groupByFunctions.put(prf.getMainFunction(), new ArrayList<>());
            }
            groupByFunctions.get(prf.getMainFunction()).add(prf);
        }
        return groupByFunctions;
    }

    /**
     * Scores each candidate against each overlapping earlier pick by the number of distinct
     * entries of ListUtil.getRejectedIntersection of their actor and resource lists; the best
     * single pair wins, not a sum per candidate.
     */
    private PartialSolutionWithTasksAndAssignedActors findSolutionsWithUsedMaximumDifferentResourcesThatPreceeding(List<PartialSolutionWithTasksAndAssignedActors> solutionsWithBestExpertiseForOneProblemWithMinusUnavaiblabilities, List<PartialSolutionWithTasksAndAssignedActors> olderPartialSolutionsThatRecoverTheProblem) {

        PartialSolutionWithTasksAndAssignedActors res = null;

        // Starting at 0 with a >= test means any pair updates the result, so a non-empty candidate
        // list and a non-empty older list always give a non-null choice.
        int maxDifferentResources = 0;

        for (PartialSolutionWithTasksAndAssignedActors currentSol : solutionsWithBestExpertiseForOneProblemWithMinusUnavaiblabilities) {

            List<String> currentActorsAndResourcesUsed = currentSol.createActorsAndResourcesList();

            for (PartialSolutionWithTasksAndAssignedActors olderSol : olderPartialSolutionsThatRecoverTheProblem) {
                List<String> olderActorsAndResourcesUsed = olderSol.createActorsAndResourcesList();
                List<String> rejectedIntersection = ListUtil.getRejectedIntersection(currentActorsAndResourcesUsed, olderActorsAndResourcesUsed);
                LOG.trace("currentActorsAndResourcesUsed: {}, olderActorsAndResourcesUsed: {}, rejectedIntersection: {}", currentActorsAndResourcesUsed, olderActorsAndResourcesUsed, rejectedIntersection);
                int differentResources = ListUtil.deleteDuplicate(rejectedIntersection).size();

                // Ties go to the later pair: scores 2 for A then 2 for B select B.
                if (differentResources >= maxDifferentResources) {
                    LOG.trace("new maxDifferentResources: {}", maxDifferentResources);
                    maxDifferentResources = differentResources;
                    res = currentSol;
                }
            }
        }

        return res;
    }

    /**
     * Keeps the earlier picks whose expected window overlaps the window of the given plans edge;
     * without both dates on that edge the result is empty and the caller takes the first
     * candidate.
     */
    private List<PartialSolutionWithTasksAndAssignedActors> findOlderPartialSolutionsThatRecoverTheProblem(List<PartialSolutionWithTasksAndAssignedActors> orderedSolutionForEachProblemsWithBestAssignedActors, Plans plansEdge) throws Exception {
        List<PartialSolutionWithTasksAndAssignedActors> res = new ArrayList<>();

        if (plansEdge.getExpectedEarliestStartDate() != null && plansEdge.getExpectedLatestEndDate() != null) {

            TimeSlot mainObjTs = new TimeSlot(plansEdge.getExpectedEarliestStartDate(), plansEdge.getExpectedLatestEndDate(), plansEdge.getObjective().getName());

            for (PartialSolutionWithTasksAndAssignedActors ps : orderedSolutionForEachProblemsWithBestAssignedActors) {

                // Earlier picks lacking either expected date are left out of the overlap check.
                if (ps.getSolutionWithFunctions().getPlansEdge().getExpectedEarliestStartDate() != null && ps.getSolutionWithFunctions().getPlansEdge().getExpectedLatestEndDate() != null) {

                    TimeSlot solTs = new TimeSlot(ps.getSolutionWithFunctions().getPlansEdge().getExpectedEarliestStartDate(), ps.getSolutionWithFunctions().getPlansEdge().getExpectedLatestEndDate(), ps.getSolutionWithFunctions().getPlansEdge().getObjective().getName());

                    if (solTs.overlapsWith(mainObjTs)) {
                        res.add(ps);
                    }
                }
            }

        }
        return res;
    }

    /**
     * Buckets candidates by the number of unavailable time slots of all their resources and
     * returns the bucket with the smallest number, for example counts 3, 1 and 1 return the two
     * candidates with 1.
     */
    private List<PartialSolutionWithTasksAndAssignedActors> findSolutionsWithMinusUnavaiblabilities(List<PartialSolutionWithTasksAndAssignedActors> solutionsWithBestExpertiseForOneProblem) throws Exception {
        SortedMap<Integer, List<PartialSolutionWithTasksAndAssignedActors>> solsByUnvailabiltiesTimeSlots = new TreeMap<>();

        for (PartialSolutionWithTasksAndAssignedActors sol : solutionsWithBestExpertiseForOneProblem) {

            int numberOfAvailabilitiesTimeSlot = sol.getAllUnavailbleTimeSlotForAllResources().size();
            if (solsByUnvailabiltiesTimeSlots.get(numberOfAvailabilitiesTimeSlot) == null) {
                solsByUnvailabiltiesTimeSlots.put(numberOfAvailabilitiesTimeSlot, new ArrayList<>());
            }

            solsByUnvailabiltiesTimeSlots.get(numberOfAvailabilitiesTimeSlot).add(sol);
        }

        // firstKey needs a non-empty input, which the caller ensures since empty expertise buckets
        // are removed; the returned list is a new list, not the caller's bucket.
        return solsByUnvailabiltiesTimeSlots.get(solsByUnvailabiltiesTimeSlots.firstKey());

    }

    /**
     * Builds the process for one attempt: collects all assigned tasks, suffixes their ids, applies
     * past work, schedules them, links them from the schedule, wraps corrective subprocesses, then
     * inserts moves and waits and evaluates indicators; returns null when the scheduler finds no
     * solution.
     */
    public Process createProcess(ObjectivesManager objectivesManager, List<PartialSolutionWithTasksAndAssignedActors> orderedSolutionForEachProblemsWithBestAssignedActors, String collaborationName, String knowledgeSpaceName, boolean activateMoveImprover, boolean activateWaitImprover) throws Exception {
        //Gestion des dependances entre les taches a faire
        Process process = null;
        List<ScheduleTask> scheduleTasks = null;
        // Filled only by createErrorMsg when this method fails, with the code that declares the
        // tasks to schedule.
        StringBuffer code = new StringBuffer();

        try {

            if (!PlanWithFunctions.treatsAllObjectives(objectivesManager, orderedSolutionForEachProblemsWithBestAssignedActors)) {
                throw new Exception("Uncomplete process !!!");
            }

            List<Task> allAssignedTasks = new ArrayList<>();
            // Corrective subprocesses by corrective objective id: a single one is kept per objective
            Map<String, EventFlowCorrection> eventFlowCorrectionsById = new HashMap<>();
            for (PartialSolutionWithTasksAndAssignedActors orderedSolutionForProblemWithBestAssignedActors : orderedSolutionForEachProblemsWithBestAssignedActors) {
                allAssignedTasks.addAll(orderedSolutionForProblemWithBestAssignedActors.getGraphAssignedTasks());
                for (EventFlowCorrection eventFlowCorrection : orderedSolutionForProblemWithBestAssignedActors.getEventFlowCorrections()) {
                    eventFlowCorrectionsById.putIfAbsent(eventFlowCorrection.getCorrectiveObjectiveId(), eventFlowCorrection);
                }
            }

            // Suffix every task id with an id unique to this process
            String specificId = UUID.randomUUID().toString();
            for (Task t : allAssignedTasks) {
                // Check if the id contains "//spec//" and remove it if it exists for existing Tasks
                if (t.getModel().getId().contains("//spec//")) {
                    t.getModel().setId(t.getModel().getId().substring(0, t.getModel().getId().indexOf("//spec//")));
                }
                t.getModel().setId(t.getModel().getId() + "//spec//" + specificId);
            }

            // A task whose function was reported already done gets a zero duration
            for (Task t : allAssignedTasks) {
                FromWhatWasDone.PastTask past = t.getFunction() != null ? FromWhatWasDone.of(t.getFunction().getId()) : null;
                if (past != null && past.done()) {
                    GJaxbTheoricValue none = new GJaxbTheoricValue();
                    none.setPrecise(0f);
                    t.setDuration(none);
                }
            }

            // Iteration and task sharing are applied to the task list before conversion, so the
            // scheduler only sees their result.
            StockIterations.apply(allAssignedTasks);
            SharedTasks.merge(allAssignedTasks);

            scheduleTasks = Scheduler.convertAssignedTaskToScheduleTask(allAssignedTasks);

            //On lance le scheduller de contrainte
            Scheduler scheduler = new Scheduler(scheduleTasks, 1, collaborationName, knowledgeSpaceName);
            scheduler.scheduleTasks();

            // Projection des temps d'attente sur la premiere solution: si les taches ont change, on relance le scheduler
            if (!scheduler.getSolutions().isEmpty()
                    && ProjectedWaits.project(allAssignedTasks, scheduler.getSolutions().get(0), collaborationName, knowledgeSpaceName)) {
                scheduleTasks = Scheduler.convertAssignedTaskToScheduleTask(allAssignedTasks);
                scheduler = new Scheduler(scheduleTasks, 1, collaborationName, knowledgeSpaceName);
                scheduler.scheduleTasks();
            }

            scheduler.printAllSolutions();
            // With no scheduler solution, process stays null and is returned without an exception.
            if (!scheduler.getSolutions().isEmpty()) {

                //on choisit la premiere solution trouvee
                Map<String, String> solutionProperties = new LinkedHashMap<>();

                // The first solution found is the one used for the process and for the deadline
                // and schedule properties.
                process = createProcessFromScheduleTask(scheduler.getSolutions().get(0), allAssignedTasks);

                StockIterations.wrapLoops(process);

                // Apply what was already done to the planned tasks
                markWhatWasDone(allAssignedTasks);

                List<String> deadlineOverruns = Scheduler.deadlineOverruns(scheduler.getSolutions().get(0));
                if (!deadlineOverruns.isEmpty()) {
                    LOG.warn("Deadlines not met: {}", deadlineOverruns);
                    // Overruns are stored as a JSON array text in a process property and also
                    // logged as a warning.
                    solutionProperties.put("deadline overruns", new JSONArray(deadlineOverruns).toString());
                }
                solutionProperties.put("objective schedule", Scheduler.objectiveSchedule(scheduler.getSolutions().get(0)).toString());

                // Corrective subprocesses: the planned process is wrapped in a nominal subprocess task of a
                // top process, and each corrective subprocess is reached from it by an event flow whose
                // condition checks its trigger actuality.
                if (!eventFlowCorrectionsById.isEmpty()) {
                    Process nominalProcess = process;
                    SubProcess_Task nominalSubTask = new SubProcess_Task("Nominal SubTask", uc);
                    nominalSubTask.setSubProcess(nominalProcess);
                    // The wrapper carries no function of its own, so its Function indicator values
                    // are copied from the nominal subprocess.
                    aggregateOnWrapper(nominalSubTask);

                    Process topProcess = new Process(nominalProcess.getName(), GJaxbStatusType.ACTIVE, uc);
                    topProcess.addTask(nominalSubTask);

                    Sequence_Flow startToNominal = new Sequence_Flow("SequenceFlow", uc, topProcess.getStartEvent(), nominalSubTask);
                    topProcess.getSequenceFlows().add(startToNominal);
                    topProcess.getStartEvent().addDirectSuccessors(startToNominal);
                    nominalSubTask.addDirectPredecessors(startToNominal);

                    Sequence_Flow nominalToEnd = new Sequence_Flow("SequenceFlow", uc, nominalSubTask, topProcess.getEndEvent());
                    topProcess.getSequenceFlows().add(nominalToEnd);
                    topProcess.getEndEvent().addDirectPredecessors(nominalToEnd);
                    nominalSubTask.addDirectSuccessors(nominalToEnd);

                    for (EventFlowCorrection eventFlowCorrection : eventFlowCorrectionsById.values()) {
                        SubProcess_Task correction = eventFlowCorrection.getCorrection();
                        topProcess.addTask(correction);

                        Event_Flow eventFlow = new Event_Flow("Event_Flow", uc, nominalSubTask, correction);
                        eventFlow.setTriggerActuality(eventFlowCorrection.getTriggerActuality());
                        topProcess.getEventFlows().add(eventFlow);
                        // Condition: the trigger actuality is active, and, when a trigger potentiality is
                        // known, the actuality was created by it.
                        String actualityName = escapeForStringLiteral(eventFlowCorrection.getTriggerActuality().getName());
                        String triggerPotentialityName = escapeForStringLiteral(eventFlowCorrection.getTriggerPotentialityName());
                        String condition;

                        // A missing potentiality name is escaped to an empty string, so it takes
                        // the simpler condition that only checks the actuality is active.
                        if (triggerPotentialityName.isBlank()) {
                            condition = "findNodeInstance(\"Actuality\", \"" + actualityName + "\").isActive()";
                        } else {
                            condition = "Node triggerActuality = findNodeInstance(\"Actuality\", \"" + actualityName + "\");\n"
                                    + "boolean generated = triggerActuality <-[Creates]- (\"" + triggerPotentialityName + "\") != null;\n"
                                    + "boolean triggered = triggerActuality.isActive() && generated;\n"
                                    + "triggered;";
                        }
                        // The condition is written as text into the event flow's "Condition
                        // Evaluation" property.
                        GenericModelHelper.findProperty("Condition Evaluation", eventFlow.getModel().getProperty(), true).setValue(condition);

                        Sequence_Flow correctionToEnd = new Sequence_Flow("SequenceFlow", uc, correction, topProcess.getEndEvent());
                        topProcess.getSequenceFlows().add(correctionToEnd);
                        topProcess.getEndEvent().addDirectPredecessors(correctionToEnd);
                        correction.addDirectSuccessors(correctionToEnd);
                    }
                    // From here on the top process replaces the planned one, so improvers and
                    // indicators apply to it.
                    process = topProcess;
                }

                LOG.debug("flows of the planned process:{}", describeFlows(process));

                // Moves and waits insertion, when activated
                if (activateMoveImprover || activateWaitImprover) {
                    process = ProcessImproversManager.insertMovesAndWaits(process, activateMoveImprover, activateWaitImprover);
                    LOG.debug("flows of the process once its moves and waits are inserted:{}", describeFlows(process));
                    markMovesWhatWasDone(process);
                    // Indicators of the wrapper tasks without function are aggregated from their subprocess
                    for (Task t : process.getTasks()) {
                        if (t instanceof SubProcess_Task wrapper && wrapper.getFunction() == null && wrapper.getSubProcess() != null) {
                            aggregateOnWrapper(wrapper);
                        }
                    }
                }

                // Indicators of the tasks, then of the process
                for (Task t : process.getTasks()) {
                    t.evaluateIndicators();
                }
                AbstractDeductionStrategy.setIndicatorValuesOnProcess(process, process.getIndicatorManager());
                StockIterations.insertStocks(process);

                // Solution properties are written to the final process, after any wrapping or
                // improvement.
                for (Map.Entry<String, String> property : solutionProperties.entrySet()) {
                    // set solution property
                    GenericModelHelper.findProperty(property.getKey(), process.getModel().getProperty(), true).setValue(property.getValue());
                }
            }

        } catch (Throwable e) {

            if (scheduleTasks != null) {
                String errorMsg = createErrorMsg(orderedSolutionForEachProblemsWithBestAssignedActors,
                        scheduleTasks, code, e);
                LOG.error(errorMsg, e);
            } else {
                LOG.error("Deduction failed before scheduling: {}", e.getMessage(), e);
            }

            throw e;
        }

        return process;
    }

    /**
     * Evaluates the indicators of the sub-process of a wrapper task, then copies the values of
     * its Function indicators onto the wrapper.
     */
    private static void aggregateOnWrapper(SubProcess_Task wrapper) throws Exception {
        Process subProcess = wrapper.getSubProcess();
        for (Task t : subProcess.getTasks()) {
            t.evaluateIndicators();
        }
        AbstractDeductionStrategy.setIndicatorValuesOnProcess(subProcess, subProcess.getIndicatorManager());
        for (Indicator indicator : subProcess.getIndicatorManager().getIndicators().values()) {
            // Only indicators whose concept is Function are copied; a value missing on the
            // subprocess is skipped.
            if (indicator.getDefinition().getConcept().equals(GenericModelHelper.collab("Function"))) {
                String indicatorId = IndicatorManager.getId(indicator.getDefinition());
                GJaxbProperty subProcessProp = GenericModelHelper.findProperty(indicatorId, subProcess.getModel().getProperty());
                if (subProcessProp != null) {
                    GenericModelHelper.findProperty(indicatorId, wrapper.getModel().getProperty(), true).setValue(subProcessProp.getValue());
                }
            }
        }
    }

    /**
     * Sorted readable list of the sequence flows of a process ("task [actor] -> task [actor]"),
     * for debugging purposes.
     */
    private static String describeFlows(Process process) {
        StringBuilder flows = new StringBuilder();
        java.util.function.Function<GJaxbNode, String> name = node -> {
            if (node == null) {
                return "?";
            }
            for (Task t : process.getTasks()) {
                // Tasks match a node by model identity or by id; other nodes, such as start and
                // end events, are named by their type's local part, or their id when untyped.
                if (t.getModel() == node || t.getModel().getId().equals(node.getId())) {
                    return t.getName() + " [" + (t.getAssignedActor() != null ? t.getAssignedActor().getName() : "-") + "]";
                }
            }
            return node.getType() != null ? node.getType().getLocalPart() : node.getId();
        };
        List<String> lines = new ArrayList<>();
        for (Sequence_Flow flow : process.getSequenceFlows()) {
            lines.add(name.apply(flow.getModel().getSource()) + " -> " + name.apply(flow.getModel().getTarget()));
        }
        // Lines are sorted so the logged text does not depend on flow order.
        Collections.sort(lines);
        lines.forEach(line -> flows.append(System.lineSeparator()).append("   ").append(line));
        return flows.toString();

    }

    /**
     * Builds a process from one scheduler solution: each placed task gets its time window and is
     * linked to the start event, end event, predecessors and successors, then each task's
     * try/catch corrections are added next to it.
     */
    public Process createProcessFromScheduleTask(ScheduleProcess scheduleProcess, List<Task> allAssignedTasks) throws Exception {

        // Always 1 here, so the process name only varies with SOLUTION_INDEX.
        int processIndex = 1;

        Process process = new Process("Process_" + SOLUTION_INDEX + "_" + processIndex, GJaxbStatusType.ACTIVE, uc);

        Map<String, Sequence_Flow> caches_seqflows = new HashMap<>();

        // Links of earlier attempts are cleared because the same task objects are rebuilt into
        // each new process.
        for (Task t : allAssignedTasks) {
            t.clearAllDirectPredecessors();
            t.clearAllDirectSuccessors();
        }

        for (ScheduleTask scheduleTask : scheduleProcess.getPlacedTasks()) {
            // get throws if no assigned task has the placed task's id.
            Task task = allAssignedTasks.stream()
                    .filter(at -> at.getId().equals(scheduleTask.id))
                    .findFirst()
                    .get();

            // Expected time window of the task; an end not after the start is set one minute after it
            LocalDateTime expectedStart = scheduleTask.getStartTime();
            LocalDateTime expectedEnd = scheduleTask.getEndTime();
            // An end missing or not after the start becomes start plus one minute, for example
            // start 10:00 and end 10:00 give end 10:01.
            if (expectedStart != null && (expectedEnd == null || !expectedEnd.isAfter(expectedStart))) {
                expectedEnd = expectedStart.plusMinutes(1);
            }
            task.setExpectedStart(expectedStart);
            task.setExpectedEnd(expectedEnd);
            // latest end: the expected end shifted by the scheduler's latest end shift, if any
            long latestEndShift = scheduleTask.latestEndShiftSeconds();
            // A positive shift moves the latest end past the expected end, for example 10:01 plus
            // 300 s gives 10:06; otherwise no latest end is set.
            task.setExpectedLatestEnd(latestEndShift > 0 && expectedEnd != null ? expectedEnd.plusSeconds(latestEndShift) : null);

            process.addTask(task);

            if (scheduleTask.isStartEvent()) {
                Sequence_Flow sequenceFlow = new Sequence_Flow("SequenceFlow", uc, process.getStartEvent(), task);
                process.getSequenceFlows().add(sequenceFlow);

                process.getStartEvent().addDirectSuccessors(sequenceFlow);
                task.addDirectPredecessors(sequenceFlow);
            }

            if (scheduleTask.isEndEvent()) {
                Sequence_Flow sequenceFlow = new Sequence_Flow("SequenceFlow", uc, task, process.getEndEvent());
                process.getSequenceFlows().add(sequenceFlow);

                process.getEndEvent().addDirectPredecessors(sequenceFlow);
                task.addDirectSuccessors(sequenceFlow);
            }

            for (ScheduleTask directPredecessor : scheduleTask.getDirectPredecessors()) {
                Task predecessorTask = allAssignedTasks.stream()
                        .filter(at -> at.getId().equals(directPredecessor.id))
                        .findFirst()
                        .get();

                // The key predecessor__task_process is shared with the successor loop, so a link
                // listed on both of its tasks is created only once.
                if (caches_seqflows.get(predecessorTask.getId() + "__" + task.getId() + "_" + process.getId()) == null) {
                    Sequence_Flow sequenceFlow = new Sequence_Flow("SequenceFlow", uc, predecessorTask, task);

                    sequenceFlow.getModel().setId(predecessorTask.getId() + "__" + task.getId() + "_" + process.getId());
                    // The flow is registered with its usecase manager only after its id is set to
                    // the cache key.
                    sequenceFlow.getUcManager().addAll(sequenceFlow);

                    caches_seqflows.put(sequenceFlow.getId(), sequenceFlow);

                    process.getSequenceFlows().add(sequenceFlow);

                    predecessorTask.addDirectSuccessors(sequenceFlow);
                    task.addDirectPredecessors(sequenceFlow);
                }

            }

            for (ScheduleTask directSucessor : scheduleTask.getDirectSuccessors()) {
                Task sucessorTask = allAssignedTasks.stream()
                        .filter(at -> at.getId().equals(directSucessor.id))
                        .findFirst()
                        .get();

                if (caches_seqflows.get(task.getId() + "__" + sucessorTask.getId() + "_" + process.getId()) == null) {
                    Sequence_Flow sequenceFlow = new Sequence_Flow("SequenceFlow", uc, task, sucessorTask);

                    sequenceFlow.getModel().setId(task.getId() + "__" + sucessorTask.getId() + "_" + process.getId());
                    sequenceFlow.getUcManager().addAll(sequenceFlow);

                    caches_seqflows.put(sequenceFlow.getId(), sequenceFlow);

                    process.getSequenceFlows().add(sequenceFlow);

                    sucessorTask.addDirectPredecessors(sequenceFlow);
                    task.addDirectSuccessors(sequenceFlow);
                }

            }
        }

        // Try/catch corrective subprocesses of each task are added to the process, within the
        // expected time window of their task
        for (Task t : allAssignedTasks) {

            for (SubProcess_Task correction : t.getTryCatchCorrections().values()) {
                process.addTask(correction);

                // The window is applied only when both times of the task are known.
                if (t.getExpectedStart() != null && t.getExpectedEnd() != null) {
                    propagateRecoveryWindow(correction, t.getExpectedStart(), t.getExpectedEnd());
                }

                // The correction is linked to the successors of its task, or to the end event
                for (Sequence_Flow successorFlow : t.getDirectSuccessors()) {
                    String successorId = successorFlow.getModel().getTarget().getId();
                    if (successorId.equals(process.getEndEvent().getId())) {
                        Sequence_Flow sequenceFlow = new Sequence_Flow("SequenceFlow", uc, correction, process.getEndEvent());
                        process.getSequenceFlows().add(sequenceFlow);
                        process.getEndEvent().addDirectPredecessors(sequenceFlow);
                        correction.addDirectSuccessors(sequenceFlow);
                    } else {
                        // Successors outside the assigned tasks are found as null and get no link
                        // from the correction.
                        Task successorTask = allAssignedTasks.stream()
                                .filter(at -> at.getId().equals(successorId))
                                .findFirst()
                                .orElse(null);
                        if (successorTask != null) {
                            Sequence_Flow sequenceFlow = new Sequence_Flow("SequenceFlow", uc, correction, successorTask);
                            process.getSequenceFlows().add(sequenceFlow);
                            correction.addDirectSuccessors(sequenceFlow);
                            successorTask.addDirectPredecessors(sequenceFlow);
                        }
                    }
                }

            }
        }

        LOG.trace("process:\n{}", process);

        return process;
    }

    /**
     * Applies a recovery window (the expected time slot of the reserved task) to a corrective subprocess:
     * on the subprocess task itself, on the tasks of its subprocess that have none, recursively on
     * nested subprocesses, and on its plans.
     */
    private static void propagateRecoveryWindow(SubProcess_Task correction, LocalDateTime start, LocalDateTime end) throws Exception {
        // The window always overwrites the correction's own times, while tasks inside its
        // subprocess keep any times they already have.
        correction.setExpectedStart(start);
        correction.setExpectedEnd(end);
        Process subProcess = correction.getSubProcess();
        if (subProcess == null) {
            return;
        }
        for (Task innerTask : subProcess.getTasks()) {
            if (innerTask.getExpectedStart() == null) {
                innerTask.setExpectedStart(start);
            }
            if (innerTask.getExpectedEnd() == null) {
                innerTask.setExpectedEnd(end);
            }
            if (innerTask instanceof SubProcess_Task nestedCorrection) {
                // Nested subprocess tasks receive the same window recursively, so every level of
                // corrections shares the reserved slot.
                propagateRecoveryWindow(nestedCorrection, start, end);
            }
        }
        // The subprocess's plans are overwritten with the window, unlike its tasks.
        for (Plans plans : subProcess.getPlans()) {
            plans.setExpectedStartDate(start);
            plans.setExpectedEndDate(end);
        }
    }

    /**
     * Builds the error text: the exception message followed by code that declares the schedule
     * tasks of each objective and their dependencies, also appended to the given buffer.
     */
    private String createErrorMsg(List<PartialSolutionWithTasksAndAssignedActors> orderedSolutionForEachProblemsWithBestAssignedActors, List<ScheduleTask> scheduleTasks, StringBuffer code, Throwable e) throws Exception {
        Map<Objective, List<ScheduleTask>> scheduleTasksByObjective = new HashMap<>();

        for (PartialSolutionWithTasksAndAssignedActors orderedSolutionForProblemWithBestAssignedActors : orderedSolutionForEachProblemsWithBestAssignedActors) {

            Objective objective = orderedSolutionForProblemWithBestAssignedActors.getSolutionWithFunctions().getObjective();

            // A later solution with the same objective replaces the list of an earlier one.
            scheduleTasksByObjective.put(objective, new ArrayList<>());

            for (Task t : orderedSolutionForProblemWithBestAssignedActors.getGraphAssignedTasks()) {
                // get throws if an assigned task has no matching schedule task.
                ScheduleTask st = scheduleTasks.stream()
                        .filter(sct -> sct.id.equals(t.getId()))
                        .findFirst()
                        .get();

                scheduleTasksByObjective.get(objective).add(st);
            }

        }

        code.append("List<ScheduleTask> tasks = new ArrayList<>();\n");
        // on declare toute les taches
        for (Map.Entry<Objective, List<ScheduleTask>> entry : scheduleTasksByObjective.entrySet()) {

            code.append("\n// Tasks found to resolve objective: " + entry.getKey().getName() + "\n");

            // on initialize chaque taches d'execution
            for (ScheduleTask st : entry.getValue()) {
                code.append(st.codeDeclaration());
            }
            code.append("\n");
            // les predecesseurs de chaque tache
            for (ScheduleTask st : entry.getValue()) {
                code.append(st.codeDependencyDeclaration());
            }

        }

        LOG.debug("process code to planify:\n{}", code);

        String errorMsg = e.getMessage() + "\n" + "Details:" + "\n";

        errorMsg += "process code to planify: \n" + code.toString();
        return errorMsg;
    }

    // Escapes backslashes and double quotes of a name embedded in a condition string literal
    private static String escapeForStringLiteral(String name) {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled; null
        // gives an empty string.
        return name == null ? "" : name.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Collects the actor node stored under "assignedActor" in each node's user data, in node
     * order; nodes without one are skipped.
     */
    public static List<GJaxbNode> findActors(GJaxbGenericModel bloc) {
        List<GJaxbNode> organizations = new ArrayList<>();
        for (GJaxbNode task : bloc.getNode()) {
            // take the actor of the task
            if (task.getUserData("assignedActor") != null) {
                organizations.add((GJaxbNode) task.getUserData("assignedActor"));
            }
        }
        return organizations;
    }

    /**
     * Marks what was done on the "Move" tasks of the process, including those of its subprocesses.
     */
    private static void markMovesWhatWasDone(Process process) {
        List<Task> moves = new ArrayList<>();
        for (Task t : process.getTasks()) {
            // A subprocess task is recursed into and not checked itself; the moves of each level
            // are marked separately at the end of that level.
            if (t instanceof SubProcess_Task sub && sub.getSubProcess() != null) {
                markMovesWhatWasDone(sub.getSubProcess());
            } else if (t.getFunction() != null && "Move".equals(t.getFunction().getName())) {
                moves.add(t);
            }
        }
        markWhatWasDone(moves);
    }

    /**
     * Applies what was already done (see {@link FromWhatWasDone}) to the given tasks: a done task is placed
     * at its past start and end, a task in progress starts at its past start when that is before its
     * expected end.
     */
    private static void markWhatWasDone(List<Task> tasks) {
        // Nothing is done when no past work is recorded.
        if (FromWhatWasDone.current().isEmpty()) {
            return;
        }
        for (Task t : tasks) {
            try {
                // mark returns null for tasks without a past record, which are left as scheduled.
                FromWhatWasDone.PastTask past = t.getFunction() != null ? FromWhatWasDone.mark(t.getModel(), t.getFunction().getId()) : null;
                if (past == null) {
                    continue;
                }
                // Times are parsed as ISO local date-times after stripping; a parse failure is
                // caught below and leaves the task unchanged.
                LocalDateTime start = past.start() != null && !past.start().isBlank() ? LocalDateTime.parse(past.start().strip()) : null;
                LocalDateTime end = past.end() != null && !past.end().isBlank() ? LocalDateTime.parse(past.end().strip()) : null;
                if (past.done() && start != null) {
                    // done: past start, and past end or one minute after the start
                    t.setExpectedStart(start);
                    // A done task starting 08:00 with a blank or earlier end gets 08:00 to 08:01.
                    t.setExpectedEnd(end != null && end.isAfter(start) ? end : start.plusMinutes(1));
                } else if (start != null && t.getExpectedEnd() != null && start.isBefore(t.getExpectedEnd())) {
                    // in progress: pushed back to its past start
                    t.setExpectedStart(start);
                }
                // The log line is written even for an in-progress task whose past start is not
                // before its expected end and which was therefore not moved.
                LOG.info("[FROM-WHAT-WAS-DONE] '{}' {} in the solution replaced ({}), actors {}", t.getName(), past.done() ? "done" : "in progress", past.taskId(), past.actorIds());
            } catch (Exception e) {
                LOG.warn("[FROM-WHAT-WAS-DONE] '{}' not marked: {}", t.getName(), e.getMessage());
            }
        }
    }

}
