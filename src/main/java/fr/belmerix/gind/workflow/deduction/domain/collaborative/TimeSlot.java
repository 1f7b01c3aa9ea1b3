package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.time.LocalDateTime;

/**
 * A named period of time, e.g. an unavailability of a resource or the window of an objective.
 */
public class TimeSlot {

    private final LocalDateTime start;
    private final LocalDateTime end;
    private final String name;

    public TimeSlot(LocalDateTime start, LocalDateTime end, String name) {
        this.start = start;
        this.end = end;
        this.name = name;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    public String getName() {
        return name;
    }

    /** True when both slots share some time (touching ends do not overlap). */
    public boolean overlapsWith(TimeSlot other) {
        return start.isBefore(other.end) && other.start.isBefore(end);
    }

    @Override
    public String toString() {
        return "TimeSlot [start=" + start + ", end=" + end + ", name=" + name + "]";
    }
}
