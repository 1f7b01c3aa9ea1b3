package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.NavigableMap;

/**
 * The wait tasks: tasks of a mediation function (one with a {@code Wait Condition}), and the
 * forecaster of their conditions, handed in by the caller (none by default).
 */
public final class WaitTasks {

    /** Forecasts the dated values of a wait condition. */
    @FunctionalInterface
    public interface ConditionForecaster {
        ConditionForecast forecast(String collaborationName, String knowledgeSpaceName, String condition, GJaxbNode waitTaskModel,
                GJaxbNode nextTaskModelOrNull) throws Exception;
    }

    /** The values of a condition from each date on, known up to the horizon (nullable). */
    public record ConditionForecast(NavigableMap<LocalDateTime, Boolean> dates, LocalDateTime horizon) {

        /**
         * Start when the value in force at start (the last one dated at or before it) is true, else
         * the first later date whose value is true, else null.
         */
        public LocalDateTime trueFrom(LocalDateTime start) {
            Map.Entry<LocalDateTime, Boolean> inForce = dates.floorEntry(start);
            if (inForce != null && Boolean.TRUE.equals(inForce.getValue())) {
                return start;
            }
            for (Map.Entry<LocalDateTime, Boolean> e : dates.tailMap(start, false).entrySet()) {
                if (Boolean.TRUE.equals(e.getValue())) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    private static volatile ConditionForecaster conditionForecaster;

    private WaitTasks() {
    }

    public static ConditionForecaster getConditionForecaster() {
        return conditionForecaster;
    }

    public static void setConditionForecaster(ConditionForecaster forecaster) {
        conditionForecaster = forecaster;
    }

    public static boolean isMediation(Function f) {
        return f != null && GenericModelHelper.findProperty("Wait Condition", f.getModel().getProperty()) != null;
    }

    public static boolean isWaitTask(Task t) {
        return isMediation(t.getFunction());
    }
}
