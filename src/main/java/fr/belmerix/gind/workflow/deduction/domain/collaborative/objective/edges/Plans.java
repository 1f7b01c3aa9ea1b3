package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.workflow.deduction.domain.AbstractEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.ObjectivesManager;

import java.time.LocalDateTime;
import java.util.List;

/**
 * The edge by which an objectives manager plans an objective: its expected time window, its type
 * (dated or not) and its priority (smaller first).
 */
public class Plans extends AbstractEdgeModel<Plans> {

    public enum PlansType { DATED, UNDATED }

    private static final String EARLIEST_START = "expected earliest start date";
    private static final String LATEST_END = "expected latest end date";

    private volatile Objective objective;

    public Plans(GJaxbEdge model, UsecaseModelManager uc) {
        super(model, uc);
    }

    /** A new plans edge, without manager, for the objective reached by the function (a corrective objective). */
    public Plans(String name, UsecaseModelManager uc, Function function, Objective objective) {
        super("Plans", name, uc);
        model.setTarget(objective.getModel());
        this.objective = objective;
    }

    /** The planned objective: the edge's target unless {@link #setObjective} changed it. */
    public Objective getObjective() {
        Objective set = objective;
        return set != null || model.getTarget() == null ? set : ucManager.wrapperOf(model.getTarget());
    }

    public void setObjective(Objective objective) {
        this.objective = objective;
    }

    public LocalDateTime getExpectedEarliestStartDate() {
        return date(EARLIEST_START);
    }

    public LocalDateTime getExpectedLatestEndDate() {
        return date(LATEST_END);
    }

    public void setExpectedStartDate(LocalDateTime start) {
        setProperty(EARLIEST_START, start != null ? start.toString() : null);
    }

    public void setExpectedEndDate(LocalDateTime end) {
        setProperty(LATEST_END, end != null ? end.toString() : null);
    }

    /** The {@code plans type} property; by default DATED when an earliest start date is given, else UNDATED. */
    public PlansType getPlansType() {
        String type = getProperty("plans type");
        if (type != null && !type.isBlank()) {
            return PlansType.valueOf(type.strip());
        }
        return getExpectedEarliestStartDate() != null ? PlansType.DATED : PlansType.UNDATED;
    }

    /** The {@code priority} property (1 by default). */
    public int getPriority() {
        String priority = getProperty("priority");
        return priority != null && !priority.isBlank() ? Integer.parseInt(priority.strip()) : 1;
    }

    /**
     * The manager at the source of the edge; else the manager planning the same objective; else the
     * first manager of the model (null when it has none).
     */
    public ObjectivesManager getObjectivesManager() {
        Object source = model.getSource() != null ? ucManager.wrapperOf(model.getSource()) : null;
        if (source instanceof ObjectivesManager manager) {
            return manager;
        }
        List<ObjectivesManager> managers = ucManager.findInstancesByClass(ObjectivesManager.class);
        Objective planned = getObjective();
        if (planned != null) {
            for (ObjectivesManager manager : managers) {
                if (manager.getPlans().stream().anyMatch(p -> p.getObjective() != null && p.getObjective().getId().equals(planned.getId()))) {
                    return manager;
                }
            }
        }
        return managers.isEmpty() ? null : managers.getFirst();
    }

    private LocalDateTime date(String property) {
        String value = getProperty(property);
        return value != null && !value.isBlank() ? LocalDateTime.parse(value.strip()) : null;
    }

    @Override
    public String toString() {
        return "Plans " + getId() + " of " + getObjective();
    }
}
