/*
 * Builds a schedulable task from a Function and the Plans of an objective, for resource
 * assignment. The public constructor works out the distinct actor roles the function can use and
 * the quantity of each role it consumes, evaluating each quantity either from a precise
 * theoretical value or by interpreting KPIL function code. Each quantity is turned into named
 * slots in a fixed-keys map, which is then pre-filled with actors found in the objective's
 * problems. Links to other tasks (pre, post, parallel and recovery) are plain mutable fields, and
 * the static walkers follow them to collect all tasks transitively. Identity rests only on the
 * random id, so a copy keeps its source's id and is equal to it.
 */
package fr.belmerix.gind.workflow.deduction.resources;

import fr.belmerix.gind.dsl.kpil.parser.function.KPILFnctParser;
import fr.belmerix.gind.dsl.kpil.parser.function.ParseResult;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.body.MethodDeclaration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Resource;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Problem;
import fr.belmerix.gind.workflow.deduction.resources.utils.FixedKeysMap;
import fr.belmerix.gind.workflow.utils.indicators.HLKPILFnctInterpretor;
import fr.belmerix.gind.workflow.utils.indicators.HLKPILFnctInterpretorContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A task is identified by a unique id, not by its name.
 * A task links a function to the plans of an objective, and brings relations between tasks
 * (prerequisites, postrequisites, parallel and recovery tasks).
 */
class ResourceTask {

    /**
     * Set once to "task_" plus a random UUID. It is the only input to equals and hashCode, and
     * copy() carries it over so that a copy equals its source.
     */
    String id;
    String name;
    /**
     * Distinct role names in first-seen order; the list is empty when the function offers no
     * possible roles.
     */
    List<String> requiredActorTypes;
    /**
     * Resource types (roles) requiring at least one slot.
     */
    List<String> requiredResourceTypes;
    /**
     * Role name to evaluated consumed quantity, in the function's consumes order. The constructor
     * turns each value into a number of slots and treats a null value as one slot.
     */
    Map<String, Float> requiredResourceQuantities;

    /**
     * These lists are not deduplicated, so the recursive walkers can return the same task more
     * than once when it is reachable by several paths.
     */
    List<ResourceTask> prerequisites = new ArrayList<>();
    List<ResourceTask> postrequisites = new ArrayList<>();
    List<ResourceTask> parallelTasks = new ArrayList<>();
    /**
     * Recovery task graphs by potentiality name.
     */
    Map<String, ResourceTaskGraph> recoveryByPotentialityNames = Collections.synchronizedMap(new HashMap<>());

    /**
     * Keyed by bare role name, which is also the key of a role's first slot (see slotKey), so
     * these entries land in real slots when copied into assignedResources.
     */
    Map<String, SimpleResource> preDefinedAssignedResources = new HashMap<>();
    /** Resource slots of the task, pre-filled with the predefined assigned resources. */
    FixedKeysMap<String, SimpleResource> assignedResources = null;
    /**
     * copy() gives the new task its own set, so forbidding a resource on a copy leaves the source
     * untouched.
     */
    Set<SimpleResource> fordiddenResources = new HashSet<>();
    ResourceActor assignedActor;

    Function function = null;
    Plans plans = null;

    /**
     * Kept in step with supportedTask by setParallelTask.
     */
    boolean isParallelTask = false;
    ResourceTask supportedTask = null;
    boolean isRecoveryTask = false;

    /**
     * copy() shares this set and inclusiveFunctionIds with its source rather than duplicating
     * them.
     */
    Set<String> exclusiveFunctionIds = new HashSet<>();
    Set<String> inclusiveFunctionIds = new HashSet<>();

    ResourceTask eventFlowProtectedTask = null;

    /**
     * Order matters: the delegated constructor first builds the empty slots, then predefined
     * actors are copied into them, and function and plans are set last. Any quantity that cannot
     * be evaluated throws, so by the time predefined resources are looked up, every consumed role
     * is known to have a theoretical value.
     */
    public ResourceTask(Function function, Plans plans) throws Exception {
        this(function.getName(), findRequiredActorTypes(function), findRequiredResourceTypes(function, plans.getObjective()));
        preDefinedAssignedResources.putAll(findPredefinedAssignedResources(function, plans.getObjective()));
        this.assignedResources.putAll(preDefinedAssignedResources);
        this.function = function;
        this.plans = plans;
    }

    private ResourceTask(String name, List<String> requiredActorTypes, Map<String, Float> requiredResourceQuantities) {
        this.id = "task_" + UUID.randomUUID().toString();
        this.name = name;
        this.requiredActorTypes = requiredActorTypes;
        this.requiredResourceQuantities = requiredResourceQuantities;
        this.requiredResourceTypes = new ArrayList<>();
        Map<String, SimpleResource> assignRscs = new HashMap<>();
        for (Map.Entry<String, Float> required : this.requiredResourceQuantities.entrySet()) {
            // Rounds to the nearest whole number of slots: 2.6 gives 3 slots ("Truck", "Truck#2",
            // "Truck#3"), 0.4 rounds to 0 and the role is skipped entirely, so it is absent from
            // requiredResourceTypes, and null gives one slot.
            int nbSlots = required.getValue() != null ? Math.round(required.getValue()) : 1;
            if (nbSlots <= 0) {
                continue;
            }
            this.requiredResourceTypes.add(required.getKey());
            for (int i = 0; i < nbSlots; i++) {
                assignRscs.put(slotKey(required.getKey(), i), null);
            }
        }
        // The slot keys are fixed here; later code only fills or clears the values.
        this.assignedResources = new FixedKeysMap<>(assignRscs);
    }

    /** Slot key of the i-th resource: the role name, suffixed with '#(i+1)' for i>=1. */
    static String slotKey(String resourceType, int index) {
        // Example: slotKey("Truck", 0) is "Truck" and slotKey("Truck", 2) is "Truck#3", so
        // numbering starts at #2 for the second slot.
        return index == 0 ? resourceType : resourceType + "#" + (index + 1);
    }

    /** Role name of a slot key (the '#n' suffix removed). */
    static String resourceTypeOfSlot(String slotKey) {
        // Cuts at the last '#': "Truck#3" gives "Truck", and a key with no '#' is returned as it
        // is.
        int sep = slotKey.lastIndexOf('#');
        return sep == -1 ? slotKey : slotKey.substring(0, sep);
    }


    // ### GETTERS ################################################################################################
    public String getName() {
        return name;
    }

    /**
     * Ancestors come first, then descendants. The walk keeps no visited set, so the prerequisite
     * and postrequisite links must not form a cycle.
     */
    public List<ResourceTask> getAllPreAndPostTasksRecursively() {
        List<ResourceTask> allTasks = new ArrayList<>();
        allTasks.addAll(getAllPreRequisitesRecursively(this));
        allTasks.addAll(getAllPostRequisitesRecursively(this));
        return allTasks;
    }

    public boolean isParallelTask() {
        return isParallelTask;
    }


    // ### METHODS ################################################################################################
    public void setParallelTask(ResourceTask supportedTask) {
        // Passing null clears the parallel flag as well as the supported task.
        this.supportedTask = supportedTask;
        this.isParallelTask = this.supportedTask != null;
    }

    public ResourceTask copy() {
        // Rebuilds empty slots from copied role lists, then overlays the source's current
        // assignments. The relation lists, recovery map, parallel state, supportedTask and
        // eventFlowProtectedTask are not carried over and start at their defaults.
        // preDefinedAssignedResources is shared with the source.
        ResourceTask newTask = new ResourceTask(this.name, new ArrayList(this.requiredActorTypes), new LinkedHashMap(this.requiredResourceQuantities));
        newTask.id = this.id;
        newTask.preDefinedAssignedResources = this.preDefinedAssignedResources;
        newTask.assignedResources.putAll(this.assignedResources);
        newTask.assignedActor = this.assignedActor;
        newTask.isRecoveryTask = this.isRecoveryTask;
        newTask.exclusiveFunctionIds = this.exclusiveFunctionIds;
        newTask.inclusiveFunctionIds = this.inclusiveFunctionIds;
        newTask.function = this.function;
        newTask.plans = this.plans;
        newTask.fordiddenResources = new HashSet<>(this.fordiddenResources);
        return newTask;
    }

    @Override
    public int hashCode() {
        // Must match equals, which compares only id.
        return Objects.hash(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ResourceTask other = (ResourceTask) obj;
        return Objects.equals(id, other.id);
    }

    @Override
    public String toString() {
        return this.name + " - Actor " + this.requiredActorTypes + ": " + this.assignedActor + " - Consumes: " + this.assignedResources;
    }


    //#### STATIC METHODS ##############################################################################################################
    // can return an empty list
    private static List<String> findRequiredActorTypes(Function function) throws Exception {
        // The contains check removes duplicate role names across experience levels and keeps the
        // first-seen order.
        List<String> requiredActorTypes = new ArrayList<>();
        for (List<Role> roles : function.findPossibleRolesByExperienceLevelAndExpertise().values()) {
            for (Role role : roles) {
                if (!requiredActorTypes.contains(role.getName())) {
                    requiredActorTypes.add(role.getName());
                }
            }
        }
        return requiredActorTypes;
    }

    private static Map<String, Float> findRequiredResourceTypes(Function function, Objective objective) throws Exception {
        // The LinkedHashMap keeps the consumes order, which in turn fixes the order of
        // requiredResourceTypes and slot creation.
        Map<String, Float> requiredResourceTypes = new LinkedHashMap<>();
        for (Map.Entry<Role, GJaxbIndicatorValueType> entry : function.getConsumes().getRoles().entrySet()) {
            Role role = entry.getKey();
            GJaxbIndicatorValueType quantity = entry.getValue();
            requiredResourceTypes.put(role.getName(), evaluateQuantity(quantity, function, role, objective));
        }
        return requiredResourceTypes;
    }

    /**
     * Resolves a quantity by trying a precise theoretical value first. Failing that, it interprets
     * the function code with the role and objective set in the context, taking a precise simulated
     * result before a precise theoretical one. Every other case, including ranges or a missing
     * theoretical value, throws.
     */
    private static Float evaluateQuantity(GJaxbIndicatorValueType quantity, Function function, Role role, Objective objective) throws Exception {
        if (quantity != null && quantity.isSetTheoricValue()) {
            GJaxbTheoricValue theoricValue = quantity.getTheoricValue();
            if (theoricValue.isSetPrecise()) {
                return theoricValue.getPrecise();
            } else if (theoricValue.isSetFunctionCode()) {
                KPILFnctParser parser = new KPILFnctParser();
                ParseResult<MethodDeclaration> parseResult = parser.parseMethodDeclaration(theoricValue.getFunctionCode());
                MethodDeclaration methodBlock = parseResult.getResult().get();
                HLKPILFnctInterpretor interpretor = new HLKPILFnctInterpretor(function.getUcManager().getCoreClient());

                // The interpreter context is scoped to the collaboration and knowledge space of
                // the function's use-case manager.
                HLKPILFnctInterpretorContext kpilContext = new HLKPILFnctInterpretorContext(function.getUcManager().getCollaborationName(), function.getUcManager().getKnowledgeSpaceName());
                kpilContext.setCurrentRole(role);
                kpilContext.setCurrentObjective(objective);

                GJaxbIndicatorValueType result = interpretor.interpret(methodBlock, function, kpilContext);
                if (result != null && result.isSetSimulatedValue() && result.getSimulatedValue().isSetPrecise()) {
                    return result.getSimulatedValue().getPrecise();
                } else if (result != null && result.isSetTheoricValue() && result.getTheoricValue().isSetPrecise()) {
                    return result.getTheoricValue().getPrecise();
                } else {
                    throw new Exception("KPIL function code did not return a precise value on function: " + function.getName() + " -> " + theoricValue.getFunctionCode());
                }
            } else if (theoricValue.isSetRanges()) {
                throw new Exception("Not implemented !!!");
            } else {
                throw new Exception("Not implemented !!!");
            }
        } else {
            throw new Exception("No theoric value defined for consumed quantity on function: " + function.getName());
        }
    }

    private static Map<String, SimpleResource> findPredefinedAssignedResources(Function function, Objective objective) throws Exception {
        Map<String, SimpleResource> predefinedAssignedResources = new HashMap<>();
        for (Map.Entry<Role, GJaxbIndicatorValueType> entry : function.getConsumes().getRoles().entrySet()) {
            Role role = entry.getKey();
            GJaxbIndicatorValueType quantity = entry.getValue();

            // Only a precise quantity of exactly 1 gets a predefined actor. If several actors in
            // the objective's problems hold the role, the last one found overwrites the earlier
            // ones.
            if (quantity.getTheoricValue().isSetPrecise() && quantity.getTheoricValue().getPrecise().floatValue() == 1) {
                for (Problem<?> pb : objective.getProblemConcerned()) {
                    for (Resource rsc : pb.getConsumes().getResources()) {
                        if (rsc instanceof Actor) {
                            Actor actorInPb = (Actor) rsc;
                            if (AbstractModel.contains(role, actorInPb.getAllRoles())) {
                                predefinedAssignedResources.put(role.getName(), new SimpleResource(role.getName(), actorInPb.getName(), actorInPb.getId(), actorInPb.isFixed()));
                            }
                        }
                    }
                }
            }
        }
        return predefinedAssignedResources;
    }

    /**
     * Depth-first: the direct prerequisites first, then each one's own prerequisites in turn,
     * following the order of the list.
     */
    public static List<ResourceTask> getAllPreRequisitesRecursively(ResourceTask task) {
        List<ResourceTask> list = new ArrayList<>();
        list.addAll(task.prerequisites);
        for (ResourceTask preTask : task.prerequisites) {
            list.addAll(getAllPreRequisitesRecursively(preTask));
        }
        return list;
    }

    public static List<ResourceTask> getAllPostRequisitesRecursively(ResourceTask task) {
        List<ResourceTask> list = new ArrayList<>();
        list.addAll(task.postrequisites);
        for (ResourceTask postTask : task.postrequisites) {
            list.addAll(getAllPostRequisitesRecursively(postTask));
        }
        return list;
    }

    /**
     * Returns the other parallel tasks of the same supported task, leaving this task out by id.
     * The result is empty when the task is not parallel.
     */
    public List<ResourceTask> getBrotherParrallelTasks() {
        List<ResourceTask> brothersTasks = new ArrayList<>();
        if (supportedTask != null) {
            for (ResourceTask brother : supportedTask.parallelTasks) {
                if (!brother.equals(this)) {
                    brothersTasks.add(brother);
                }
            }
        }
        return brothersTasks;
    }

}
