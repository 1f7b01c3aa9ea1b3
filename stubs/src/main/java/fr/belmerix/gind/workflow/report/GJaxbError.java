// Stand-in for the workflow report JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.workflow.report;

/** An error: its message and stack trace. */
public class GJaxbError {

    private String errorMessage;
    private String errorStacktrace;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorStacktrace() {
        return errorStacktrace;
    }

    public void setErrorStacktrace(String errorStacktrace) {
        this.errorStacktrace = errorStacktrace;
    }
}
