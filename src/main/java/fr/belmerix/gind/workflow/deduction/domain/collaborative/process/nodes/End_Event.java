/*
 * Models the closing event of a process, with a fixed node type and name. It keeps in memory the
 * sequence flows that end on it.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;

import java.util.ArrayList;
import java.util.List;

/**
 * The end event of a process (node "EndEvent") and the sequence flows reaching it.
 */
public class End_Event extends AbstractNodeModel<End_Event> {

    /**
     * getDirectPredecessors returns this live list, not a copy, so anything a caller adds to it is
     * added to the event as well.
     */
    private final List<Sequence_Flow> directPredecessors = new ArrayList<>();

    public End_Event(UsecaseModelManager uc) {
        super("EndEvent", "End", uc);
    }

    public List<Sequence_Flow> getDirectPredecessors() {
        return directPredecessors;
    }

    public void addDirectPredecessors(Sequence_Flow flow) {
        directPredecessors.add(flow);
    }
}
