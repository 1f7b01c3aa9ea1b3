package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Experience_Level;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.TimeSlot;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node that can be given to a task (person, group, good or machine): the roles it plays ({@code Plays}),
 * whether it is fixed ({@code fixed}) and when it is unavailable ({@code unavailability}).
 */
public class Resource<T> extends AbstractNodeModel<T> {

    public Resource(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }

    public boolean isFixed() {
        return Boolean.parseBoolean(getProperty("fixed"));
    }

    /** The {@code unavailability} property: a JSON array of {start, end, name}, ISO local date-times. */
    public TimeSlot[] getDefaultUnavailabilityTimeSlots() {
        String json = getProperty("unavailability");
        if (json == null || json.isBlank()) {
            return new TimeSlot[0];
        }
        JSONArray array = new JSONArray(json);
        TimeSlot[] slots = new TimeSlot[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject slot = array.getJSONObject(i);
            slots[i] = new TimeSlot(LocalDateTime.parse(slot.getString("start")), LocalDateTime.parse(slot.getString("end")),
                    slot.optString("name", null));
        }
        return slots;
    }

    /** False only when one unavailability slot covers the whole window of the plans; true when the plans have no window. */
    public boolean isAvailable(Plans plans) {
        LocalDateTime start = plans.getExpectedEarliestStartDate();
        LocalDateTime end = plans.getExpectedLatestEndDate();
        if (start == null || end == null) {
            return true;
        }
        for (TimeSlot slot : getDefaultUnavailabilityTimeSlots()) {
            if (!slot.getStart().isAfter(start) && !slot.getEnd().isBefore(end)) {
                return false;
            }
        }
        return true;
    }

    /** The roles played, grouped by the {@code experience level} of their {@code Plays} edge, in model order. */
    public Map<Experience_Level, List<Role>> getRolesByExperienceLevel() {
        return Experience_Level.rolesByLevel(ucManager.edgesFrom(getId(), "Plays"), ucManager);
    }

    public List<Role> getAllRoles() {
        return getRolesByExperienceLevel().values().stream().flatMap(List::stream).distinct().toList();
    }

    /** The best level at which the role is played, null when it is not. */
    public Experience_Level levelIn(Role role) {
        Experience_Level best = null;
        for (GJaxbEdge plays : ucManager.edgesFrom(getId(), "Plays")) {
            if (plays.getTarget().getId().equals(role.getId())) {
                Experience_Level level = Experience_Level.of(plays);
                if (best == null || level.compareTo(best) > 0) {
                    best = level;
                }
            }
        }
        return best;
    }
}
