// Stand-in for the maker's commons-utils use-case clock (the maker's module, which can't be had).
package fr.belmerix.gind.commons.utils.date;

import java.time.LocalDateTime;

/** The clock of a use case; this stand-in has no simulated time: it is the system clock. */
public final class UseCaseClock {

    private UseCaseClock() {
    }

    public static LocalDateTime localDateTime(String collaborationName, String knowledgeSpaceName) {
        return LocalDateTime.now();
    }
}
