/*
 * Represents one planned run of a function inside a process, as a model node that copies the
 * function's properties and adds scheduling state held only in memory. Planners fill its links to
 * other tasks, its sequence flows and its try/catch corrections through the add and clear methods,
 * then set the expected dates. evaluateIndicators reads those dates, or the duration property when
 * they are missing, and writes indicator values back onto the model.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignConfiguration;
import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.utils.resources.ResourcesManagementArray;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Exception_Flow;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;
import fr.belmerix.gind.workflow.utils.indicators.HLIndicatorManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A task of a process (node "Task"): a run of a function for the plans of an objective. Its model
 * takes the function's properties ({@code duration}, {@code consumes}, {@code Wait Condition}...);
 * it holds the assigned actor and resources, its links to the other tasks, its flows and its
 * expected time window.
 */
public class Task extends AbstractNodeModel<Task> {

    /**
     * Shared by every task and built once when the class loads. evaluateIndicators only reads its
     * indicators.
     */
    private static final HLIndicatorManager INDICATORS = new HLIndicatorManager();

    private Function function;
    private Plans objectivePlans;
    private int priority;
    private boolean mainTask;
    private GJaxbCampaignConfiguration campaignConfiguration;
    private Actor<?> assignedActor;
    /**
     * Null until the first getConsumes call fills it.
     */
    private ResourcesManagementArray consumes;
    private final List<Task> prerequisites = new ArrayList<>();
    private final List<Task> postrequisites = new ArrayList<>();
    private final List<Task> parallelTasks = new ArrayList<>();
    private final List<Sequence_Flow> directPredecessors = new ArrayList<>();
    private final List<Sequence_Flow> directSuccessors = new ArrayList<>();
    /**
     * Keeps corrections in insertion order. Putting an equal flow again replaces its sub-process.
     */
    private final Map<Exception_Flow, SubProcess_Task> tryCatchCorrections = new LinkedHashMap<>();
    /**
     * The expected dates live only in this object. evaluateIndicators turns start and end into a
     * duration.
     */
    private LocalDateTime expectedStart;
    private LocalDateTime expectedEnd;
    private LocalDateTime expectedLatestEnd;

    public Task(String name, int priority, Function function, Plans plans, boolean isMainTask, GJaxbCampaignConfiguration config) {
        // The use-case manager is taken from the function, so the function must not be null.
        super("Task", name, function.getUcManager());
        this.priority = priority;
        this.function = function;
        this.objectivePlans = plans;
        this.mainTask = isMainTask;
        this.campaignConfiguration = config;
        for (GJaxbProperty p : function.getModel().getProperty()) {
            // Every function property except its name is set on the task, at construction only.
            // The task keeps its own name, while getDuration and getConsumes read the function's
            // duration and consumes values.
            if (!"name".equals(p.getName())) {
                setProperty(p.getName(), p.getValue());
            }
        }
    }

    /** A task of another node type (e.g. a sub-process task), without function. */
    protected Task(String type, String name, UsecaseModelManager uc) {
        // Leaves the function, plans and configuration null and the priority at zero, so code
        // reading them must handle sub-process tasks.
        super(type, name, uc);
    }

    public Function getFunction() {
        return function;
    }

    public void setFunction(Function function) {
        this.function = function;
    }

    public Plans getObjectivePlans() {
        return objectivePlans;
    }

    public void setObjectivePlans(Plans objectivePlans) {
        this.objectivePlans = objectivePlans;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isMainTask() {
        return mainTask;
    }

    public GJaxbCampaignConfiguration getCampaignConfiguration() {
        return campaignConfiguration;
    }

    /**
     * The {@code duration} property, a theoric value in seconds; null when unset.
     */
    public GJaxbTheoricValue getDuration() {
        String value = getProperty("duration");
        if (value == null || value.isBlank()) {
            return null;
        }
        // The stored value is a bare JSON fragment, so it is wrapped under a theoricValue key to
        // form a whole document for the unmarshaller. toJson performs the inverse step when
        // writing.
        return JSONJAXBContext.getInstance().unmarshall("{\"theoricValue\":" + value + "}", GJaxbTheoricValue.class);
    }

    public void setDuration(GJaxbTheoricValue duration) {
        // Stored in the bare form that getDuration expects, so the value survives a round trip
        // through both methods.
        setProperty("duration", toJson(duration));
    }

    public Actor<?> getAssignedActor() {
        return assignedActor;
    }

    /** Also sets the model's user data {@code assignedActor} to the actor's model. */
    public void setAssignedActor(Actor<?> actor) {
        this.assignedActor = actor;
        // A null actor clears both the field and the user data.
        model.setUserData("assignedActor", actor != null ? actor.getModel() : null);
    }

    /** The task's {@code consumes}, read once; the assigned resources are added to its resources. */
    public synchronized ResourcesManagementArray getConsumes() {
        // The lock keeps two threads from building two arrays. Later changes to the consumes
        // property are not picked up.
        if (consumes == null) {
            consumes = ResourcesManagementArray.of(getProperty("consumes"), getUcManager());
        }
        return consumes;
    }

    /**
     * The dependency lists are returned live, unlike the flow arrays, so callers edit them in
     * place.
     */
    public List<Task> getPrerequisites() {
        return prerequisites;
    }

    public List<Task> getPostrequisites() {
        return postrequisites;
    }

    public List<Task> getParallelTasks() {
        return parallelTasks;
    }

    /**
     * Returns a copy, so callers may change the flows while iterating over the result. Changes go
     * through the add, remove and clear methods.
     */
    public Sequence_Flow[] getDirectPredecessors() {
        return directPredecessors.toArray(new Sequence_Flow[0]);
    }

    public Sequence_Flow[] getDirectSuccessors() {
        return directSuccessors.toArray(new Sequence_Flow[0]);
    }

    public void addDirectPredecessors(Sequence_Flow flow) {
        directPredecessors.add(flow);
    }

    public void addDirectSuccessors(Sequence_Flow flow) {
        directSuccessors.add(flow);
    }

    public void removeDirectPredecessors(Sequence_Flow flow) {
        directPredecessors.remove(flow);
    }

    public void clearAllDirectPredecessors() {
        directPredecessors.clear();
    }

    public void clearAllDirectSuccessors() {
        directSuccessors.clear();
    }

    public LocalDateTime getExpectedStart() {
        return expectedStart;
    }

    public void setExpectedStart(LocalDateTime expectedStart) {
        this.expectedStart = expectedStart;
    }

    public LocalDateTime getExpectedEnd() {
        return expectedEnd;
    }

    public void setExpectedEnd(LocalDateTime expectedEnd) {
        this.expectedEnd = expectedEnd;
    }

    public LocalDateTime getExpectedLatestEnd() {
        return expectedLatestEnd;
    }

    public void setExpectedLatestEnd(LocalDateTime expectedLatestEnd) {
        this.expectedLatestEnd = expectedLatestEnd;
    }

    public void addTryCatchCorrection(Exception_Flow flow, SubProcess_Task correction) {
        tryCatchCorrections.put(flow, correction);
    }

    public Map<Exception_Flow, SubProcess_Task> getTryCatchCorrections() {
        return tryCatchCorrections;
    }

    /**
     * Writes on the model the value of each indicator on the concept Function: the task's duration
     * in seconds (expected end minus expected start when both are set, else the precise duration).
     * Nothing is written when neither is known.
     */
    public void evaluateIndicators() {
        // Example: an expected start of 10:00:00 and an end of 10:01:30 give 90 seconds. The dates
        // win over the duration property even when that property is set.
        Float seconds = null;
        if (expectedStart != null && expectedEnd != null) {
            // getSeconds drops any fraction of a second, and an end before the start gives a
            // negative count.
            seconds = (float) Duration.between(expectedStart, expectedEnd).getSeconds();
        } else {
            GJaxbTheoricValue duration = getDuration();
            // A duration whose precise value is unset counts as unknown, and then nothing is
            // written.
            if (duration != null && duration.isSetPrecise()) {
                seconds = duration.getPrecise();
            }
        }
        if (seconds == null) {
            return;
        }
        for (Indicator indicator : INDICATORS.getIndicators().values()) {
            // Only indicators whose concept is the collaborative Function concept get a value.
            // Each gets the same seconds, written as a whole number by longValue, so 90.7 becomes
            // 90.
            if (indicator.getDefinition().getConcept().equals(GenericModelHelper.collab("Function"))) {
                setProperty(IndicatorManager.getId(indicator.getDefinition()), String.valueOf(seconds.longValue()));
            }
        }
    }

    /**
     * Marshals the value, then takes out the inner theoricValue object as text. This gives the
     * bare form that getDuration wraps back.
     */
    private static String toJson(GJaxbTheoricValue value) {
        return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(value)).get("theoricValue").toString();
    }
}
