/*
 * Enumerates complete assignments of actors and resources to the tasks of a ResourceTaskGraph by
 * depth-first backtracking, and pushes each distinct finished graph onto a blocking queue,
 * followed by the POISON_KILL sentinel. assignResourcesAndActors records the top-level task ids
 * and starts assign on the main task. assign picks an actor, findUnaffectedResourcesOnThisTask
 * fills free resource slots, and fillUnncompletedTasks either emits a complete graph or recurses
 * on the next incomplete task. Each choice is made on a fresh graph copy. The seen signatures,
 * solution count and duplicate streak live on the instance and are never reset, so a second run on
 * the same instance continues from the first run's counts. Candidate actors are filtered by
 * expertise, optionally ranked, then stably reordered by three preference hooks.
 */
package fr.belmerix.gind.workflow.deduction.resources;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.workflow.deduction.FromWhatWasDone;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.StockChain;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.WaitTasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the enumeration state shared by every recursion level; only topLevelTaskIds is recomputed
 * per call of assignResourcesAndActors.
 */
public class ResourceAssigner {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceAssigner.class.getName());

    /**
     * Queued once the search returns so the consumer of the queue can tell that enumeration is
     * over; it is built from nulls and is never a real solution.
     */
    public static ResourceTaskGraph POISON_KILL = new ResourceTaskGraph(null, null, null);
    /**
     * Candidate resources keyed by resource type, the type being derived from a slot key with
     * ResourceTask.resourceTypeOfSlot.
     */
    Map<String, List<SimpleResource>> availableResources;
    /**
     * Candidate actors keyed by actor type; propagateConsumeResource also looks here with a
     * resource type, matching the actor whose id equals the resource id.
     */
    Map<String, List<ResourceActor>> availableActors;
    /**
     * Optional; when null, candidate actors keep the order of the expertise matching before the
     * preference reorders.
     */
    ActorCandidateRanker actorCandidateRanker;
    /**
     * Signature of each emitted graph mapped to how many times it was regenerated afterwards (0
     * when first seen).
     */
    Map<String, Integer> seenGraphs = new HashMap<>();
    /**
     * Counts only graphs actually queued; compared against MAX_SIZE at the start of assign.
     */
    int solutionsFound = 0;
    /**
     * Reset to 0 by every new solution; at 1000 every pending branch returns false, which ends the
     * search.
     */
    int cptRedundantSolutionConsecutively = 0;
    /**
     * Ids of graph.tasks at the start of a run; any task outside this set is treated as a recovery
     * task and stops at its first successful assignment.
     */
    Set<String> topLevelTaskIds;

    /**
     * Only handed to the ranker; the assignment logic never reads it.
     */
    GJaxbCampaignConfiguration potentialitiesManagementForOneSolution = null;

    /**
     * Stores the given maps and ranker as they are; they are read during the search, not copied
     * here.
     */
    public ResourceAssigner(Map<String, List<SimpleResource>> availableResources, Map<String, List<ResourceActor>> availableActors, ActorCandidateRanker actorCandidateRanker, GJaxbCampaignConfiguration potentialitiesManagementForOneSolution) {
        this.availableResources = availableResources;
        this.availableActors = availableActors;
        this.actorCandidateRanker = actorCandidateRanker;
        this.potentialitiesManagementForOneSolution = potentialitiesManagementForOneSolution;
    }

    /**
     * MAX_SIZE null or <= 0 means no cap on the number of queued solutions. The sentinel is added
     * only after assign returns normally; a ResourceAssignmentException from any depth propagates
     * to the caller without it.
     */
    public void assignResourcesAndActors(ResourceTaskGraph graph, Integer MAX_SIZE, LinkedBlockingQueue<ResourceTaskGraph> resultCombiQueue) throws Exception {
        topLevelTaskIds = new HashSet<>();
        // Only graph.tasks count as top level; tasks reached through
        // getAllTasksIncludingRecoveries but absent here are recovery tasks.
        for (ResourceTask t : graph.tasks.values()) {
            topLevelTaskIds.add(t.id);
        }
        this.assign(graph, graph.mainTask, 0, MAX_SIZE, resultCombiQueue);

        resultCombiQueue.add(POISON_KILL);
    }

    /**
     * Returns true when the branch rooted at this task reached at least one complete graph,
     * counting graphs rejected as duplicates, since fillUnncompletedTasks returns true for those
     * too.
     */
    private boolean assign(ResourceTaskGraph graph, ResourceTask task, int depth, Integer MAX_SIZE, LinkedBlockingQueue<ResourceTaskGraph> resultCombiQueue)
            throws Exception {
        LOG.trace("start assign: task => {}, graph => {}", task, graph);

        // Example: with MAX_SIZE 5, after the fifth queued graph every further call returns false
        // at once, unwinding the whole recursion without more copies.
        if (MAX_SIZE != null && MAX_SIZE > 0 && solutionsFound >= MAX_SIZE) {
            return false;
        }

        /*
         * Recovery tasks (not among the top level tasks) stop at the FIRST
         * actor or resource assignment yielding a valid solution instead of
         * enumerating every combination.
         */
        boolean isRecoveryTask = !this.topLevelTaskIds.contains(task.id);
        boolean assign;
        // Mediation and machine-run tasks skip actor choice entirely and go straight to resource
        // filling on a copy of the graph.
        if (needsNoActor(task)) {
            ResourceTaskGraph graphCopy = graph.copy();
            assign = this.findUnaffectedResourcesOnThisTask(task, depth, MAX_SIZE, resultCombiQueue, graphCopy,
                    graphCopy.findTaskById(task.id));
            // The task itself needs no actor: one assignment suffices.
        } else {
            List<ResourceActor> allPossibleActors = this.getAllPossibleActors(task);
            // Thrown rather than returning false, so a task with no eligible actor aborts the
            // whole enumeration, not just this branch.
            if (allPossibleActors.isEmpty()) {
                throw new ResourceAssignmentException("Impossible to find actors for this task: " + task.getName());
            }

            // A single graph copy, copied again for each candidate actor.
            ResourceTaskGraph graphCopy = graph.copy();
            ResourceTask taskCopy = graphCopy.findTaskById(task.id);
            boolean foundSolution = false;
            // The actor may already be set by propagation from a neighbouring task; in that case
            // it is kept and only resources are enumerated.
            if (taskCopy.assignedActor == null) {
                for (ResourceActor actor : allPossibleActors) {
                    LOG.trace("task: {}, all tasks size: {}", taskCopy, taskCopy.getAllPreAndPostTasksRecursively().size());
                    // A new copy per candidate so the actor and the slots propagated for one
                    // candidate do not leak into the next candidate's branch.
                    ResourceTaskGraph graphCopy2 = graphCopy.copy();
                    ResourceTask taskCopy2 = graphCopy2.findTaskById(taskCopy.id);
                    this.propagateActors(taskCopy2, actor);

                    // Seeded with the candidate; isActorValidForTask appends the actors it meets
                    // on parallel tasks and fails if one repeats.
                    List<ResourceActor> unvailableActors = new ArrayList<>();
                    unvailableActors.add(actor);
                    boolean isActorValidForTask = this.isActorValidForTask(taskCopy2, unvailableActors);

                    if (isActorValidForTask) {
                        LOG.trace("actor selected: {}", actor);
                        // The original task is passed only for its id and name; slots are read
                        // from taskCopy2 in graphCopy2.
                        boolean solved = this.findUnaffectedResourcesOnThisTask(task, depth, MAX_SIZE, resultCombiQueue, graphCopy2, taskCopy2);
                        foundSolution = foundSolution || solved;
                        // Recovery tasks keep the first actor that leads to a solution; top-level
                        // tasks try every candidate.
                        if (isRecoveryTask && foundSolution) {
                            break;
                        }
                    }

                }
            } else {
                // No validity check is made for an actor that was already assigned before this
                // task was reached.
                foundSolution = this.findUnaffectedResourcesOnThisTask(task, depth, MAX_SIZE, resultCombiQueue, graphCopy, taskCopy);
            }
            assign = foundSolution;
        }

        LOG.trace("end assign: task => {}, graph => {}", task, graph);
        return assign;
    }

    /**
     * Branches on the first free slot of each resource type, trying every allowed candidate on its
     * own copy, then lets fillUnncompletedTasks continue. Further free slots of the same type are
     * filled when the task is found incomplete again. Example: free slots of types A and B each
     * lead to a branch on A candidates that later fills B, and then to a branch on B candidates
     * that later fills A; the graphs produced twice are caught by the signature check in
     * fillUnncompletedTasks.
     */
    private boolean findUnaffectedResourcesOnThisTask(ResourceTask task, int depth, Integer MAX_SIZE,
            LinkedBlockingQueue<ResourceTaskGraph> resultCombiQueue, ResourceTaskGraph graphCopy2, ResourceTask taskCopy2)
            throws Exception {
        boolean isRecoveryTask = !this.topLevelTaskIds.contains(task.id);
        Map<String, String> unAffectedSlotByType = new LinkedHashMap<>();
        for (Entry<String, SimpleResource> entry : taskCopy2.assignedResources.entrySet()) {
            String slotKey = entry.getKey();
            SimpleResource affectedResource = entry.getValue();
            if (affectedResource == null) {
                // putIfAbsent keeps only the first free slot of each type, and the LinkedHashMap
                // preserves slot order, so the type branched first is the first one met in
                // assignedResources.
                unAffectedSlotByType.putIfAbsent(ResourceTask.resourceTypeOfSlot(slotKey), slotKey);
            }
        }

        boolean foundSolution = false;
        if (!unAffectedSlotByType.isEmpty()) {
            for (Entry<String, String> unAffectedSlot : unAffectedSlotByType.entrySet()) {
                String unAffectedResourceType = unAffectedSlot.getKey();
                String slotKey = unAffectedSlot.getValue();
                List<SimpleResource> possibleResources = availableResources.getOrDefault(unAffectedResourceType, Collections.emptyList());
                if (possibleResources.isEmpty()) {
                    // As with actors, a missing resource type aborts the whole enumeration.
                    throw new ResourceAssignmentException("Impossible to find resource of type '" + unAffectedResourceType + "' for this task: " + task.getName());
                }
                for (SimpleResource affectedResource : possibleResources) {
                    // Candidates made forbidden by a non-fixed resource on a parallel task, or
                    // already sitting in another slot of this task, are skipped; both checks
                    // compare ids.
                    if (!this.containsResource(affectedResource, taskCopy2.fordiddenResources) && !this.isResourceAlreadyAssigned(affectedResource, taskCopy2)) {
                        ResourceTaskGraph graphCopy3 = graphCopy2.copy();
                        ResourceTask taskCopy3 = graphCopy3.findTaskById(taskCopy2.id);
                        this.propagateConsumeResource(taskCopy3, slotKey, affectedResource, graphCopy3);

                        LOG.trace("assignment consume selected: {}", affectedResource);
                        boolean solved = this.fillUnncompletedTasks(depth, MAX_SIZE, graphCopy3, resultCombiQueue);
                        foundSolution = foundSolution || solved;
                        if (isRecoveryTask && foundSolution) {
                            // Recovery tasks return on the first resource that leads to a
                            // solution.
                            return foundSolution;
                        }
                    }
                }
            }
        } else {
            // No free slot on this task: move on to whatever other task is still incomplete.
            foundSolution = this.fillUnncompletedTasks(depth, MAX_SIZE, graphCopy2, resultCombiQueue);
        }
        return foundSolution;
    }

    /**
     * Compares ids rather than object identity and ignores empty slots.
     */
    private boolean isResourceAlreadyAssigned(SimpleResource resource, ResourceTask task) {
        for (SimpleResource assigned : task.assignedResources.values()) {
            if (assigned != null && assigned.id.equals(resource.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by id, so a forbidden entry blocks every resource instance sharing that id.
     */
    private boolean containsResource(SimpleResource affectedResource, Set<SimpleResource> fordiddenResources) {
        for (SimpleResource fr : fordiddenResources) {
            if (fr.id.equals(affectedResource.id)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Returns true if at least one solution was found in this branch
     */
    private boolean fillUnncompletedTasks(int depth, Integer MAX_SIZE, ResourceTaskGraph graph, LinkedBlockingQueue<ResourceTaskGraph> resultCombiQueue)
            throws Exception {
        // Once the duplicate streak has reached 1000, every branch still pending returns false
        // without further work.
        if (this.cptRedundantSolutionConsecutively >= 1000) {
            return false;
        }
        // The order of this collection decides which incomplete task is handled next, since only
        // the first one is recursed into.
        List<ResourceTask> uncompleteTasks = this.findUncompleteTasks(graph.getAllTasksIncludingRecoveries());
        if (uncompleteTasks.isEmpty()) {
            // A graph with no incomplete task is a solution, queued only if its signature has not
            // been seen before.
            String graphSignature = this.generateGraphSignature(graph);
            if (this.seenGraphs.get(graphSignature) == null) {
                this.cptRedundantSolutionConsecutively = 0;
                this.seenGraphs.put(graphSignature, 0);
                LOG.trace("complete graph: {}", graph.tasks.values());
                resultCombiQueue.add(graph);
                this.solutionsFound++;
                return true;
            } else {
                // A duplicate is not queued but still returns true, so callers, including recovery
                // tasks, treat the branch as solved.
                this.cptRedundantSolutionConsecutively++;
                if (this.cptRedundantSolutionConsecutively >= 1000) {
                    return false;
                }
                this.seenGraphs.put(graphSignature, this.seenGraphs.get(graphSignature) + 1);
                LOG.trace("solution already found...");
                if (this.seenGraphs.get(graphSignature) > 1000) {
                    LOG.warn("More than 1000 redundant graphs generated (possible infinite loop)");
                }
                return true;
            }

        } else {
            List<String> uncompleteTasksString = uncompleteTasks.stream().map(ResourceTask::getName).collect(Collectors.toList());
            LOG.trace("uncompleteTasksString = {}, depth = {}", uncompleteTasksString, depth);

            // The depth only triggers a warning past 200; it never stops the recursion.
            if (++depth > 200) {
                LOG.warn("Infinite loop !!!!");
            }
            boolean foundSolution = this.assign(graph, uncompleteTasks.getFirst(), depth, MAX_SIZE, resultCombiQueue);
            depth--;
            return foundSolution;
        }
    }

    /**
     * Places the resource in slotKey when that slot exists and is free, otherwise in any free slot
     * of its type. It then shares the resource with every task reached by
     * getAllPreAndPostTasksRecursively, and a dependent task without an actor that requires the
     * resource's type receives the actor with the same id. Finally, a fixed resource also fills
     * free slots of the parallel tasks, while a non-fixed one is added to their forbidden set.
     */
    private void propagateConsumeResource(ResourceTask newTask, String slotKey, SimpleResource assignmentConsume, ResourceTaskGraph graph) {

        if (slotKey == null || !newTask.assignedResources.containsKey(slotKey) || newTask.assignedResources.get(slotKey) != null) {
            // The specific slot is not available (or not precised): use any free slot of the same type
            this.assignResourceToFreeSlot(newTask, assignmentConsume);
        } else {
            // The precise slot is available: assign the resource to this specific slot
            newTask.assignedResources.put(slotKey, assignmentConsume);
        }

        // Propagate to all dependant tasks
        for (ResourceTask depTask : newTask.getAllPreAndPostTasksRecursively()) {
            this.assignResourceToFreeSlot(depTask, assignmentConsume);

            if (depTask.assignedActor == null && depTask.requiredActorTypes.contains(assignmentConsume.type)) {
                // Requires an entry of availableActors for the resource type holding an actor with
                // the resource's id; otherwise get() or the map lookup throws.
                ResourceActor rscActor = this.availableActors.get(assignmentConsume.type).stream().filter(a -> a.id.equals(assignmentConsume.id)).findFirst().get();
                depTask.assignedActor = rscActor;
            }
        }

        // Parallel tasks are taken from the whole graph, recovery tasks included, not only from
        // the tasks linked to newTask.
        if (assignmentConsume.isFixed) {
            for (ResourceTask suppTask : graph.getAllTasksIncludingRecoveries().stream().filter(t -> t.isParallelTask).toList()) {
                this.assignResourceToFreeSlot(suppTask, assignmentConsume);
            }
        } else {
            for (ResourceTask suppTask : graph.getAllTasksIncludingRecoveries().stream().filter(t -> t.isParallelTask).toList()) {
                suppTask.fordiddenResources.add(assignmentConsume);
            }
        }
    }

    /**
     * Returns false when the resource is already on the task or no free slot of its type remains;
     * the caller does not act on the result.
     */
    private boolean assignResourceToFreeSlot(ResourceTask task, SimpleResource resource) {
        // Refuse double assignation of the same resource across slots of the same task
        if (this.isResourceAlreadyAssigned(resource, task)) {
            return false;
        }
        for (Entry<String, SimpleResource> entry : task.assignedResources.entrySet()) {
            if (entry.getValue() == null && ResourceTask.resourceTypeOfSlot(entry.getKey()).equals(resource.type)) {
                task.assignedResources.put(entry.getKey(), resource);
                return true;
            }
        }

        // No free slot found: cannot assign more resources of this type
        return false;
    }

    /**
     * Unlike propagateConsumeResource, a dependent task whose required types include the actor's
     * type gets this actor even if it already had one. The actor is then passed as a resource, so
     * it also fills a free slot of its type on each dependent task.
     */
    private synchronized void propagateActors(ResourceTask newTask, ResourceActor actor) {
        newTask.assignedActor = actor;

        for (ResourceTask depTask : newTask.getAllPreAndPostTasksRecursively()) {
            if (depTask.requiredActorTypes.contains(actor.type)) {
                depTask.assignedActor = actor;
            }
            // When the actor is also a resource, assign it to a free slot of its type
            this.assignResourceToFreeSlot(depTask, actor);
        }
    }

    /**
     * A task is incomplete when it lacks an actor it needs or has any empty slot; it is added at
     * most once and input order is kept.
     */
    private List<ResourceTask> findUncompleteTasks(Collection<ResourceTask> tasks) {
        List<ResourceTask> uncompleteTasks = new ArrayList<>();
        for (ResourceTask task : tasks) {

            // Check if actor is assigned
            if (task.assignedActor == null && !needsNoActor(task)) {
                uncompleteTasks.add(task);
                continue;
            }

            // Check if all resource slots are assigned
            for (String key : task.assignedResources.keySet()) {
                if (task.assignedResources.get(key) == null) {
                    uncompleteTasks.add(task);
                    break;
                }
            }
        }
        return uncompleteTasks;
    }

    private static boolean needsNoActor(ResourceTask task) {
        // These function kinds run without a human actor, so an empty assignedActor does not make
        // such a task incomplete.
        return WaitTasks.isMediation(task.function) || StockChain.isRunByMachine(task.function);
    }

    /**
     * True when the function of the parallel task is declared in the
     * exclusiveFunctionIds of the task: exclusive tasks are left out of the
     * simultaneity checks.
     */
    private static boolean areExclusive(ResourceTask task, ResourceTask parallelTask) {
        // A parallel task without a function is never treated as exclusive.
        return parallelTask.function != null && task.exclusiveFunctionIds.contains(parallelTask.function.getId());
    }

    /**
     * Walks parallelTasks recursively, sharing and growing the caller's unavailableActors list,
     * and fails as soon as an assigned actor is already in it. Example: starting from [X], a
     * parallel task with actor X fails; one with actor Y adds Y and its own parallel tasks are
     * checked against [X, Y]. Brother parallel tasks are then checked one level only, without
     * recursion.
     */
    private boolean isActorValidForTask(ResourceTask task, List<ResourceActor> unavailableActors) {
        boolean isActorValidForTask = true;
        for (ResourceTask parallelTask : task.parallelTasks) {
            // Recovery siblings and declared-exclusive functions are not
            // simultaneous with the task: they may run back to back with
            // the same actor.
            if (parallelTask.isRecoveryTask || areExclusive(task, parallelTask)) {
                continue;
            }
            if (parallelTask.assignedActor != null && unavailableActors.contains(parallelTask.assignedActor)) {
                isActorValidForTask = false;
                break;
            } else if (parallelTask.assignedActor != null) {
                unavailableActors.add(parallelTask.assignedActor);
            }
            // Recurses with the same list, so actors collected deeper also block the remaining
            // siblings.
            isActorValidForTask = this.isActorValidForTask(parallelTask, unavailableActors);
            if (!isActorValidForTask) {
                break;
            }
        }

        if (isActorValidForTask) {
            // Only reached if the parallel walk passed; these brothers add to the same list but
            // their own parallel tasks are not explored.
            List<ResourceTask> brothersParrallelTasks = task.getBrotherParrallelTasks();
            for (ResourceTask parallelTask : brothersParrallelTasks) {
                // Same exemptions as for the parallel tasks above
                if (parallelTask.isRecoveryTask || areExclusive(task, parallelTask)) {
                    continue;
                }
                if (parallelTask.assignedActor != null && unavailableActors.contains(parallelTask.assignedActor)) {
                    isActorValidForTask = false;
                    break;
                } else if (parallelTask.assignedActor != null) {
                    unavailableActors.add(parallelTask.assignedActor);
                }
            }
        }

        return isActorValidForTask;
    }

    /**
     * Collects the actors of every required type, keeps those returned by the expertise analysis
     * of the task's function for the plan objective (matched by id), and records each one's best
     * expertise value. Without a ranker the matches go straight to the reorders and may repeat.
     * With one, they are deduplicated, pre-checked for parallel conflicts and ranked. The reorders
     * then apply inclusive-function, event-flow and past-execution preferences, the last one
     * deciding the leading positions.
     */
    private List<ResourceActor> getAllPossibleActors(ResourceTask task) throws Exception {
        // All possible actors matching the required types of this task
        List<ResourceActor> possibleActors = new ArrayList<>();
        for (String actorType : task.requiredActorTypes) {
            possibleActors.addAll(this.availableActors.getOrDefault(actorType, Collections.emptyList()));
        }

        // Get valid actors returned by expertise analysis
        List<ResourceActor> validActors = new ArrayList<>();
        Map<String, Double> expertiseByActorId = new HashMap<>();
        Map<Expertise, List<Actor<?>>> mapsValidActors = task.function.findPossibleActorsToResolveObjective(task.plans.getObjective());
        mapsValidActors.forEach((expertise, actors) -> {
            actors.forEach(actor -> {
                possibleActors.forEach(rscActor -> {
                    if (rscActor.id.equals(actor.getId())) {
                        validActors.add(rscActor);
                        // merge with Math::max keeps the highest value: an actor listed under
                        // expertises worth 0.4 and 0.7 ends with 0.7.
                        expertiseByActorId.merge(rscActor.id, expertise.getValue(), Math::max);
                    }
                });
            });
        });

        LOG.debug("[DEBUG-ACTOR-ELIGIBILITY] task='{}' requiredActorTypes={} objective='{}' (id={}) possibleActors={} mapsValidActorsByExpertise={} validActors={}",
                task.getName(),
                task.requiredActorTypes,
                task.plans.getObjective().getName(),
                task.plans.getObjective().getId(),
                possibleActors.stream().map(a -> a.name).toList(),
                mapsValidActors.entrySet().stream().collect(Collectors.toMap(
                        e -> e.getKey().getValue(),
                        e -> e.getValue().stream().map(AbstractNodeModel::getName).toList())),
                validActors.stream().map(a -> a.name).toList());

        if (actorCandidateRanker == null) {
            return prioritizePastActors(task, prioritizeUnbusyActorsForEventFlowCorrective(task,
                    prioritizeActorsFreeOfInclusiveTasks(task, validActors)));
        } else {
            List<ActorCandidate> candidates = new ArrayList<>();
            Set<String> candidateIds = new HashSet<>();
            for (ResourceActor actor : validActors) {
                // Set.add returns false for an id already seen, so each actor becomes at most one
                // candidate.
                if (candidateIds.add(actor.id)) {
                    // A fresh list for each actor, because isActorValidForTask appends to the list
                    // it receives.
                    List<ResourceActor> unavailableActors = new ArrayList<>();
                    unavailableActors.add(actor);
                    if (isActorValidForTask(task, unavailableActors)) {
                        candidates.add(
                                new ActorCandidate(actor, expertiseByActorId.getOrDefault(actor.id, 0d)));
                    }
                }
            }
            // The ranker's output is reordered below but not filtered further.
            List<ResourceActor> ranked = actorCandidateRanker.rank(task.function, task.plans.getObjective(),
                    candidates,
                    potentialitiesManagementForOneSolution);
            LOG.debug("[DEBUG-ACTOR-ELIGIBILITY] task='{}' afterExclusivityCandidates={} afterRanker={}",
                    task.getName(),
                    candidates.stream().map(c -> c.getActor().getName()).toList(),
                    ranked.stream().map(a -> a.name).toList());
            return prioritizePastActors(task, prioritizeUnbusyActorsForEventFlowCorrective(task,
                    prioritizeActorsFreeOfInclusiveTasks(task, ranked)));
        }
    }

    /**
     * From-what-was-done hooks on the ACTOR results only (resources are left
     * untouched): past executions of the function can (a) exclude, if
     * possible, the actors the function already failed with, and (b) put
     * first the preferred actors of previous executions among the given
     * actors - never adding one.
     */
    private List<ResourceActor> prioritizePastActors(ResourceTask task, List<ResourceActor> actors) {
        // No past executions, no function or no actors: the order is returned unchanged.
        if (actors.isEmpty() || FromWhatWasDone.current().isEmpty() || task.function == null) {
            return actors;
        }

        /*
         * (a): if, among these actors, there are some who have already failed
         * this function, we leave them out... but if NO OTHER actor can do the
         * function, we leave them so that the job still gets done.
         */
        Set<String> failed = FromWhatWasDone.failedActors(task.function.getId());
        // Failed actors are removed only if at least one other actor remains. Example: actors [A,
        // B] with failed {A} give [B]; with failed {A, B} both stay.
        if (!failed.isEmpty() && actors.stream().anyMatch(actor -> !failed.contains(FromWhatWasDone.clean(actor.id)))) {
            actors = actors.stream()
                    .filter(actor -> !failed.contains(FromWhatWasDone.clean(actor.id)))
                    .toList();
            LOG.info("[FROM-WHAT-WAS-DONE] task '{}': the actors who failed it are left out, remain {}",
                    task.getName(), actors.stream().map(a -> a.name).toList());
        }

        // Prerequisite function ids are passed to the preferred-actor lookup together with this
        // task's function id.
        List<String> prerequisiteFunctionIds = new ArrayList<>();
        for (ResourceTask prerequisite : task.prerequisites) {
            if (prerequisite.function != null) {
                prerequisiteFunctionIds.add(prerequisite.function.getId());
            }
        }
        Set<String> preferred = new LinkedHashSet<>(
                FromWhatWasDone.preferredActors(task.function.getId(), prerequisiteFunctionIds));
        // keep the priorities consistent with the filtering above
        preferred.removeAll(failed);
        if (preferred.isEmpty()) {
            return actors;
        }

        // Stable partition, preferred first: [B, C, D] with preferred {D} becomes [D, B, C].
        List<ResourceActor> result = new ArrayList<>();
        actors.stream().filter(actor -> preferred.contains(FromWhatWasDone.clean(actor.id))).forEach(result::add);
        actors.stream().filter(actor -> !preferred.contains(FromWhatWasDone.clean(actor.id))).forEach(result::add);
        LOG.info("[FROM-WHAT-WAS-DONE] task '{}': actors of the solution replaced first: {}", task.getName(),
                result.stream().map(a -> a.name).toList());
        return result;
    }

    /**
     * For a task declaring inclusiveFunctionIds: puts first the actors not
     * already assigned to a sibling task (sharing a prerequisite) whose
     * function is one of these inclusive functions. The busy actors are kept,
     * after the others.
     */
    private List<ResourceActor> prioritizeActorsFreeOfInclusiveTasks(ResourceTask task, List<ResourceActor> actors) {
        if (task.inclusiveFunctionIds.isEmpty() || actors.isEmpty()) {
            return actors;
        }

        // A sibling is any other postrequisite of one of this task's prerequisites whose function
        // is listed as inclusive and that already has an actor.
        Set<String> busyActorIds = new HashSet<>();
        for (ResourceTask prerequisite : task.prerequisites) {
            for (ResourceTask sibling : prerequisite.postrequisites) {
                if (sibling != task && sibling.assignedActor != null && sibling.function != null
                        && task.inclusiveFunctionIds.contains(sibling.function.getId())) {
                    busyActorIds.add(sibling.assignedActor.id);
                }
            }
        }
        if (busyActorIds.isEmpty()) {
            return actors;
        }

        // Stable partition: free actors first, busy ones after, each group keeping its incoming
        // order; no actor is dropped.
        List<ResourceActor> result = new ArrayList<>();
        actors.stream().filter(actor -> !busyActorIds.contains(actor.id)).forEach(result::add);
        actors.stream().filter(actor -> busyActorIds.contains(actor.id)).forEach(result::add);
        LOG.debug("[DEBUG-ACTOR-ELIGIBILITY] task='{}' inclusive optional support: actors ordered {}",
                task.getName(), result.stream().map(actor -> actor.name).toList());
        return result;
    }

    /**
     * For an event-flow corrective task: puts first the actors not already
     * busy on the protected nominal task or its pre/post tasks. Soft
     * preference only: when no unbusy actor exists, every actor remains.
     */
    private List<ResourceActor> prioritizeUnbusyActorsForEventFlowCorrective(ResourceTask task,
            List<ResourceActor> actors) {
        // Only tasks protecting an event-flow task are reordered.
        if (task.eventFlowProtectedTask == null || actors.isEmpty()) {
            return actors;
        }

        Set<String> busyOnNominalActorIds = new HashSet<>();
        if (task.eventFlowProtectedTask.assignedActor != null) {
            busyOnNominalActorIds.add(task.eventFlowProtectedTask.assignedActor.id);
        }
        // The protected task's own actor and those of all its recursive pre/post tasks count as
        // busy.
        for (ResourceTask nominalTask : task.eventFlowProtectedTask.getAllPreAndPostTasksRecursively()) {
            if (nominalTask.assignedActor != null) {
                busyOnNominalActorIds.add(nominalTask.assignedActor.id);
            }
        }
        if (busyOnNominalActorIds.isEmpty()) {
            return actors;
        }

        List<ResourceActor> unbusy = new ArrayList<>();
        List<ResourceActor> busy = new ArrayList<>();
        for (ResourceActor actor : actors) {
            (busyOnNominalActorIds.contains(actor.id) ? busy : unbusy).add(actor);
        }
        // When no candidate is busy the input list is returned as is; when all are busy, result
        // equals the input order anyway.
        if (busy.isEmpty()) {
            return actors;
        }

        LOG.debug(
                "[DEBUG-ACTOR-ELIGIBILITY] task='{}' event-flow corrective protecting '{}': deprioritizing actors already busy on the nominal task graph: {}",
                task.getName(),
                task.eventFlowProtectedTask.getName(),
                busy.stream().map(a -> a.name).toList());
        List<ResourceActor> result = new ArrayList<>(unbusy);
        result.addAll(busy);
        return result;
    }

    /**
     * Upper bound of the number of combinations enumerable for one
     * ResourceTaskGraph: product of the eligible actors of the tasks lacking
     * one by the resource candidates of the free slots. The product is
     * saturated at cap and the iteration stops as soon as the cap is reached.
     *
     * @param graph the graph (with its recovery tasks)
     * @param maxSize the cap (null or <= 0 = no cap)
     * @return the number of combinations, saturated at the cap.
     */
    public long estimateMaxCombinations(ResourceTaskGraph graph, Integer maxSize) throws Exception {
        // A null or non-positive maxSize makes the cap Long.MAX_VALUE, which means no cap.
        final long cap = (maxSize == null || maxSize <= 0) ? Long.MAX_VALUE : maxSize;
        long product = 1;
        for (ResourceTask task : graph.getAllTasksIncludingRecoveries()) {
            // Stops early once the product hits zero or the cap, which saves the expertise lookups
            // of the remaining tasks.
            if (product == 0 || product >= cap) {
                break;
            }
            // The actor factor is the size of the candidate list, which may include repeated
            // actors when there is no ranker, so the result is an upper bound. Example: one task
            // with 3 actors and one free slot with 4 candidates gives 12, or 10 with a cap of 10.
            if (task.assignedActor == null && !task.requiredActorTypes.isEmpty()) {
                product = saturatingMultiply(product, this.getAllPossibleActors(task).size(), cap);
            }
            // Every free slot multiplies by the number of resources of its type; a type with no
            // resources makes the product 0.
            for (Entry<String, SimpleResource> entry : task.assignedResources.entrySet()) {
                if (entry.getValue() == null) {
                    String resourceType = ResourceTask.resourceTypeOfSlot(entry.getKey());
                    int resourceCandidates = this.availableResources.getOrDefault(resourceType, Collections.emptyList()).size();
                    product = saturatingMultiply(product, resourceCandidates, cap);
                }
            }
        }
        return Math.min(product, cap);
    }

    /**
     * Multiplies without overflowing: a > cap / factor means a * factor would exceed the cap.
     * Example: cap 10, a 4, factor 3 gives 10 / 3 = 3 < 4, so 10.
     */
    private static long saturatingMultiply(long a, long factor, long cap) {
        if (a == 0 || factor == 0) {
            return 0;
        }
        if (a > cap / factor) {
            return cap;
        }
        return Math.min(a * factor, cap);
    }

    /**
     * Builds name:actor:sortedResources for each task, sorts these strings and joins them with |,
     * so slot positions and task order do not matter. Two graphs that only swap resources between
     * slots of one task share a signature. Equality relies on the toString of actors and
     * resources.
     */
    private String generateGraphSignature(ResourceTaskGraph graph) {
        List<String> taskSignatures = new ArrayList<>();

        for (ResourceTask task : graph.getAllTasksIncludingRecoveries()) {
            // Generate a signature for the list of assigned resources (sorted to avoid differences in order)
            List<String> resourceSignatures = new ArrayList<>();
            for (SimpleResource sr : task.assignedResources.values()) {
                resourceSignatures.add(sr != null ? sr.toString() : "null");
            }
            Collections.sort(resourceSignatures);

            // Construct a signature for this task
            String taskSignature = task.name + ":" + (task.assignedActor != null ? task.assignedActor.toString() : "null") + ":" + resourceSignatures;
            taskSignatures.add(taskSignature);
        }

        // Sort task signatures
        Collections.sort(taskSignatures);

        // Concatenate all task signatures to form the graph's signature
        return String.join("|", taskSignatures);
    }


}
