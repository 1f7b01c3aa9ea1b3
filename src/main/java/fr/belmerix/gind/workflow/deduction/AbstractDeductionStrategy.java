package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.SubProcess_Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.utils.indicators.HLIndicatorManager;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * What deduction strategies share: how actors are selected, and the indicators of a planned process.
 */
public abstract class AbstractDeductionStrategy {

    /** Which actors are proposed for a role: persons or groups first, or only one kind. */
    public enum ACTORS_SELECTION_MODE { PERSON_FIRST, GROUP_FIRST, ONLY_PERSON, ONLY_GROUP }

    /**
     * Writes on the process model the value of its indicators on the concept Function: the duration is
     * the seconds from the earliest expected start to the latest expected end of its tasks (those of
     * its sub-processes included); nothing is written when none is known.
     */
    public static void setIndicatorValuesOnProcess(Process process, HLIndicatorManager manager) {
        for (Indicator indicator : manager.getIndicators().values()) {
            Indicator.Definition definition = indicator.getDefinition();
            if (definition.getConcept().equals(GenericModelHelper.collab("Function")) && "durationIndicator".equals(definition.getId())) {
                LocalDateTime[] window = window(process, new LocalDateTime[2]);
                if (window[0] != null && window[1] != null) {
                    process.setProperty(IndicatorManager.getId(definition), String.valueOf(Duration.between(window[0], window[1]).getSeconds()));
                }
            }
        }
    }

    /** The earliest expected start and the latest expected end of the tasks, at any depth. */
    private static LocalDateTime[] window(Process process, LocalDateTime[] window) {
        for (Task t : process.getTasks()) {
            if (t.getExpectedStart() != null && (window[0] == null || t.getExpectedStart().isBefore(window[0]))) {
                window[0] = t.getExpectedStart();
            }
            if (t.getExpectedEnd() != null && (window[1] == null || t.getExpectedEnd().isAfter(window[1]))) {
                window[1] = t.getExpectedEnd();
            }
            if (t instanceof SubProcess_Task sub && sub.getSubProcess() != null) {
                window(sub.getSubProcess(), window);
            }
        }
        return window;
    }
}
