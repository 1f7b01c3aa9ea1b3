package fr.belmerix.gind.workflow.deduction.resources.utils;

import java.time.LocalTime;

/**
 * A daily time slot (e.g. office business hours), from a start time to an end time.
 */
public class LocalTimeSlot {

    private final LocalTime start;
    private final LocalTime end;

    public LocalTimeSlot(LocalTime start, LocalTime end) {
        this.start = start;
        this.end = end;
    }

    public LocalTime getStart() {
        return start;
    }

    public LocalTime getEnd() {
        return end;
    }
}
