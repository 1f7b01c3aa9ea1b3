/*
 * Holds what the scheduler knows of one resource: its id and name, its default unavailable time
 * slots, optional daily office hours and a fixed flag. Equality and hashing use the id alone, so
 * two instances with the same id but different names, slots or hours match as one key in sets and
 * maps.
 */
package fr.belmerix.gind.workflow.deduction.scheduler;

import fr.belmerix.gind.workflow.deduction.resources.utils.LocalTimeSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A resource (actor, fixed or moving resource) seen by the scheduler: its default unavailability,
 * its office business hours if any. Equal by id.
 */
public class ScheduleResource {

    private final String id;
    private final String name;
    private final List<ScheduleTimeSlot> defaultUnavailability;
    private LocalTimeSlot officeBusinessHours;
    private boolean fixed;

    public ScheduleResource(String id, String name, List<ScheduleTimeSlot> defaultUnavailability) {
        this.id = id;
        this.name = name;
        // A null list becomes an empty mutable list, so the getter never returns null; a non-null
        // list is kept as given and shared with the caller.
        this.defaultUnavailability = defaultUnavailability != null ? defaultUnavailability : new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ScheduleTimeSlot> getDefaultUnavailabilityTimeSlots() {
        return defaultUnavailability;
    }

    public LocalTimeSlot getOfficeBusinessHours() {
        return officeBusinessHours;
    }

    public void setOfficeBusinessHours(LocalTimeSlot officeBusinessHours) {
        this.officeBusinessHours = officeBusinessHours;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public boolean equals(Object o) {
        // Two null ids count as equal through Objects.equals; the mutable hours and fixed flag are
        // left out so equality does not change when they are set.
        return this == o || (o instanceof ScheduleResource other && Objects.equals(id, other.id));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // With name "Crane", id "r1" and fixed set, this gives "Crane (r1, fixed)".
        return name + " (" + id + (fixed ? ", fixed" : "") + ")";
    }
}
