/*
 * Indexes a generic model once, at construction. Edges are grouped by source and target node id,
 * each node is wrapped in a domain class picked by the local name of its type, and Plans and
 * Assigned_To edges are wrapped as well. Later lookups go by Java class, by inherited concept, by
 * id, or by edge type around a node. The edge indexes are filled first, so they are complete
 * before any wrapper receives this manager.
 */
package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.gov.core.client.CoreClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Good;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Group;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Person;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Role;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Assigned_To;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Actuality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Potentiality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

/**
 * Holds a use-case model and wraps each of its nodes and edges once in its domain class, by its type.
 */
public class UsecaseModelManager {

    private final String collaborationName;
    private final String knowledgeSpaceName;
    private final GJaxbGenericModel model;
    private final CoreClient coreClient;

    /**
     * The list keeps insertion order for class lookups, and the map serves id lookups. If two
     * wrappers share an id, the later one replaces the earlier in the map, but both stay in the
     * list.
     */
    private final List<AbstractModel> instances = new CopyOnWriteArrayList<>();
    private final Map<String, AbstractModel> instancesById = new ConcurrentHashMap<>();
    /**
     * These plain maps are filled only in the constructor, and addAll never updates them. Edges of
     * models added afterwards are therefore not seen by edgesFrom or edgesTo.
     */
    private final Map<String, List<GJaxbEdge>> edgesBySource = new HashMap<>();
    private final Map<String, List<GJaxbEdge>> edgesByTarget = new HashMap<>();

    public UsecaseModelManager(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model, CoreClient coreClient) {
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;
        this.model = model;
        this.coreClient = coreClient;
        for (GJaxbEdge edge : model.getEdge()) {
            // Each edge is listed once under its source id and once under its target id. A null
            // source or target throws here.
            edgesBySource.computeIfAbsent(edge.getSource().getId(), k -> new ArrayList<>()).add(edge);
            edgesByTarget.computeIfAbsent(edge.getTarget().getId(), k -> new ArrayList<>()).add(edge);
        }
        for (GJaxbNode node : model.getNode()) {
            // Nodes are wrapped before edges, so every node wrapper is already registered by id
            // when an edge wrapper is built below.
            addAll(wrap(node));
        }
        for (GJaxbEdge edge : model.getEdge()) {
            // Edges of any other type get no wrapper. They stay reachable only as raw edges
            // through edgesFrom and edgesTo.
            switch (edge.getType().getLocalPart()) {
                case "Plans" -> addAll(new Plans(edge, this));
                case "Assigned_To" -> addAll(new Assigned_To(edge, this));
                default -> {
                }
            }
        }
    }

    private AbstractModel wrap(GJaxbNode node) {
        return switch (node.getType().getLocalPart()) {
            case "Person" -> new Person(node, this);
            case "Group" -> new Group(node, this);
            // Good and Machine nodes share one wrapper class. Any other type falls back to the
            // generic node wrapper, so every node is registered.
            case "Good", "Machine" -> new Good(node, this);
            case "Role" -> new Role(node, this);
            case "Function" -> new Function(node, this);
            case "Objective" -> new Objective(node, this);
            case "ObjectivesManager" -> new ObjectivesManager(node, this);
            case "Actuality" -> new Actuality(node, this);
            case "Potentiality" -> new Potentiality(node, this);
            default -> new AbstractNodeModel<>(node, this);
        };
    }

    public String getCollaborationName() {
        return collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public CoreClient getCoreClient() {
        return coreClient;
    }

    public GJaxbGenericModel getModel() {
        return model;
    }

    /**
     * Matches by Java class, subclasses included, in the order of registration, using a linear
     * scan.
     */
    public <T> List<T> findInstancesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (AbstractModel instance : instances) {
            if (type.isInstance(instance)) {
                found.add(type.cast(instance));
            }
        }
        return found;
    }

    /**
     * Keeps only node wrappers whose model type inherits the concept in the meta-model. Edge
     * wrappers of the class are dropped.
     */
    public <T> List<T> findInstancesThatInheritOf(QName concept, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (T instance : findInstancesByClass(type)) {
            if (instance instanceof AbstractNodeModel<?> node
                    && EffectiveMetaModelPluginManager.getInstance().inherit(node.getType(), concept)) {
                found.add(instance);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    public <T> T findNodeInstanceById(String id) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        // findInstanceByIdAndType checks the class instead and returns null on a mismatch.
        return id == null ? null : (T) instancesById.get(id);
    }

    public <T> T findInstanceByIdAndType(String id, Class<T> type) {
        Object instance = findNodeInstanceById(id);
        return type.isInstance(instance) ? type.cast(instance) : null;
    }

    /** The wrapper of a node of the model. */
    public <T> T wrapperOf(GJaxbNode node) {
        // Resolves by id only, so it returns whatever wrapper is registered under that id, even
        // one built around a different GJaxbNode object.
        return node == null ? null : findNodeInstanceById(node.getId());
    }

    public void addAll(AbstractModel... models) {
        for (AbstractModel m : models) {
            instances.add(m);
            instancesById.put(m.getId(), m);
        }
    }

    /** The edges of the given collaborative type going out of a node. */
    public List<GJaxbEdge> edgesFrom(String nodeId, String edgeType) {
        // An unknown node id gives a new, empty list, never null.
        return ofType(edgesBySource.get(nodeId), edgeType);
    }

    /** The edges of the given collaborative type coming into a node. */
    public List<GJaxbEdge> edgesTo(String nodeId, String edgeType) {
        return ofType(edgesByTarget.get(nodeId), edgeType);
    }

    private static List<GJaxbEdge> ofType(List<GJaxbEdge> edges, String edgeType) {
        List<GJaxbEdge> found = new ArrayList<>();
        if (edges != null) {
            for (GJaxbEdge edge : edges) {
                // Only the local part of the type is compared, so the namespace plays no part.
                if (edge.getType().getLocalPart().equals(edgeType)) {
                    found.add(edge);
                }
            }
        }
        return found;
    }
}
