package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges;

import fr.belmerix.gind.workflow.deduction.domain.AbstractEdgeModel;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

/**
 * A sequence flow of a process, from a node (start event, task, stock...) to the next one; the
 * source and target of its model are the models of these nodes.
 */
public class Sequence_Flow extends AbstractEdgeModel<Sequence_Flow> {

    private AbstractNodeModel<?> source;
    private AbstractNodeModel<?> target;

    public Sequence_Flow(String name, UsecaseModelManager uc, AbstractNodeModel<?> source, AbstractNodeModel<?> target) {
        super("Sequence_Flow", name, uc);
        setSource(source);
        setTarget(target);
    }

    public AbstractNodeModel<?> getSource() {
        return source;
    }

    public void setSource(AbstractNodeModel<?> source) {
        this.source = source;
        model.setSource(source.getModel());
    }

    public AbstractNodeModel<?> getTarget() {
        return target;
    }

    public void setTarget(AbstractNodeModel<?> target) {
        this.target = target;
        model.setTarget(target.getModel());
    }
}
