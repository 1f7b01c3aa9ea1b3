package fr.belmerix.gind.workflow.deduction.domain.collaborative;

/**
 * The priority of an objective's plans (smaller first), given to the tasks built for it.
 */
public class Priority {

    private final int value;

    public Priority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
