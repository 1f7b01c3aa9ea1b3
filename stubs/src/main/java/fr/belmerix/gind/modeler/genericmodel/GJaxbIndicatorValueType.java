// Stand-in for the modeler's generic-model JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.modeler.genericmodel;

/** An indicator value: a theoric value and a simulated one. */
public class GJaxbIndicatorValueType {

    private GJaxbTheoricValue theoricValue;
    private GJaxbTheoricValue simulatedValue;

    public GJaxbTheoricValue getTheoricValue() {
        return theoricValue;
    }

    public void setTheoricValue(GJaxbTheoricValue theoricValue) {
        this.theoricValue = theoricValue;
    }

    public boolean isSetTheoricValue() {
        return theoricValue != null;
    }

    public GJaxbTheoricValue getSimulatedValue() {
        return simulatedValue;
    }

    public boolean isSetSimulatedValue() {
        return simulatedValue != null;
    }
}
