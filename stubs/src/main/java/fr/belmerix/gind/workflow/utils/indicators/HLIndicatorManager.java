// Stand-in for the high-level indicator manager (the maker's workflow utils module, which can't be had).
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/** The indicators computed on a process: one, the duration, on the concept Function. */
public class HLIndicatorManager {

    private final Map<String, Indicator> indicators = new LinkedHashMap<>();

    public HLIndicatorManager() {
        Indicator duration = new Indicator(new Indicator.Definition("durationIndicator", GenericModelHelper.collab("Function")));
        indicators.put(duration.getDefinition().getId(), duration);
    }

    /** The indicators by id. */
    public Map<String, Indicator> getIndicators() {
        return indicators;
    }
}
