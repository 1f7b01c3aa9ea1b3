// Stand-in for the KPIL indicator manager (the maker's KPIL module, which can't be had).
package fr.belmerix.gind.dsl.kpil;

import fr.belmerix.gind.indicators.Indicator;

/** Names the model property holding the value of an indicator. */
public final class IndicatorManager {

    private IndicatorManager() {
    }

    /** The id of the definition: the name of the property holding its value. */
    public static String getId(Indicator.Definition definition) {
        return definition.getId();
    }
}
