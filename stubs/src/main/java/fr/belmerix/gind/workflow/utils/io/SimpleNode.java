// Stand-in for the maker's graph vertex of the console printers (the maker's workflow-utils module, which can't be had).
package fr.belmerix.gind.workflow.utils.io;

/** A graph vertex with a label; its text is the label quoted, a valid DOT id whatever the label holds. */
public class SimpleNode {

    private final String label;

    public SimpleNode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return "\"" + label.replace("\"", "\\\"") + "\"";
    }
}
