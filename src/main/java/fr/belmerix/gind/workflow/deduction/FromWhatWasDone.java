package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * What was done in the solution being replaced: its past tasks (function, task, done or not, dates,
 * actors and failed actors), set by the caller before a planning; empty by default.
 */
public final class FromWhatWasDone {

    /** A past task of the solution being replaced (dates are ISO local date-times). */
    public record PastTask(String functionId, String taskId, boolean done, String start, String end, List<String> actorIds, List<String> failedActorIds) {
        public PastTask {
            actorIds = actorIds == null ? List.of() : actorIds;
            failedActorIds = failedActorIds == null ? List.of() : failedActorIds;
        }
    }

    private static volatile List<PastTask> current = List.of();

    private FromWhatWasDone() {
    }

    /** Sets the past tasks of the solution being replaced (null: none). */
    public static void setCurrent(List<PastTask> pastTasks) {
        current = pastTasks == null ? List.of() : List.copyOf(pastTasks);
    }

    public static List<PastTask> current() {
        return current;
    }

    /** The id without its {@code //spec//...} suffix, then without its {@code _c__...} suffix. */
    public static String clean(String id) {
        if (id == null) {
            return null;
        }
        if (id.contains("//spec//")) {
            id = id.substring(0, id.indexOf("//spec//"));
        }
        return Neo4JId.cleanId(id);
    }

    /** The last past task of the function (ids compared cleaned), or null. */
    public static PastTask of(String functionId) {
        PastTask last = null;
        for (PastTask past : ofFunction(functionId)) {
            last = past;
        }
        return last;
    }

    /** {@link #of}, written on the task model as its {@code done} property when found. */
    public static PastTask mark(GJaxbNode taskModel, String functionId) {
        PastTask past = of(functionId);
        if (past != null) {
            GenericModelHelper.findProperty("done", taskModel.getProperty(), true).setValue(String.valueOf(past.done()));
        }
        return past;
    }

    /** The actors (cleaned ids) the function already failed with. */
    public static Set<String> failedActors(String functionId) {
        Set<String> failed = new LinkedHashSet<>();
        for (PastTask past : ofFunction(functionId)) {
            past.failedActorIds().forEach(id -> failed.add(clean(id)));
        }
        return failed;
    }

    /** The actors (cleaned ids) of the past tasks of the function, then of its prerequisite functions, in order, distinct. */
    public static List<String> preferredActors(String functionId, List<String> prerequisiteFunctionIds) {
        Set<String> preferred = new LinkedHashSet<>();
        List<String> functionIds = new ArrayList<>();
        functionIds.add(functionId);
        functionIds.addAll(prerequisiteFunctionIds);
        for (String id : functionIds) {
            for (PastTask past : ofFunction(id)) {
                past.actorIds().forEach(actorId -> preferred.add(clean(actorId)));
            }
        }
        return new ArrayList<>(preferred);
    }

    private static List<PastTask> ofFunction(String functionId) {
        String cleaned = clean(functionId);
        return current.stream().filter(past -> Objects.equals(clean(past.functionId()), cleaned)).toList();
    }
}
