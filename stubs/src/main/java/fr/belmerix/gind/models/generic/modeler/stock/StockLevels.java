// Stand-in for the modeler's stock helper (the maker's module, which can't be had).
package fr.belmerix.gind.models.generic.modeler.stock;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class StockLevels {

    private StockLevels() {
    }

    /** The stock node's {@code level} property, 0 when absent or blank. */
    public static double level(GJaxbNode stock) {
        GJaxbProperty p = GenericModelHelper.findProperty("level", stock.getProperty());
        return p == null || p.getValue() == null || p.getValue().isBlank() ? 0 : Double.parseDouble(p.getValue().strip());
    }

    /** A short decimal: "2", "2.5", "0.33". */
    public static String format(double value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }
}
