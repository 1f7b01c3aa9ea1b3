package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Experience_Level;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.PartialSolutionWithTasksAndAssignedActors;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.ResourcesManagementArray;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Potentiality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A function of the use-case model (node {@code Function}): the functions it needs, implies and is supported by, the roles
 * it requires, what it consumes and produces, and the combinatory of the actors and resources found for its task graph.
 */
public class Function extends AbstractNodeModel<Function> {

    private final Object lock = new Object();
    private volatile ResourcesManagementArray consumes;
    private volatile ResourcesManagementArray produces;

    private volatile List<PartialSolutionWithTasksAndAssignedActors> resourcesTaskGraphCombinatory;
    private volatile boolean resourcesTaskGraphCombinatoryCompleted;
    private volatile String resourceAssignmentFailureReason;

    public Function(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }

    /** F needs P (P runs before F): {@code Needs} edges from F, edge -> P. */
    public Map<GJaxbEdge, Function> getNeedsFunctions() {
        return linked("Needs");
    }

    /** F implies Q (Q runs after F): {@code Implies} edges from F, edge -> Q. */
    public Map<GJaxbEdge, Function> getImpliesFunctions() {
        return linked("Implies");
    }

    /** S supports F (S runs beside F): {@code Supports} edges to F, edge -> S. */
    public Map<GJaxbEdge, Function> getSupportsFunctions() {
        Map<GJaxbEdge, Function> supports = new LinkedHashMap<>();
        for (GJaxbEdge edge : ucManager.edgesTo(getId(), "Supports")) {
            supports.put(edge, ucManager.wrapperOf(edge.getSource()));
        }
        return supports;
    }

    private Map<GJaxbEdge, Function> linked(String edgeType) {
        Map<GJaxbEdge, Function> functions = new LinkedHashMap<>();
        for (GJaxbEdge edge : ucManager.edgesFrom(getId(), edgeType)) {
            functions.put(edge, ucManager.wrapperOf(edge.getTarget()));
        }
        return functions;
    }

    /** The functions reached through needs, implies and supports, this one included. */
    public Set<Function> getAllFunctionsRecursively() {
        Set<Function> all = new LinkedHashSet<>();
        collect(all);
        return all;
    }

    private void collect(Set<Function> all) {
        if (all.add(this)) {
            for (Function f : getNeedsFunctions().values()) {
                f.collect(all);
            }
            for (Function f : getImpliesFunctions().values()) {
                f.collect(all);
            }
            for (Function f : getSupportsFunctions().values()) {
                f.collect(all);
            }
        }
    }

    /** The {@code consumes} property, parsed once. */
    public ResourcesManagementArray getConsumes() {
        if (consumes == null) {
            synchronized (lock) {
                if (consumes == null) {
                    consumes = ResourcesManagementArray.of(getProperty("consumes"), ucManager);
                }
            }
        }
        return consumes;
    }

    /** The {@code produces} property, parsed once. */
    public ResourcesManagementArray getProduces() {
        if (produces == null) {
            synchronized (lock) {
                if (produces == null) {
                    produces = ResourcesManagementArray.of(getProperty("produces"), ucManager);
                }
            }
        }
        return produces;
    }

    /** The roles of the {@code Requires} edges, grouped by the minimum {@code experience level} of the edge, in model order. */
    public Map<Experience_Level, List<Role>> findPossibleRolesByExperienceLevelAndExpertise() {
        return Experience_Level.rolesByLevel(ucManager.edgesFrom(getId(), "Requires"), ucManager);
    }

    /**
     * Every person and group of the model playing a required role at or above its minimum level, grouped by their
     * expertise (see {@link #expertiseOf(Actor)}).
     */
    public Map<Expertise, List<Actor<?>>> findPossibleActorsToResolveObjective(Objective objective) {
        List<Actor<?>> actors = new ArrayList<>(ucManager.findInstancesByClass(Person.class));
        actors.addAll(ucManager.findInstancesByClass(Group.class));
        Map<Expertise, List<Actor<?>>> byExpertise = new LinkedHashMap<>();
        for (Actor<?> actor : actors) {
            double expertise = expertiseOf(actor);
            if (expertise > 0) {
                byExpertise.computeIfAbsent(new Expertise(expertise), k -> new ArrayList<>()).add(actor);
            }
        }
        return byExpertise;
    }

    /** The rank (ordinal + 1) of the actor's best level among the required roles it plays at or above the minimum, 0 if none. */
    public double expertiseOf(Actor<?> actor) {
        double best = 0;
        for (GJaxbEdge requires : ucManager.edgesFrom(getId(), "Requires")) {
            Role role = ucManager.wrapperOf(requires.getTarget());
            Experience_Level level = actor.levelIn(role);
            if (level != null && level.compareTo(Experience_Level.of(requires)) >= 0) {
                best = Math.max(best, level.ordinal() + 1);
            }
        }
        return best;
    }

    /** The potentialities the function induces ({@code Induces} edges), with their edge. */
    public Map<Potentiality, GJaxbEdge> getImplementationPotentialities() {
        Map<Potentiality, GJaxbEdge> potentialities = new LinkedHashMap<>();
        for (GJaxbEdge induces : ucManager.edgesFrom(getId(), "Induces")) {
            potentialities.put(ucManager.wrapperOf(induces.getTarget()), induces);
        }
        return potentialities;
    }

    public void resetResourcesTaskGraphCombinatory() {
        resourcesTaskGraphCombinatory = null;
        resourcesTaskGraphCombinatoryCompleted = false;
    }

    public void createResourcesTaskGraphCombinatory() {
        resourcesTaskGraphCombinatory = Collections.synchronizedList(new ArrayList<>());
    }

    public List<PartialSolutionWithTasksAndAssignedActors> getResourcesTaskGraphCombinatory() {
        return resourcesTaskGraphCombinatory;
    }

    public void resourcesTaskGraphCombinatoryIsCompleted(boolean completed) {
        resourcesTaskGraphCombinatoryCompleted = completed;
    }

    public boolean isResourcesTaskGraphCombinatoryIsCompleted() {
        return resourcesTaskGraphCombinatoryCompleted;
    }

    public void setResourceAssignmentFailureReason(String reason) {
        resourceAssignmentFailureReason = reason;
    }

    public String getResourceAssignmentFailureReason() {
        return resourceAssignmentFailureReason;
    }
}
