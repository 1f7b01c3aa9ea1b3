/*
 * Models the opening event of a process, with a fixed node type and name. It keeps in memory the
 * sequence flows that leave it.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.edges.Sequence_Flow;

import java.util.ArrayList;
import java.util.List;

/**
 * The start event of a process (node "StartEvent") and the sequence flows leaving it.
 */
public class Start_Event extends AbstractNodeModel<Start_Event> {

    /**
     * getDirectSuccessors returns this live list, not a copy, so anything a caller adds to it is
     * added to the event as well.
     */
    private final List<Sequence_Flow> directSuccessors = new ArrayList<>();

    public Start_Event(UsecaseModelManager uc) {
        super("StartEvent", "Start", uc);
    }

    public List<Sequence_Flow> getDirectSuccessors() {
        return directSuccessors;
    }

    public void addDirectSuccessors(Sequence_Flow flow) {
        directSuccessors.add(flow);
    }
}
