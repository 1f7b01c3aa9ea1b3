package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.time.LocalTime;

/**
 * A group of the use-case model (node {@code Group}), with its work hours ({@code work start time}/{@code work end time}, HH:mm,
 * 00:00-23:59 by default).
 */
public class Group extends Actor<Group> {

    public Group(GJaxbNode model, UsecaseModelManager uc) {
        super(model, uc);
    }

    public LocalTime getWorkStartTime() {
        return time("work start time", LocalTime.MIDNIGHT);
    }

    public LocalTime getWorkEndTime() {
        return time("work end time", LocalTime.of(23, 59));
    }

    private LocalTime time(String property, LocalTime byDefault) {
        String value = getProperty(property);
        return value == null || value.isBlank() ? byDefault : LocalTime.parse(value.strip());
    }
}
