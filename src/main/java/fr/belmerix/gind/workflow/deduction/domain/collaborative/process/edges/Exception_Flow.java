package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges;

import fr.belmerix.gind.workflow.deduction.domain.AbstractEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Actuality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

/**
 * An exception flow (try/catch) from a task to the corrective sub-process run when its actuality
 * error occurs; the source and target of its model are the models of both tasks.
 */
public class Exception_Flow extends AbstractEdgeModel<Exception_Flow> {

    private Actuality actualityError;

    public Exception_Flow(String name, UsecaseModelManager uc, Task source, SubProcess_Task target) {
        super("Exception_Flow", name, uc);
        model.setSource(source.getModel());
        model.setTarget(target.getModel());
    }

    public Actuality getActualityError() {
        return actualityError;
    }

    public void setActualityError(Actuality actualityError) {
        this.actualityError = actualityError;
    }
}
