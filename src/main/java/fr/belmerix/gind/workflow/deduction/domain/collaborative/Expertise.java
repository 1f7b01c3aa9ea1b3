package fr.belmerix.gind.workflow.deduction.domain.collaborative;

/**
 * How expert an actor (or a solution) is for a function: the higher, the better. Equal by value.
 */
public class Expertise {

    private final double value;

    public Expertise(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Expertise other && Double.compare(value, other.value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return "Expertise " + value;
    }
}
