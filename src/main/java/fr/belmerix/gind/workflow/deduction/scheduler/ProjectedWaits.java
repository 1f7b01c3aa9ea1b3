package fr.belmerix.gind.workflow.deduction.scheduler;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRange;
import fr.belmerix.gind.modeler.genericmodel.GJaxbTheoricValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.WaitTasks;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refines the durations of the wait tasks of a scheduled solution from the
 * forecasts of their wait conditions.
 */
public final class ProjectedWaits {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectedWaits.class.getName());

    /** Property keeping the original "min,max" duration bounds of a wait task, in seconds. */
    public static final String WAIT_DURATION_BOUNDS = "Wait Duration Bounds";

    private ProjectedWaits() {
    }

    /**
     * Replaces the durations of the wait tasks with the durations derived from
     * the forecasts of their conditions, starting at their planned start time.
     *
     * @return true if the duration of at least one wait task was changed
     */
    public static boolean project(List<Task> tasks, ScheduleProcess solution, String collaborationName, String knowledgeSpaceName) {
        WaitTasks.ConditionForecaster forecaster = WaitTasks.getConditionForecaster();
        // With no forecaster or no solution, nothing is projected and false is returned.
        if ((forecaster == null) || (solution == null)) {
            return false;
        }
        boolean changed = false;
        for (Task wait : tasks) {
            try {
                if (!WaitTasks.isWaitTask(wait)) {
                    continue;
                }
                GJaxbProperty condition = GenericModelHelper.findProperty("Wait Condition", wait.getModel().getProperty());
                // The wait is matched to its placement by id; the first placed task with that id
                // wins.
                ScheduleTask planned = solution.getPlacedTasks().stream().filter(t -> t.id.equals(wait.getId())).findFirst().orElse(null);
                if ((condition == null) || (condition.getValue() == null) || condition.getValue().isBlank() || (planned == null) || (planned.getStartTime() == null)) {
                    // a wait without condition or not placed keeps its estimated duration
                    continue;
                }

                // the task following the wait, given as context to the forecast
                Task next = tasks.stream().filter(t -> (t.getPrerequisites() != null) && t.getPrerequisites().contains(wait)).findFirst()
                        .orElse(((wait.getPostrequisites() != null) && !wait.getPostrequisites().isEmpty()) ? wait.getPostrequisites().get(0) : null);

                WaitTasks.ConditionForecast forecast = forecaster.forecast(collaborationName, knowledgeSpaceName, condition.getValue(),
                        wait.getModel(), (next != null) ? next.getModel() : null);
                if ((forecast == null) || forecast.dates().isEmpty()) {
                    // no forecast for this condition: the estimate is kept
                    continue;
                }

                // the original (minimum, maximum) bounds of the wait, saved on the first projection and reused afterwards
                float[] minMax = Scheduler.durationMinMax(wait);
                // the duration in force, the one a projection changes
                float[] current = minMax;
                // The bounds property is read below without a null check, so this lookup must
                // always return one.
                GJaxbProperty bounds = GenericModelHelper.findProperty(WAIT_DURATION_BOUNDS, wait.getModel().getProperty(), true);
                if ((bounds.getValue() != null) && !bounds.getValue().isBlank()) {
                    // Saved as "min,max" seconds, for example "60,3600". Reusing them makes each
                    // projection start from the original bounds, not from an earlier projection. A
                    // value without a comma fails here and is logged by the catch below.
                    String[] kept = bounds.getValue().split(",");
                    minMax = new float[] { Float.parseFloat(kept[0].trim()), Float.parseFloat(kept[1].trim()) };
                } else {
                    // The cast drops fractions, so a bound of 90.7 is saved as 90.
                    bounds.setValue(((long) minMax[0]) + "," + ((long) minMax[1]));
                }

                LocalDateTime start = planned.getStartTime();
                LocalDateTime end = forecast.trueFrom(start);
                GJaxbTheoricValue duration = new GJaxbTheoricValue();
                if (end != null) {
                    // the condition becomes true within the horizon: observed duration, floored by the minimum
                    long seconds = Math.max((long) minMax[0], Duration.between(start, end).getSeconds());
                    // Nothing is written when the value is already in force, so the result reports
                    // only real changes.
                    if ((current[0] == current[1]) && (seconds == (long) current[0])) {
                        // fixed duration already matching the forecast: nothing to change
                        continue;
                    }
                    duration.setPrecise((float) seconds);
                    LOG.info("[WAIT-PROJECTION] '{}' from {}: its condition becomes true at {} in the forecasts, it lasts {} s", wait.getName(), start, end, seconds);
                } else if ((forecast.horizon() != null) && forecast.horizon().isAfter(start)) {
                    // the condition stays false until the horizon: the wait lasts at least until then
                    long least = Math.max((long) minMax[0], Duration.between(start, forecast.horizon()).getSeconds());
                    // The range never has its maximum below its minimum.
                    long most = Math.max(least, (long) minMax[1]);
                    if ((least == (long) current[0]) && (most == (long) current[1])) {
                        // already lasting from least to most: nothing to change
                        continue;
                    }
                    GJaxbRange range = new GJaxbRange();
                    range.setMin((float) least);
                    range.setMax((float) most);
                    duration.getRanges().add(range);
                    LOG.info("[WAIT-PROJECTION] '{}' from {}: its condition is not true before the horizon {}, it lasts {} to {} s", wait.getName(), start,
                            forecast.horizon(), least, most);
                } else {
                    // With no horizon, or a horizon not after the start, there is nothing to
                    // project and the estimate is kept.
                    continue;
                }
                wait.setDuration(duration);
                changed = true;
            } catch (Exception e) {
                // A failure on one wait is logged and the loop goes on with the other waits.
                LOG.warn("[WAIT-PROJECTION] '{}' not projected: {}", wait.getName(), e.getMessage());
            }
        }
        return changed;
    }

}
