package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.util.Locale;

/**
 * The experience level of a resource in a role (`Plays`) or the minimum a function requires (`Requires`),
 * ordered from the lowest to the highest.
 */
public enum Experience_Level {
    BEGINNER, INTERMEDIATE, CONFIRMED, EXPERT;

    /** The level named by a property value, case-insensitive; BEGINNER when null or blank. */
    public static Experience_Level parse(String value) {
        return value == null || value.isBlank() ? BEGINNER : valueOf(value.strip().toUpperCase(Locale.ROOT));
    }
}
