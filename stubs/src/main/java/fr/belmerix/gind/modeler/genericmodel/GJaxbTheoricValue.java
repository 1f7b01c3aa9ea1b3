// Stand-in for the modeler's generic-model JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

/** A value given as a precise number, a KPIL function code or ranges. */
public class GJaxbTheoricValue {

    private Float precise;
    private String functionCode;
    private List<GJaxbRange> ranges;

    public Float getPrecise() {
        return precise;
    }

    public void setPrecise(Float precise) {
        this.precise = precise;
    }

    public boolean isSetPrecise() {
        return precise != null;
    }

    public String getFunctionCode() {
        return functionCode;
    }

    public boolean isSetFunctionCode() {
        return functionCode != null;
    }

    public List<GJaxbRange> getRanges() {
        if (ranges == null) {
            ranges = new ArrayList<>();
        }
        return ranges;
    }

    public boolean isSetRanges() {
        return ranges != null && !ranges.isEmpty();
    }
}
