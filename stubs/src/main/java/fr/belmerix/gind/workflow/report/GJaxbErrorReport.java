// Stand-in for the workflow report JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.workflow.report;

/** The error a deduction campaign ended with. */
public class GJaxbErrorReport {

    private GJaxbError error;

    public GJaxbError getError() {
        return error;
    }

    public void setError(GJaxbError error) {
        this.error = error;
    }
}
