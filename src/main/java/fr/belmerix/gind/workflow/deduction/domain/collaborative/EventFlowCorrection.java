/*
 * Ties a corrective sub-process task to the id of the objective it corrects and to what triggers
 * it: the actuality to watch and the name of the potentiality behind it. All four values are
 * stored as given, without checks, and are only read afterwards.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Actuality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;

/**
 * A corrective sub-process reached by an event flow when its trigger actuality (created, if known,
 * by the trigger potentiality) becomes active.
 */
public class EventFlowCorrection {

    /**
     * This is kept as a plain id, so callers compare it with an objective's getId() rather than
     * with a wrapper.
     */
    private final String correctiveObjectiveId;
    private final SubProcess_Task correction;
    private final Actuality triggerActuality;
    private final String triggerPotentialityName;

    public EventFlowCorrection(String correctiveObjectiveId, SubProcess_Task correction, Actuality triggerActuality, String triggerPotentialityName) {
        this.correctiveObjectiveId = correctiveObjectiveId;
        this.correction = correction;
        this.triggerActuality = triggerActuality;
        this.triggerPotentialityName = triggerPotentialityName;
    }

    public String getCorrectiveObjectiveId() {
        return correctiveObjectiveId;
    }

    public SubProcess_Task getCorrection() {
        return correction;
    }

    public Actuality getTriggerActuality() {
        return triggerActuality;
    }

    public String getTriggerPotentialityName() {
        return triggerPotentialityName;
    }
}
