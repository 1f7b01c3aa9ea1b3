// Stand-in for the workflow report JAXB class (the maker's module, which can't be had).
package fr.belmerix.gind.workflow.report;

import java.util.ArrayList;
import java.util.List;

/** A message of a report, with its sub-messages. */
public class GJaxbMessageType {

    private String content;
    private List<GJaxbMessageType> subMessage;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<GJaxbMessageType> getSubMessage() {
        if (subMessage == null) {
            subMessage = new ArrayList<>();
        }
        return subMessage;
    }
}
