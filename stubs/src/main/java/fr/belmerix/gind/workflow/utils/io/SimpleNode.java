// Stand-in for the maker's graph vertex of the console printers (the maker's workflow-utils module, which can't be had).
package fr.belmerix.gind.workflow.utils.io;

import java.util.Objects;

/** A graph vertex named by its label; equal labels are equal vertices. */
public class SimpleNode {

    private final String label;

    public SimpleNode(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleNode other && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(label);
    }

    @Override
    public String toString() {
        return label;
    }
}
