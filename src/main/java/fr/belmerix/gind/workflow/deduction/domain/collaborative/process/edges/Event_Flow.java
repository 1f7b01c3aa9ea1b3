package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges;

import fr.belmerix.gind.workflow.deduction.domain.AbstractEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Actuality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;

/**
 * An event flow from the nominal sub-process to a corrective one, taken when its trigger actuality
 * occurs; the source and target of its model are the models of both sub-process tasks.
 */
public class Event_Flow extends AbstractEdgeModel<Event_Flow> {

    private Actuality triggerActuality;

    public Event_Flow(String name, UsecaseModelManager uc, SubProcess_Task source, SubProcess_Task target) {
        super("Event_Flow", name, uc);
        model.setSource(source.getModel());
        model.setTarget(target.getModel());
    }

    public Actuality getTriggerActuality() {
        return triggerActuality;
    }

    public void setTriggerActuality(Actuality triggerActuality) {
        this.triggerActuality = triggerActuality;
    }
}
