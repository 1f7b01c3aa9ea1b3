package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

/**
 * A stock crossed by a process (node "ProcessStock"), between the task filling it and the one
 * taking from it; named after the stock, with the property {@code stock id}.
 */
public class ProcessStock extends AbstractNodeModel<ProcessStock> {

    public ProcessStock(String stockName, String stockId, UsecaseModelManager uc) {
        super("ProcessStock", stockName, uc);
        setProperty("stock id", stockId);
    }
}
